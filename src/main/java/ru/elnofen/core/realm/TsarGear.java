package ru.elnofen.core.realm;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerSpec;

/**
 * Golden helmets of a TSAR realm. With {@link Research#VILLAGER_VISION} researched, villagers without
 * a golden helmet take one from the realm {@link Vault}; the ruler is reminded when the vault has none
 * left. Helmeted villagers of a TSAR realm take extra damage from players outside the realm.
 */
public final class TsarGear {
    /** Damage multiplier for a helmeted villager hit by a player not loyal to the realm. */
    public static final float EXPOSED_DAMAGE = 1.15F;

    private TsarGear() {
    }

    /** The realm is a TSAR realm with {@link Research#VILLAGER_VISION} active. */
    public static boolean visionActive(@Nullable ColonyState colony) {
        // The spec is checked first, so colony.active is reached only for a TSAR realm.
        return Realm.spec(colony) == PlayerSpec.TSAR && colony.active(Research.VILLAGER_VISION);
    }

    public static boolean helmeted(WarVillager villager) {
        // A golden diver helmet also counts, so such villagers never draw another from the vault.
        return villager.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET)
                || villager.diverHelmet().is(Items.GOLDEN_HELMET);
    }

    /** The villager wears a golden helmet and the vision research is active. */
    public static boolean keepsHelmet(WarVillager villager, @Nullable ColonyState colony) {
        return helmeted(villager) && visionActive(colony);
    }

    /** A helmetless non-diver villager of a realm with active vision takes a golden helmet from the vault. */
    public static void tick(ServerLevel level, WarVillager villager, ColonyState colony) {
        if (visionActive(colony)
                && !helmeted(villager)
                && !villager.isDiver()
                && Vault.take(level, colony, Items.GOLDEN_HELMET)) {
            villager.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.GOLDEN_HELMET));
            // A zero drop chance keeps the helmet from dropping when the villager dies.
            villager.setDropChance(EquipmentSlot.HEAD, 0.0F);
        }
    }

    /** Every 6000 ticks, tells the ruler how many members lack a helmet when the vault has no golden helmets. */
    public static void remind(ServerLevel level, ColonyState colony, List<WarVillager> members, long gameTime) {
        if (!visionActive(colony) || !TickSlots.every(gameTime, colony.id * 7, 6000)) {
            return;
        }
        // The reminder is sent only while the vault holds no golden helmets at all.
        if (Vault.count(colony, Items.GOLDEN_HELMET) != 0) {
            return; // helmets are still in stock
        }
        var bare = 0;
        for (var villager : members) {
            if (!helmeted(villager)) {
                bare++;
            }
        }
        var ruler = Realm.rulerPlayer(level, colony);
        if (bare > 0 && ruler != null) {
            ruler.sendSystemMessage(Component.translatable("elnofen.realm.vault.helmets", bare));
        }
    }

    /** Scales damage by {@link #EXPOSED_DAMAGE} when a helmeted TSAR-realm villager is hit by a player not loyal to the realm. */
    public static float modifyIncoming(WarVillager tsarist, @Nullable ColonyState colony, DamageSource source, float amount) {
        // The helmet check does not depend on the vision research. Example: 10 damage becomes
        // 11.5.
        return source.getEntity() instanceof Player attacker
                && helmeted(tsarist)
                && Realm.spec(colony) == PlayerSpec.TSAR
                && !Realm.loyal(colony, attacker)
                ? amount * EXPOSED_DAMAGE : amount;
    }
}
