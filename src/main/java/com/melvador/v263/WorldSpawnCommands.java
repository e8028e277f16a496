/*
 * Registers the operator /world-spawn command tree and the player /spawn command, turns each
 * subcommand into a call on the shared WORLD_SPAWNS manager, and reports the result in chat. The
 * subcommands with a setting, force, clear and info act on the command source's level, while plain
 * set and /spawn use the executing player's level. Handlers return 1 on success and 0 on failure,
 * and most catch any exception so its message reaches the user as the failure text. describe and
 * describePolicy build the shared wording for coordinates and entry policy.
 */
package com.melvador.v263;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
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
    // Accepts "u=N" or "u=[N]".
    private static final Pattern USE_LIMIT = Pattern.compile("u=(?:\\[(\\d+)]|(\\d+))",
            Pattern.CASE_INSENSITIVE);

    private WorldSpawnCommands() {
    }

    /**
     * Only /world-spawn is gated by gamemaster permission; /spawn has no requirement. Plain "set"
     * records a position, while "set <setting>" takes the rest of the line and only changes the
     * use limit.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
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
        dispatcher.register(Commands.literal("spawn")
                .executes(WorldSpawnCommands::teleportToSpawn)
                .then(Commands.literal("cancel")
                        .executes(context -> MelvaDor.TELEPORT_WARMUPS.cancel(
                                context.getSource().getPlayerOrException(), "spawn"))));
    }

    /**
     * Stores the player's position and facing as the spawn for the player's dimension; a
     * non-player source throws from getPlayerOrException and is reported through the catch. The
     * true flag also logs the success to other operators.
     */
    private static int set(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            WorldSpawnManager.SpawnPoint spawn = MelvaDor.WORLD_SPAWNS.set(player);
            String dimension = player.level().dimension().identifier().toString();
            context.getSource().sendSuccess(() -> Component.literal(
                    "Exact entry spawn set for " + dimension + " at " + describe(spawn) + ". "
                            + describePolicy(spawn)), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * matches() requires the whole trimmed text to fit the pattern, so "u=3 extra" is rejected
     * with the usage hint.
     */
    private static int setEntryUses(CommandContext<CommandSourceStack> context) {
        String raw = StringArgumentType.getString(context, "setting").trim();
        Matcher matcher = USE_LIMIT.matcher(raw);
        if (!matcher.matches()) {
            context.getSource().sendFailure(Component.literal(
                    "Use: /world-spawn set u=[number]; use 0 for no automatic limited-use entry teleports."));
            return 0;
        }

        try {
            // "u=[3]" yields group 1 = "3" and uses = 3; a number too large for an int throws
            // NumberFormatException, which the catch below reports.
            int uses = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            String dimension = context.getSource().getLevel().dimension().identifier().toString();
            // The manager throws when no spawn is set for this dimension; that message becomes the
            // failure text.
            WorldSpawnManager.SpawnPoint spawn = MelvaDor.WORLD_SPAWNS.setEntryUses(dimension, uses);
            context.getSource().sendSuccess(() -> Component.literal(uses == 0
                    ? "Entry-spawn forcing is off in " + dimension +
                      ", and automatic limited-use entry teleports are disabled. Existing use counts were reset."
                    : "Entry-spawn forcing is off in " + dimension +
                      ". Each player will automatically use its exact spawn for their first " + uses
                      + " entr" + (uses == 1 ? "y" : "ies") + "; existing use counts were reset."), true);
            return spawn != null ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Fails with the manager's message when the dimension has no spawn; when disabling, the reply
     * appends the policy that now applies, such as a kept use limit.
     */
    private static int force(CommandContext<CommandSourceStack> context,
                             boolean forced) {
        try {
            String dimension = context.getSource().getLevel().dimension().identifier().toString();
            var spawn = MelvaDor.WORLD_SPAWNS.setForced(dimension, forced);
            context.getSource().sendSuccess(() -> Component.literal(forced
                    ? "Exact entry spawn forcing enabled in " + dimension +
                      "; every entry will teleport the player to the configured spawn."
                    : "Exact entry spawn forcing disabled in " + dimension + ". "
                      + describePolicy(spawn)), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Has no try block because clear reports a missing spawn through its return value rather than
     * an exception.
     */
    private static int clear(CommandContext<CommandSourceStack> context) {
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        boolean changed = MelvaDor.WORLD_SPAWNS.clear(dimension);
        if (!changed) {
            context.getSource().sendFailure(Component.literal(
                    "No exact entry spawn is set for " + dimension + "."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Exact entry spawn cleared for " + dimension +
                ". Returning players will use their last recorded point outside Command Regions."), true);
        return 1;
    }

    /**
     * Passes false so the reply goes only to the caller, and returns 1 even when nothing is set.
     */
    private static int info(CommandContext<CommandSourceStack> context) {
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        WorldSpawnManager.SpawnPoint spawn = MelvaDor.WORLD_SPAWNS.get(dimension);
        if (spawn == null) {
            context.getSource().sendSuccess(() -> Component.literal(
                    "No exact entry spawn is set for " + dimension + "; Command Region safe-position fallback is active."), false);
        } else {
            context.getSource().sendSuccess(() -> Component.literal(
                    "Exact entry spawn for " + dimension + ": " + describe(spawn) + ". " + describePolicy(spawn)), false);
        }
        return 1;
    }

    private static int teleportToSpawn(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            String dimension = player.level().dimension().identifier().toString();
            // Checking before the warmup gives an immediate failure instead of one after the
            // delay.
            if (MelvaDor.WORLD_SPAWNS.get(dimension) == null) {
                context.getSource().sendFailure(Component.literal(
                        "No exact spawn is configured for " + dimension + "."));
                return 0;
            }
            MelvaDor.TELEPORT_WARMUPS.start(player, "spawn", ready -> {
                // Checked again inside the callback because the spawn can be cleared while the
                // warmup runs; failure is signalled by throwing.
                if (!MelvaDor.WORLD_SPAWNS.teleportToSpawn(ready)) {
                    throw new IllegalStateException("The exact spawn is no longer configured for " + dimension + ".");
                }
                ready.sendSystemMessage(Component.literal("Teleported to the exact spawn for " + dimension + ".")
                        .withStyle(ChatFormatting.GREEN));
            });
            // 1 means the warmup started, not that the teleport happened.
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Locale.ROOT keeps a dot decimal separator whatever the server locale; x = 12.5 prints as
     * "x=12.500".
     */
    private static String describe(WorldSpawnManager.SpawnPoint spawn) {
        return String.format(Locale.ROOT, "x=%.3f, y=%.3f, z=%.3f, yaw=%.2f, pitch=%.2f",
                spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
    }

    /**
     * Forcing takes precedence over the use count; uses 1 gives "first 1 entry" and uses 3 gives
     * "first 3 entries".
     */
    private static String describePolicy(WorldSpawnManager.SpawnPoint spawn) {
        if (spawn.forceEntrySpawn()) {
            return "Entry policy: forced on every entry.";
        }
        int uses = spawn.maxEntryUses();
        if (uses == 0) {
            return "Entry policy: automatic spawn teleporting is off.";
        }
        return "Entry policy: automatic spawn teleport for each player's first " + uses
                + " entr" + (uses == 1 ? "y" : "ies") + ".";
    }
}
