// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
// The client start: the server start's boot with the dist set to the client, an integrated server
// in the same process and a headless Minecraft whose screens, toasts and HUD are printed as text.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.SimpleChannel;
import org.lwjgl.glfw.GLFW;

/**
 * Same arguments and console as ServerStart, plus the client's words: {@code key <name>} (a key
 * mapping, e.g. key.elnofen.map), {@code press <key>} (a raw key to the screen), {@code click <x> <y>
 * [button]} (with no screen open, {@code click x y z} is the mouse word on a block), {@code scroll},
 * {@code drag}, {@code esc}, {@code hud}, {@code drawn} (what the last frame drew for each entity).
 * Each server tick runs one client tick and one frame; a screen that opens or changes is printed.
 */
public final class ClientStart {
    private static final String USAGE = "key <name> | press <key> | click <x> <y> [button] | scroll <x> <y> <amount>"
            + " | drag <x> <y> <toX> <toY> [button] | esc | hud | drawn";
    private static final int SETTLE_TICKS = 10;

    private final Minecraft mc = Minecraft.getInstance();
    private final Map<String, KeyMapping> keys = new LinkedHashMap<>();
    /** Messages on their way: handled at the next tick, the server's first. */
    private final Queue<Runnable> toServer = new ConcurrentLinkedQueue<>(), toClient = new ConcurrentLinkedQueue<>();
    private final Set<Toast> toastsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /** What the last frame drew for each entity, for the word drawn. */
    private List<String> drawn = List.of();
    private ServerStart host;
    private Screen shown;
    private List<String> shownText = List.of();
    private List<String> settling;
    private int settled;
    private String lastError;

    public static void main(String[] args) throws Exception {
        Path world = ServerStart.world(args);
        FMLEnvironment.dist = Dist.CLIENT;
        BusGroup modBus = ServerStart.loadMod(world.getParent().resolve("config"));
        ClientStart client = new ClientStart();
        client.setUp(modBus);
        ServerStart host = ServerStart.start(world);
        client.connect(host);
        host.login();
        host.run();
        client.disconnect();
        host.stop();
    }

    /** What the client does while the mods load: key mappings, model layers, renderers, HUD layers. */
    private void setUp(BusGroup modBus) {
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        RegisterKeyMappingsEvent.getBus(modBus).post(keyEvent);
        keys.put(mc.options.keyJump.getName(), mc.options.keyJump);
        for (KeyMapping key : keyEvent.mappings()) keys.put(key.getName(), key);
        var layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        EntityRenderersEvent.RegisterLayerDefinitions.getBus(modBus).post(layers);
        var renderers = new EntityRenderersEvent.RegisterRenderers();
        EntityRenderersEvent.RegisterRenderers.getBus(modBus).post(renderers);
        var context = new EntityRendererProvider.Context(entityRenderDispatcher, new EntityModelSet(layers.layers()), mc.getResourceManager());
        renderers.renderers().forEach((type, provider) -> entityRenderDispatcher.renderers.put(type, provider.create(context)));
        AddGuiOverlayLayersEvent.getBus(modBus).post(new AddGuiOverlayLayersEvent(mc.gui.layers()));
        // The cursor starts at the window's centre; the mouse words move it.
        mc.mouseHandler.setPosition(mc.getWindow().getWidth() / 2.0, mc.getWindow().getHeight() / 2.0);
        System.out.println("Client ready: " + keyEvent.mappings().size() + " key mappings, " + layers.layers().size()
                + " model layers, " + renderers.renderers().size() + " entity renderers");
    }

