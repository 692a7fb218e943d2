// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
// The few vanilla commands a tester needs, on the server's dispatcher: tp, gamemode, time set, tick sprint, give.
package host;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.Locale;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

final class HostCommands {
    private static final DynamicCommandExceptionType UNKNOWN =
            new DynamicCommandExceptionType(what -> new LiteralMessage("Unknown " + what));
    /** A namespaced id such as minecraft:stone or elnofen:altar: everything up to the next space. */
    private static final ArgumentType<String> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    private HostCommands() {
    }

    static void register(CommandDispatcher<CommandSourceStack> d, ServerStart host) {
        var gm = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
        // tp <entity id> (an id from the interact list) is tried first: "tp 5" is an id, not an x.
        d.register(literal("tp").requires(gm).then(argument("entity", IntegerArgumentType.integer(0)).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Entity to = p.level().getEntity(IntegerArgumentType.getInteger(c, "entity"));
                    if (to == null) throw UNKNOWN.create("entity: " + IntegerArgumentType.getInteger(c, "entity"));
                    p.teleportTo(p.level(), to.getX(), to.getY(), to.getZ(), Set.of(), to.getYRot(), to.getXRot(), true);
                    return tell(c, "Teleported " + p.getScoreboardName() + " to " + to.getName().getString());
                })).then(argument("x", DoubleArgumentType.doubleArg())
                .then(argument("y", DoubleArgumentType.doubleArg()).then(argument("z", DoubleArgumentType.doubleArg())
                        .executes(c -> tp(c, c.getSource().getPlayerOrException().getYRot(), c.getSource().getPlayerOrException().getXRot()))
                        .then(argument("yaw", FloatArgumentType.floatArg()).then(argument("pitch", FloatArgumentType.floatArg(-90.0F, 90.0F))
                                .executes(c -> tp(c, FloatArgumentType.getFloat(c, "yaw"), FloatArgumentType.getFloat(c, "pitch")))))))));
        d.register(literal("gamemode").requires(gm).then(argument("mode", StringArgumentType.word()).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            GameType mode = GameType.byName(StringArgumentType.getString(c, "mode"), null);
            if (mode == null) throw UNKNOWN.create("game mode: " + StringArgumentType.getString(c, "mode"));
            p.setGameMode(mode);
            return tell(c, "Set own game mode to " + mode.getName());
        })));
        // Vanilla time set also takes day, night, noon, midnight and unit suffixes; this stub
        // takes only a number of ticks.
        d.register(literal("time").requires(gm).then(literal("set").then(argument("time", IntegerArgumentType.integer(0)).executes(c -> {
            int time = IntegerArgumentType.getInteger(c, "time");
            c.getSource().getLevel().setDayTime(time);
            return tell(c, "Set the time to " + time);
        }))));
        d.register(literal("tick").requires(gm).then(literal("sprint").then(argument("ticks", IntegerArgumentType.integer(1)).executes(c -> {
            int ticks = IntegerArgumentType.getInteger(c, "ticks");
            long start = System.nanoTime();
            host.server.runTicks(ticks);
            long ms = (System.nanoTime() - start) / 1_000_000L;
            return tell(c, String.format(Locale.ROOT, "Sprint completed: %d ticks in %d ms (%.2f ms per tick)", ticks, ms, ms / (double) ticks));
        }))));
        // Vanilla give names its targets before the item and caps the count; this stub always
        // gives to the calling player, sets no cap, and takes only a bare item id.
        d.register(literal("give").requires(gm).then(argument("item", ID).executes(c -> give(c, 1))
                .then(argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
    }

    /** tp x y z [yaw pitch]: without a rotation the player keeps his own. */
    private static int tp(CommandContext<CommandSourceStack> c, float yaw, float pitch) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        double x = DoubleArgumentType.getDouble(c, "x"), y = DoubleArgumentType.getDouble(c, "y"), z = DoubleArgumentType.getDouble(c, "z");
        p.teleportTo(p.level(), x, y, z, Set.of(), yaw, pitch, true);
        return tell(c, String.format(Locale.ROOT, "Teleported %s to %.1f, %.1f, %.1f facing %s", p.getScoreboardName(), x, y, z, p.getDirection()));
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String id = c.getArgument("item", String.class);
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
        if (item == null) throw UNKNOWN.create("item: " + id);
        for (int left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultMaxStackSize()));
            left -= stack.getCount();
            if (!p.getInventory().add(stack) || !stack.isEmpty()) p.drop(stack, false);
        }
        return tell(c, "Gave " + count + " [" + BuiltInRegistries.ITEM.getKey(item) + "] to " + p.getScoreboardName());
    }

    private static int tell(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), true);
        return 1;
    }
}
