// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
// The dedicated-server start: plays Forge's and the server's part for the mod, and no more.
package host;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.storage.LevelData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Loads the mod, starts a server on a flat overworld (world folder: first argument, or the system
 * property elnofen.world, default run/world), logs in the op player "Dev" and ticks 20 times a
 * second. Each console line is a command run as Dev (or a mouse word, see Mouse); {@code login <name>}
 * logs in another player, not an operator, and {@code as <name> <line>} runs a line as him. At the
 * end of the input the players log out, the server stops and its saved data is written.
 */
public final class ServerStart {
    static final String MOD_ID = "elnofen";
    static final String MOD_CLASS = "ru.elnofen.forge.ElnoFenForge";
    private static final String END = new String("end of input");

    final MinecraftServer server;
    /** Dev; a respawn puts a new player in his place. */
    ServerPlayer player;
    /** Console words of a client start, tried before the mouse words and commands. */
    Predicate<String> words = line -> false;
    /** Runs after each console line. */
    Runnable afterLine = () -> {};

    private ServerStart(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public static void main(String[] args) throws Exception {
        Path world = world(args);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        loadMod(world.getParent().resolve("config"));
        ServerStart host = start(world);
        host.login();
        host.run();
        host.stop();
    }

    /** The world folder: first argument, or the system property elnofen.world, default run/world. */
    static Path world(String[] args) {
        return Path.of(args.length > 0 ? args[0] : System.getProperty("elnofen.world", "run/world")).toAbsolutePath();
    }

    /** Creates the server on its world (the mod loaded before) and the player Dev, not yet logged in. */
    static ServerStart start(Path world) {
        MinecraftServer server = new MinecraftServer(world, Long.getLong("elnofen.seed", 0L));
        ServerLifecycleHooks.setCurrentServer(server);
        server.overworld().load();
        ServerPlayer dev = newPlayer(server, "Dev");
        server.op(dev.getGameProfile(), Integer.getInteger("elnofen.op", 4));
        ServerStart host = new ServerStart(server, dev);
        HostCommands.register(server.getCommands().getDispatcher(), host);
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        System.out.println("Server started: world " + world);
        return host;
    }

    /** A player of that name as an offline server makes him (the UUID from the name), not yet logged in. */
    private static ServerPlayer newPlayer(MinecraftServer server, String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        return new ServerPlayer(server, server.overworld(), profile);
    }

    void login() { login(player); }

    /** Logs the player in at the world spawn; the join is told before Forge's login event runs, as the game does. */
    private void login(ServerPlayer p) {
        LevelData.RespawnData spawn = server.getRespawnData();
        p.snapTo(spawn.pos(), spawn.yaw(), spawn.pitch());
        System.out.println(p.getScoreboardName() + " joined the game");
        server.getPlayerList().placeNewPlayer(p);
    }

    void stop() {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) server.getPlayerList().remove(p);
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
        server.saveEverything(false, true, true);
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(server));
        server.halt(false);
        ServerLifecycleHooks.setCurrentServer(null);
        System.out.println("Server stopped");
    }

    /** What Forge does for a mod before the server starts: build it, then fire the mod-bus events. */
    static BusGroup loadMod(Path configDir) throws ReflectiveOperationException {
        Class<?> cls = Class.forName(MOD_CLASS);
        Mod mod = cls.getAnnotation(Mod.class);
        if (mod == null || !mod.value().equals(MOD_ID)) throw new IllegalStateException(MOD_CLASS + " is not @Mod(\"" + MOD_ID + "\")");
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(MOD_ID);
        cls.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        BusGroup modBus = context.getModBusGroup();

        Registry<TicketType> tickets = new MappedRegistry<>(Registries.TICKET_TYPE);
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE, tickets))
            RegisterEvent.getBus(modBus).post(new RegisterEvent(registry.key(), registry));
        EntityAttributeCreationEvent.getBus(modBus).post(new EntityAttributeCreationEvent(DefaultAttributes.SUPPLIERS));
        for (ModConfig config : context.getConfigs()) {
            config.getSpec().load(configDir.resolve(config.getFileName()));
            ModConfigEvent.Loading.getBus(modBus).post(new ModConfigEvent.Loading(config));
        }
        FMLCommonSetupEvent.getBus(modBus).post(new FMLCommonSetupEvent());
        for (ResourceKey<CreativeModeTab> tab : List.of(CreativeModeTabs.FUNCTIONAL_BLOCKS, CreativeModeTabs.TOOLS_AND_UTILITIES))
            BuildCreativeModeTabContentsEvent.getBus(modBus).post(new BuildCreativeModeTabContentsEvent(tab, new CreativeModeTab()));
        return modBus;
    }

    /** Ticks 20 times a second; the console lines read meanwhile run between ticks, in order. */
    void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.err.println("Console: " + e);
            }
            lines.add(END);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line == END) return;
                runLine(line.strip());
            }
            long deadline = next + 50_000_000L;
            server.tickServer(() -> System.nanoTime() < deadline);
            next = deadline;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    private void runLine(String line) {
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) return;
        System.out.println("> " + line);
        String[] w = line.split("\\s+", 3);
        try {
            if (w[0].equals("login") && w.length == 2) {
                if (server.getPlayerList().getPlayerByName(w[1]) != null) System.out.println("* login: " + w[1] + " is online already");
                else login(newPlayer(server, w[1]));
            } else if (w[0].equals("as") && w.length == 3) {
                ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]);
                if (p == null) System.out.println("* as: " + w[1] + " is not online");
                else run(p, w[2].startsWith("/") ? w[2].substring(1) : w[2]);
            } else if (!words.test(line)) run(player, line);
        } catch (RuntimeException e) {
            System.out.println("Error running '" + line + "': " + e);
            e.printStackTrace();
        }
        ServerPlayer dev = server.getPlayerList().getPlayer(player.getUUID());
        if (dev != null) player = dev;
        afterLine.run();
    }

    /** A mouse word or a command, run as the player. */
    private void run(ServerPlayer p, String line) {
        if (!Mouse.run(p, line)) server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), line);
    }
}
