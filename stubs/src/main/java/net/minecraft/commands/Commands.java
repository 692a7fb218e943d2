// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionCheck;

/** The server's command dispatcher, and the helpers commands are built with. */
public class Commands {
    public static final PermissionCheck LEVEL_ALL = new PermissionCheck(0);
    public static final PermissionCheck LEVEL_MODERATORS = new PermissionCheck(1);
    public static final PermissionCheck LEVEL_GAMEMASTERS = new PermissionCheck(2);
    public static final PermissionCheck LEVEL_ADMINS = new PermissionCheck(3);
    public static final PermissionCheck LEVEL_OWNERS = new PermissionCheck(4);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(PermissionCheck check) { return source -> check.check(source.permissions()); }

    /** Runs a command line (a leading '/' is dropped); errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // CommandSyntaxException.getMessage from Brigadier adds the position and the
            // surrounding input to the text. The game instead sends the bare message, then a
            // separate line marking where the input failed.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            // The game sends a translated "command failed" message and shows the exception only in
            // its hover text. Here the exception's text is part of the message itself.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
        }
    }
}