    /** The integrated server's player gets a client: messages to it reach the client's handlers. */
    private void connect(ServerStart host) {
        this.host = host;
        ServerPlayer sp = host.player;
        ClientLevel level = new ClientLevel(sp.level());
        LocalPlayer player = new LocalPlayer(level, sp.getGameProfile());
        player.setId(sp.getId());
        level.addEntity(player);
        ClientPacketListener connection = new ClientPacketListener();
        connection.addPlayer(sp.getGameProfile());
        mc.level = level;
        mc.player = player;
        mc.setConnection(connection);
        mirror();
        SimpleChannel.localPlayer = () -> host.player;
        SimpleChannel.toServer = toServer::add;
        SimpleChannel.toClient = toClient::add;
        // Registered after the mod's listeners: the client tick follows the server's.
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> tick());
        host.words = this::word;
        host.afterLine = () -> showScreen(true);
    }

    private void disconnect() {
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.gui.setScreen(null);
        SimpleChannel.localPlayer = () -> null;
        SimpleChannel.toServer = SimpleChannel.toClient = Runnable::run;
        mc.setConnection(null);
        mc.player = null;
        mc.level = null;
    }

    /** The local player follows the server's: seat, place, look, health, abilities. */
    private void mirror() {
        ServerPlayer sp = host.player;
        LocalPlayer p = mc.player;
        if (p == null) return;
        // He rides what the server's player rides, as its first passenger: the client's copy of
        // the mount carries the client's player (the server's player sits on behind him).
        Entity seat = sp.getVehicle();
        if (p.getVehicle() != seat) {
            p.stopRiding();
            if (seat != null) {
                sp.stopRiding();
                p.startRiding(seat, true, false);
                sp.startRiding(seat, true, false);
            }
        }
        p.snapTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        p.setHealth(sp.getHealth());
        Abilities from = sp.getAbilities(), to = p.getAbilities();
        to.instabuild = from.instabuild;
        to.mayfly = from.mayfly;
        to.flying = from.flying;
        to.invulnerable = from.invulnerable;
        to.mayBuild = from.mayBuild;
    }

    /** The messages that arrived, one client tick, then one frame; a failure is printed, not thrown at the server. */
    private void tick() {
        try {
            clientTick();
        } catch (RuntimeException e) {
            if (String.valueOf(e).equals(lastError)) return;
            lastError = String.valueOf(e);
            System.out.println("Client tick failed: " + e);
            e.printStackTrace();
        }
    }

    private void clientTick() {
        for (Runnable r; (r = toServer.poll()) != null; ) r.run();
        for (Runnable r; (r = toClient.poll()) != null; ) r.run();
        mirror();
        mc.tick();
        renderEntities();
        hud();
        showScreen(false);
        for (Toast toast : mc.gui.toastManager().toasts()) {
            if (!toastsSeen.add(toast)) continue;
            GuiGraphicsExtractor g = graphics();
            toast.extractRenderState(g, mc.font, 0L);
            System.out.println("[toast] " + String.join(" | ", g.texts().stream().map(GuiGraphicsExtractor.Text::text).toList()));
        }
        mc.gui.toastManager().extract(graphics());
        toastsSeen.retainAll(mc.gui.toastManager().toasts());
        TickEvent.RenderTickEvent.Post.BUS.post(new TickEvent.RenderTickEvent.Post(0.0F));
    }

    /**
     * The level's entity pass: each entity near the camera that has a renderer is extracted to its
     * render state, then submitted at its place relative to the camera; models are posed as they
     * are drawn. The pass reads the integrated server's level, whose entities the client level sees.
     */
    private void renderEntities() {
        Entity cameraEntity = mc.getCameraEntity();
        if (cameraEntity == null) return;
        mc.gameRenderer.pick(host.player.level());
        entityRenderDispatcher.crosshairPickEntity = mc.crosshairPickEntity;
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        CameraRenderState camera = new CameraRenderState();
        camera.orientation.rotationYXZ((float) Math.PI - (float) Math.toRadians(cameraEntity.getYRot()), (float) -Math.toRadians(cameraEntity.getXRot()), 0.0F);
        List<Entity> near = new ArrayList<>();
        for (Entity e : host.player.level().getAllEntities())
            if (e.isAlive() && entityRenderDispatcher.shouldRender(e, eye.x, eye.y, eye.z)) near.add(e);
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        List<EntityRenderState> states = new ArrayList<>();
        for (Entity e : near) states.add(entityRenderDispatcher.extractEntity(e, 0.0F));
        List<String> frame = new ArrayList<>();
        for (int i = 0; i < states.size(); i++) {
            EntityRenderState state = states.get(i);
            Submits submits = new Submits();
            entityRenderDispatcher.submit(state, camera, state.x - eye.x, state.y - eye.y, state.z - eye.z, new PoseStack(), submits);
            Entity e = near.get(i);
            frame.add(String.format(Locale.ROOT, "  #%d %s %.1f blocks%s", e.getId(), e.getType(), Math.sqrt(e.distanceToSqr(eye)),
                    submits.lines.isEmpty() ? ": nothing submitted" : ""));
            submits.lines.forEach(line -> frame.add("    " + line));
        }
        drawn = frame;
    }

    /** What one entity submitted: its text (a line drawn twice, once through walls, is listed once) and its models, posed. */
    private static final class Submits implements SubmitNodeCollector {
        final Set<String> lines = new LinkedHashSet<>();

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, Identifier texture, int lightCoords) {
            model.setupAnim(state);
            lines.add("model " + model.getClass().getSimpleName() + " " + texture + ": " + parts(model.root()));
        }

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode,
                               int lightCoords, int color, int backgroundColor, int outlineColor) {
            StringBuilder sb = new StringBuilder();
            // Icons (private-use glyphs of the mod's fonts) by their code.
            text.accept((i, style, cp) -> {
                if (Character.getType(cp) == Character.PRIVATE_USE) sb.append(String.format("<%X>", cp));
                else sb.appendCodePoint(cp);
                return true;
            });
            lines.add("text \"" + sb + "\"");
        }

        /** The visible parts, children in brackets; a part turned from its baked pose shows its angles in degrees. */
        private static String parts(ModelPart part) {
            List<String> out = new ArrayList<>();
            part.children().forEach((name, child) -> {
                if (!child.visible) return;
                PartPose baked = child.getInitialPose();
                String turned = child.xRot == baked.xRot() && child.yRot == baked.yRot() && child.zRot == baked.zRot() ? ""
                        : String.format(Locale.ROOT, "[%.0f %.0f %.0f]", Math.toDegrees(child.xRot), Math.toDegrees(child.yRot), Math.toDegrees(child.zRot));
                String below = parts(child);
                out.add(name + turned + (below.isEmpty() ? "" : "(" + below + ")"));
            });
            return String.join(" ", out);
        }
    }

    /**
     * Prints the screen when another one is open, or when its text changed: at once after a
     * console line, else once the new text has stayed the same for a few ticks.
     */
    private void showScreen(boolean now) {
        Screen screen = mc.gui.screen();
        List<String> text = List.of();
        if (screen != null) {
            GuiGraphicsExtractor g = graphics();
            screen.extractRenderState(g, -1, -1, 0.0F);
            text = rows(g.texts());
        }
        if (screen == shown && text.equals(shownText)) {
            settling = null;
            return;
        }
        if (screen == shown && !now) {
            if (!text.equals(settling)) {
                settling = text;
                settled = 0;
            }
            if (++settled < SETTLE_TICKS) return;
        }
        System.out.println(screen == null ? "[screen closed]"
                : "[screen" + (screen == shown ? " changed] " : "] ") + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        text.forEach(System.out::println);
        shown = screen;
        shownText = text;
        settling = null;
    }

    /**
     * Text by rows (top to bottom), each piece with its x: "  y 30: [12] TOWN [50] PLAN". Text off
     * the window, and icons (private-use glyphs of the mod's fonts), are left out.
     */
    private List<String> rows(List<GuiGraphicsExtractor.Text> texts) {
        var w = mc.getWindow();
        List<GuiGraphicsExtractor.Text> sorted = new ArrayList<>(texts);
        sorted.removeIf(t -> t.x() >= w.getGuiScaledWidth() || t.y() >= w.getGuiScaledHeight() || t.y() < -8
                || t.text().codePoints().allMatch(c -> Character.isWhitespace(c) || Character.getType(c) == Character.PRIVATE_USE));
        sorted.sort(Comparator.comparingInt(GuiGraphicsExtractor.Text::y).thenComparingInt(GuiGraphicsExtractor.Text::x));
        List<String> rows = new ArrayList<>();
        StringBuilder row = null;
        int y = Integer.MIN_VALUE;
        for (GuiGraphicsExtractor.Text t : sorted) {
            if (row == null || t.y() > y + 3) {
                if (row != null) rows.add(row.toString());
                y = t.y();
                row = new StringBuilder(String.format("  y %3d:", y));
            }
            row.append(" [").append(t.x()).append("] ").append(t.text());
        }
        if (row != null) rows.add(row.toString());
        return rows;
    }

    /** The HUD layers' text, unless the HUD is hidden. */
    private List<GuiGraphicsExtractor.Text> hud() {
        GuiGraphicsExtractor g = graphics();
        if (!mc.gui.hud.isHidden()) mc.gui.layers().extract(g, DeltaTracker.ZERO);
        return g.texts();
    }

    private GuiGraphicsExtractor graphics() {
        var w = mc.getWindow();
        return new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
    }

    /** The client's console words; false when the line is none of them. */
    private boolean word(String line) {
        String[] w = line.split("\\s+");
        Screen screen = mc.gui.screen();
        switch (w[0]) {
            case "key" -> {
                KeyMapping key = w.length == 2 ? keys.get(w[1]) : null;
                if (key == null) say("usage: " + USAGE + "; keys: " + String.join(" ", keys.keySet()));
                else if (screen != null) {
                    // With a screen open the key goes to the screen, as the keyboard handler does.
                    KeyEvent event = new KeyEvent(key.getKey());
                    say("key " + w[1] + " to " + screen.getClass().getSimpleName() + ": " + (screen.keyPressed(event) | screen.keyReleased(event)));
                } else {
                    key.setDown(true);
                    key.setDown(false);
                    say("key " + w[1] + " pressed");
                }
            }
            case "click", "scroll", "drag" -> {
                // With no screen open a click is the player's (a block, see Mouse).
                if (screen == null) {
                    if (w[0].equals("click")) return false;
                    say(w[0] + ": no screen open");
                } else {
                    try {
                        mouse(screen, w);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        say("usage: " + USAGE);
                    }
                }
            }
            case "press" -> {
                int key = w.length == 2 ? glfwKey(w[1].toUpperCase(Locale.ROOT)) : -1;
                if (key < 0) say("usage: " + USAGE + " (a key as GLFW names it: tab, enter, left, 1, a)");
                else if (screen == null) say("press: no screen open");
                else {
                    KeyEvent event = new KeyEvent(key);
                    say("press " + w[1] + " to " + screen.getClass().getSimpleName() + ": " + (screen.keyPressed(event) | screen.keyReleased(event)));
                }
            }
            case "esc" -> {
                if (screen == null) say("esc: no screen open");
                else say("esc: " + screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE)));
            }
            case "drawn" -> {
                say(drawn.isEmpty() ? "drawn: no entity near" : "drawn (last frame):");
                drawn.forEach(System.out::println);
            }
            case "hud" -> {
                List<String> rows = rows(hud());
                say(rows.isEmpty() ? "hud: nothing drawn" : "hud:");
                rows.forEach(System.out::println);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The GLFW key code of a key named as GLFW names it (GLFW_KEY_TAB: TAB), or -1. */
    private static int glfwKey(String name) {
        // GLFW's codes for letters and digits are their ASCII codes.
        if (name.length() == 1 && (name.charAt(0) >= 'A' && name.charAt(0) <= 'Z' || name.charAt(0) >= '0' && name.charAt(0) <= '9'))
            return name.charAt(0);
        return switch (name) {
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "KP_ENTER" -> GLFW.GLFW_KEY_KP_ENTER;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "DELETE" -> GLFW.GLFW_KEY_DELETE;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "PAGE_UP" -> GLFW.GLFW_KEY_PAGE_UP;
            case "PAGE_DOWN" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "HOME" -> GLFW.GLFW_KEY_HOME;
            case "END" -> GLFW.GLFW_KEY_END;
            default -> -1;
        };
    }

    /**
     * The mouse on the open screen, as the mouse handler feeds it: the cursor moves to the point,
     * then a click (press, release), the wheel, or a drag (press, one move with the button held,
     * release; the cursor ends at its end).
     */
    private void mouse(Screen screen, String[] w) {
        double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
        String at = w[0] + " " + w[1] + " " + w[2] + (w[0].equals("drag") && w.length > 4 ? " to " + w[3] + " " + w[4] : "") + ": ";
        switch (w[0]) {
            case "click" -> {
                if (w.length > 4) throw new NumberFormatException();
                moveMouse(x, y);
                MouseButtonEvent event = new MouseButtonEvent(x, y, w.length == 4 ? Integer.parseInt(w[3]) : 0);
                boolean clicked = screen.mouseClicked(event, false);
                say(at + (screen.mouseReleased(event) | clicked ? "taken" : "nothing there"));
            }
            case "scroll" -> {
                if (w.length != 4) throw new NumberFormatException();
                moveMouse(x, y);
                say(at + (screen.mouseScrolled(x, y, 0.0, Double.parseDouble(w[3])) ? "taken" : "nothing there"));
            }
            default -> {
                if (w.length < 5 || w.length > 6) throw new NumberFormatException();
                double toX = Double.parseDouble(w[3]), toY = Double.parseDouble(w[4]);
                int button = w.length == 6 ? Integer.parseInt(w[5]) : 0;
                moveMouse(x, y);
                boolean pressed = screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
                moveMouse(toX, toY);
                boolean dragged = screen.mouseDragged(new MouseButtonEvent(toX, toY, button), toX - x, toY - y);
                boolean released = screen.mouseReleased(new MouseButtonEvent(toX, toY, button));
                say(at + "press " + pressed + ", drag " + dragged + ", release " + released);
            }
        }
    }

    /** The cursor to a point of the screen (the mouse handler keeps it in window pixels). */
    private void moveMouse(double x, double y) {
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.setPosition(x * scale, y * scale);
    }

    private static void say(String text) { System.out.println("* " + text); }
}
