/*
 * Registers the operator-only /world-spawn commands and the player /spawn command, and turns each
 * one into a call on MelvaDor.WORLD_SPAWNS or MelvaDor.TELEPORT_WARMUPS. Every admin subcommand
 * works on the dimension of the command source: set uses the running player's position, and the
 * rest use the source's level. Failures from the manager come back as exceptions, and their
 * messages are shown to the sender as command failures. The describe helpers build the text that
 * reports the stored point and its entry policy after a change or on info.
 */
package com.melvador.v262;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class WorldSpawnCommands {
    /**
     * Matches the whole trimmed argument, so "u=5", "u=[5]" and "U=5" are accepted. "u = 5" and
     * "u=-1" are rejected, because no spaces or sign are allowed; exactly one of the two groups
     * holds the digits.
     */
    private static final Pattern USE_LIMIT = Pattern.compile("u=(?:\\[(\\d+)]|(\\d+))", Pattern.CASE_INSENSITIVE);

    private WorldSpawnCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier tries the literal "set" node first, so a bare "/world-spawn set" records the
        // position and any text after it goes to setEntryUses.
        dispatcher.register(Commands.literal("world-spawn")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set")
                        .executes(WorldSpawnCommands::set)
                        .then(Commands.argument("setting", StringArgumentType.greedyString())
                                .executes(WorldSpawnCommands::setEntryUses)))
                .then(Commands.literal("force")
                        .then(Commands.literal("on").executes(context -> force(context, true)))
                        .then(Commands.literal("off").executes(context -> force(context, false))))
                .then(Commands.literal("clear").executes(WorldSpawnCommands::clear))
                .then(Commands.literal("info").executes(WorldSpawnCommands::info)));

        // /spawn has no permission check. In the cancel branch, getPlayerOrException throws a
        // CommandSyntaxException for non-player sources, and it propagates to the dispatcher,
        // which reports it.
        dispatcher.register(Commands.literal("spawn")
                .executes(WorldSpawnCommands::teleportToSpawn)
                .then(Commands.literal("cancel")
                        .executes(context -> MelvaDor.TELEPORT_WARMUPS.cancel(
                                context.getSource().getPlayerOrException(), "spawn"))));
    }

    private static int set(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // The manager keeps the earlier force and use settings when a spawn already exists. A
            // first-time spawn starts as forced, and describePolicy reports whichever applies.
            WorldSpawnManager.SpawnPoint spawn = MelvaDor.WORLD_SPAWNS.set(player);
            String dimension = player.level().dimension().identifier().toString();
            // Passing true to sendSuccess also broadcasts the change to other operators; info
            // passes false so only the sender sees it.
            context.getSource().sendSuccess(() -> Component.literal(
                    "Exact entry spawn set for " + dimension + " at " + describe(spawn) + ". "
                            + describePolicy(spawn)), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int setEntryUses(CommandContext<CommandSourceStack> context) {
        String raw = StringArgumentType.getString(context, "setting").trim();
        Matcher matcher = USE_LIMIT.matcher(raw);
        if (!matcher.matches()) {
            context.getSource().sendFailure(Component.literal(
                    "Use: /world-spawn set u=[number]; use 0 for no automatic limited-use entry teleports."));
            return 0;
        }

        try {
            // The regex guarantees digits, but a value above Integer.MAX_VALUE, such as
            // "u=9999999999", makes parseInt throw NumberFormatException. The catch below then
            // reports it.
            int uses = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            String dimension = context.getSource().getLevel().dimension().identifier().toString();
            // Throws if the dimension has no spawn yet, so the success message is only sent after
            // a stored spawn was changed. The manager also turns forcing off and clears all use
            // counts for the dimension.
            WorldSpawnManager.SpawnPoint spawn = MelvaDor.WORLD_SPAWNS.setEntryUses(dimension, uses);
            context.getSource().sendSuccess(() -> Component.literal(uses == 0
                    ? "Entry-spawn forcing is off in " + dimension + ", and automatic limited-use entry teleports are disabled. Existing use counts were reset."
                    : "Entry-spawn forcing is off in " + dimension + ". Each player will automatically use its exact spawn for their first "
                            + uses + " entr" + (uses == 1 ? "y" : "ies") + "; existing use counts were reset."), true);
            return spawn == null ? 0 : 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int force(CommandContext<CommandSourceStack> context, boolean forced) {
        try {
            String dimension = context.getSource().getLevel().dimension().identifier().toString();
            // Only flips the force flag; the stored use limit is kept, which is why the "off"
            // message reports it through describePolicy.
            WorldSpawnManager.SpawnPoint spawn = MelvaDor.WORLD_SPAWNS.setForced(dimension, forced);
            context.getSource().sendSuccess(() -> Component.literal(forced
                    ? "Exact entry spawn forcing enabled in " + dimension + "; every entry will teleport the player to the configured spawn."
                    : "Exact entry spawn forcing disabled in " + dimension + ". " + describePolicy(spawn)), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int clear(CommandContext<CommandSourceStack> context) {
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        // Returns false when nothing was stored, which keeps a repeated clear from reporting
        // success.
        boolean changed = MelvaDor.WORLD_SPAWNS.clear(dimension);
        if (!changed) {
            context.getSource().sendFailure(Component.literal("No exact entry spawn is set for " + dimension + "."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Exact entry spawn cleared for " + dimension
                        + ". Returning players will use their last recorded point outside Command Regions."), true);
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> context) {
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        WorldSpawnManager.SpawnPoint spawn = MelvaDor.WORLD_SPAWNS.get(dimension);
        if (spawn == null) {
            context.getSource().sendSuccess(() -> Component.literal(
                    "No exact entry spawn is set for " + dimension + "; Command Region safe-position fallback is active."), false);
        } else {
            context.getSource().sendSuccess(() -> Component.literal(
                    "Exact entry spawn for " + dimension + ": " + describe(spawn) + ". "
                            + describePolicy(spawn)), false);
        }
        return 1;
    }

    /**
     * The sender must be a player; non-players fail through getPlayerOrException and the catch
     * below.
     */
    private static int teleportToSpawn(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            String dimension = player.level().dimension().identifier().toString();
            // Checked up front so no warm-up starts for a dimension without a spawn.
            if (MelvaDor.WORLD_SPAWNS.get(dimension) == null) {
                context.getSource().sendFailure(Component.literal("No exact spawn is configured for " + dimension + "."));
                return 0;
            }
            // The callback runs when the warm-up completes, and by then the spawn may have been
            // cleared. The check is therefore repeated through teleportToSpawn, which looks at the
            // player's dimension at that moment. What happens to the thrown exception is up to
            // TELEPORT_WARMUPS.
            MelvaDor.TELEPORT_WARMUPS.start(player, "spawn", ready -> {
                if (!MelvaDor.WORLD_SPAWNS.teleportToSpawn(ready)) {
                    throw new IllegalStateException("The exact spawn is no longer configured for " + dimension + ".");
                }
                ready.sendSystemMessage(Component.literal(
                        "Teleported to the exact spawn for " + dimension + ".").withStyle(ChatFormatting.GREEN));
            });
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static String describe(WorldSpawnManager.SpawnPoint spawn) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale; for example,
        // x = 12.5 prints as "x=12.500".
        return String.format(Locale.ROOT, "x=%.3f, y=%.3f, z=%.3f, yaw=%.2f, pitch=%.2f",
                spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
    }

    /**
     * Forcing takes precedence over the use limit, matching the order in
     * WorldSpawnManager.shouldTeleportOnEntry; with forcing off, 0 means no automatic teleport and
     * 1 gives "first 1 entry".
     */
    private static String describePolicy(WorldSpawnManager.SpawnPoint spawn) {
        if (spawn.forceEntrySpawn()) {
            return "Entry policy: forced on every entry.";
        }
        int uses = spawn.maxEntryUses();
        if (uses == 0) {
            return "Entry policy: automatic spawn teleporting is off.";
        }
        return "Entry policy: automatic spawn teleport for each player's first "
                + uses + " entr" + (uses == 1 ? "y" : "ies") + ".";
    }
}
