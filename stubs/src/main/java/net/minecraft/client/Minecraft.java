// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import org.jspecify.annotations.Nullable;

/**
 * The headless client: no window and no drawing. It holds the gui (screen, toasts, HUD layers),
 * the player and level once a start sets them, options and key mappings; {@link #tick()} is one
 * client tick.
 */
public class Minecraft {
    private static @Nullable Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    /** The entity under the crosshair, set by the frame's pick. */
    public @Nullable Entity crosshairPickEntity;
    private final Window window = new Window(854, 480, 2);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private @Nullable ClientPacketListener connection;
    private @Nullable Entity cameraEntity;

    private Minecraft() {
        instance = this;
        gui = new Gui(this);
        gameRenderer = new GameRenderer(this);
    }

    public static synchronized Minecraft getInstance() {
        return instance != null ? instance : new Minecraft();
    }

    /** One client tick: the screen ticks, then ClientTickEvent.Post fires. */
    public void tick() {
        gui.tick();
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
    public boolean isWindowActive() { return true; }

    public @Nullable ClientPacketListener getConnection() { return connection; }
    public void setConnection(@Nullable ClientPacketListener connection) { this.connection = connection; }

    public @Nullable Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(@Nullable Entity entity) { cameraEntity = entity; }
}
