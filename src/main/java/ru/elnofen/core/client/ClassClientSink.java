/*
 * Routes server messages on class choice, abilities, effects and teams into client state and open
 * screens. State messages are applied to the client state first, then whichever matching screen is
 * open is told to refresh. Class state with the open flag, or a roll result, opens the class pick
 * screen itself, but only in a world with no other screen up. Choice denials reach only an open
 * pick screen and are otherwise dropped. Effects and ability results go straight to FxPlayer and
 * AbilityHud.
 */
package ru.elnofen.core.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import ru.elnofen.core.player.ClassNet;
import ru.elnofen.core.player.TeamNet;

/**
 * Приёмник сети на клиенте.
 */
public final class ClassClientSink implements ClassNet.ClientSink, TeamNet.ClientSink {

    @Override
    public void classState(ClassNet.S2CClassState msg) {
        // The state is applied before any screen is notified, so screens read the new values.
        ClientClassState.apply(msg);
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.gui.screen();
        if (screen instanceof ClassPickScreen pick) {
            pick.onClassState();
        } else if (screen instanceof SkillsScreen skills) {
            skills.onClassState();
        } else if (screen instanceof ClassTreeScreen tree) {
            tree.onClassState();
        } else if (msg.open() && screen == null && minecraft.player != null) {
            minecraft.gui.setScreen(new ClassPickScreen(false));
        }
    }

    @Override
    public void rollResult(ClassNet.S2CRollResult msg) {
        Minecraft minecraft = Minecraft.getInstance();
        // без открытого экрана выбора результат броска открывает его сам
        if (minecraft.gui.screen() instanceof ClassPickScreen pick) {
            pick.onRollResult(msg);
        } else if (minecraft.player != null && minecraft.gui.screen() == null) {
            ClassPickScreen screen = new ClassPickScreen(false);
            minecraft.gui.setScreen(screen);
            // The screen is set first, then handed the result, so a new screen shows the roll at
            // once.
            screen.onRollResult(msg);
        }
    }

    @Override
    public void choiceDenied(ClassNet.S2CChoiceDenied msg) {
        if (Minecraft.getInstance().gui.screen() instanceof ClassPickScreen pick) {
            // With no pick screen open, the denial is ignored.
            pick.onChoiceDenied(msg);
        }
    }

    @Override
    public void fx(ClassNet.S2CFx msg) {
        FxPlayer.handle(msg);
    }

    @Override
    public void abilityResult(ClassNet.S2CAbilityResult msg) {
        AbilityHud.onResult(msg);
    }

    @Override
    public void teamState(TeamNet.S2CTeamState msg) {
        ClientTeamState.apply(msg);
        // Only the skills screen is refreshed on team changes; the state is applied whatever
        // screen is open.
        if (Minecraft.getInstance().gui.screen() instanceof SkillsScreen skills) {
            skills.onTeamState();
        }
    }
}
