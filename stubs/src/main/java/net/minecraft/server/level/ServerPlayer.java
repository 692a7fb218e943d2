// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.scores.ScoreHolder;
import org.jspecify.annotations.Nullable;

/** A player on the server: game mode, camera, respawn point, permissions; what it is told goes to the console. */
public class ServerPlayer extends Player implements ScoreHolder, CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private Entity camera;
    private RespawnConfig respawnConfig;
    private boolean disconnected;

    /** Where the player respawns, and whether that holds without a bed or anchor there. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
        this.camera = this;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public ServerLevel serverLevel() { return level(); }

    public MinecraftServer getServer() { return server; }

    /** Survival until the player's game mode is set up (the entity constructors may ask before). */
    public GameType gameMode() { return gameMode == null ? GameType.SURVIVAL : gameMode.getGameModeForPlayer(); }

    @Override
    public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode() == GameType.CREATIVE; }

    /** Switches mode and sets the abilities that go with it. */
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        Abilities a = getAbilities();
        a.instabuild = mode == GameType.CREATIVE;
        a.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        a.invulnerable = a.mayfly;
        a.flying = mode == GameType.SPECTATOR || a.flying && a.mayfly;
        a.mayBuild = !mode.isBlockPlacingRestricted();
        if (mode == GameType.SPECTATOR) stopRiding();
        else setCamera(this);
        return true;
    }

    public Entity getCamera() { return camera == null ? this : camera; }

    public void setCamera(Entity entity) { this.camera = entity == null ? this : entity; }

    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    public void setRespawnPosition(RespawnConfig config, boolean showMessage) { this.respawnConfig = config; }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { disconnected = true; }

    public PermissionSet permissions() { return new PermissionSet(server.getProfilePermissions(getGameProfile())); }

    @Override
    public String getScoreboardName() { return getGameProfile().name(); }

    /** Printed on the console as "[name] text". */
    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** overlay: the action bar, printed as "[name|bar] text". */
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + getGameProfile().name() + (overlay ? "|bar] " : "] ") + message.getString());
    }

    /** A message on the action bar. */
    public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /** Unless Forge's death event is cancelled: the game's death message, told to everyone. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead) server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
    }

    /** On respawn, what the new player keeps of the one that died: its game mode and respawn point. */
    public void restoreFrom(ServerPlayer that) {
        setGameMode(that.gameMode());
        respawnConfig = that.respawnConfig;
    }

    /** An opened menu is printed as the client shows it: "[name|menu] title", then its slots that hold something. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) {
            System.out.println("[" + getGameProfile().name() + "|menu] " + provider.getDisplayName().getString() + " (" + containerMenu.slots.size() + " slots)");
            showMenu();
        }
        return id;
    }

    /** The open menu's slots that hold something, one a line: "  #slot count item"; a trading menu's offers: "  trade N: cost -> result (uses left)". */
    public void showMenu() {
        if (containerMenu == null) return;
        for (Slot slot : containerMenu.slots) if (slot.hasItem()) System.out.println("  #" + slot.index + " " + slot.getItem());
        if (containerMenu instanceof MerchantMenu trading) {
            int n = 0;
            for (MerchantOffer o : trading.getMerchant().getOffers())
                System.out.println("  trade " + n++ + ": " + o.getItemCostA().count() + " " + o.getItemCostA().item() + " -> " + o.getResult() + " (" + (o.getMaxUses() - o.getUses()) + " uses left)");
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), server.getProfilePermissions(getGameProfile()), server, this);
    }
}
