// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A block position: three coordinates, each absolute (an integer) or relative to the source (~, ~n). */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static final SimpleCommandExceptionType ERROR_INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    private BlockPosArgument() {
    }

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = coordinate(reader, start);
        expectSpace(reader, start);
        Coordinate y = coordinate(reader, start);
        expectSpace(reader, start);
        return new Coordinates(x, y, coordinate(reader, start));
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    private static Coordinate coordinate(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) {
            reader.setCursor(start);
            throw ERROR_INCOMPLETE.createWithContext(reader);
        }
        // Only absolute and ~ coordinates are read. A local ^ coordinate, which the game's
        // BlockPosArgument accepts, fails here because readInt finds no integer.
        if (reader.peek() == '~') {
            reader.skip();
            return new Coordinate(true, reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0);
        }
        return new Coordinate(false, reader.readInt());
    }

    record Coordinate(boolean relative, double value) {
        double get(double base) { return relative ? base + value : value; }
    }

    /** Parsed coordinates; relative ones are resolved against the source's position. */
    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return new BlockPos(Mth.floor(x.get(at.x)), Mth.floor(y.get(at.y)), Mth.floor(z.get(at.z)));
        }
    }
}
