/*
 * Registers the operator-only /command-region command tree and turns each subcommand into a call
 * on the shared MelvaDor.COMMAND_REGIONS manager, which holds all region, draft, capture and
 * history state. Each handler reads its arguments, calls one manager method and reports the
 * outcome in chat, returning 1 on success and 0 on failure. Most handlers first resolve the
 * calling player, and any exception from that lookup, from number parsing or from the manager is
 * caught and shown as a failure message. Radius and use-limit text is checked with two regexes
 * before any number is parsed.
 */
package com.melvador.v263;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static handlers and the two argument patterns; the private constructor keeps it from
 * being instantiated.
 */
public final class CommandRegionCommands {
    // Accepts both "r=5" and "r=[5]"
    private static final Pattern RADIUS =
            Pattern.compile("r=(?:\\[(\\d+)]|(\\d+))", Pattern.CASE_INSENSITIVE);
    // Accepts both "u=5" and "u=[5]"
    private static final Pattern USE_LIMIT =
            Pattern.compile("u=(?:\\[(\\d+)]|(\\d+))", Pattern.CASE_INSENSITIVE);

    /**
     * Never called; the class is used only through its static members.
     */
    private CommandRegionCommands() {
    }

    /**
     * Builds one literal root whose permission check covers every branch below it, so none of the
     * handlers repeat that check.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Under "set", the literals "command" and "message" are matched ahead of the greedy
        // "setting" argument, so any other text after "set", such as "u=3", reaches setUseLimit;
        // "create" takes its radius as a greedy string for the same regex-based parsing.
        dispatcher.register(Commands.literal("command-region")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("create").then(Commands.argument("radius", StringArgumentType.greedyString())
                        .executes(CommandRegionCommands::create)))
                .then(Commands.literal("block")
                        .then(Commands.literal("create").executes(CommandRegionCommands::createBlockMode))
                        .then(Commands.literal("finish").executes(CommandRegionCommands::finishBlockMode))
                        .then(Commands.literal("cancel").executes(CommandRegionCommands::cancelBlockMode)))
                .then(Commands.literal("visualize").executes(CommandRegionCommands::toggleVisualization)
                        .then(Commands.literal("force")
                                .then(Commands.literal("on").executes(ctx -> forceVisualization(ctx, true)))
                                .then(Commands.literal("off").executes(ctx -> forceVisualization(ctx, false))))
                        .then(Commands.literal("join")
                                .then(Commands.literal("on").executes(ctx -> joinVisualization(ctx, true)))
                                .then(Commands.literal("off").executes(ctx -> joinVisualization(ctx, false)))))
                .then(Commands.literal("set")
                        .then(Commands.literal("command").executes(CommandRegionCommands::beginCommandCapture))
                        .then(Commands.literal("message").executes(CommandRegionCommands::beginMessageCapture))
                        .then(Commands.argument("setting", StringArgumentType.greedyString())
                                .executes(CommandRegionCommands::setUseLimit)))
                .then(Commands.literal("clear")
                        .then(Commands.literal("command").executes(CommandRegionCommands::clearCommand))
                        .then(Commands.literal("message").executes(CommandRegionCommands::clearMessage)))
                .then(Commands.literal("exclude").then(Commands.argument("username", StringArgumentType.word())
                        .suggests(PlayerNameSuggestions::suggest).executes(ctx -> exclusion(ctx, true))))
                .then(Commands.literal("include").then(Commands.argument("username", StringArgumentType.word())
                        .suggests(PlayerNameSuggestions::suggest).executes(ctx -> exclusion(ctx, false))))
                .then(Commands.literal("list").executes(CommandRegionCommands::list))
                .then(Commands.literal("delete").executes(CommandRegionCommands::delete))
                .then(Commands.literal("cancel").executes(CommandRegionCommands::cancel))
                .then(Commands.literal("undo").executes(ctx -> history(ctx, true)))
                .then(Commands.literal("redo").executes(ctx -> history(ctx, false))));
    }

    /**
     * Parses "r=N" or "r=[N]" and starts a radius-based draft for the calling player.
     */
    private static int create(CommandContext<CommandSourceStack> context) {
        Matcher matcher = RADIUS.matcher(StringArgumentType.getString(context, "radius"));
        // matches() needs the whole argument to fit the pattern, so trailing text such as "r=5
        // extra" is rejected here with the usage hint.
        if (!matcher.matches()) {
            context.getSource().sendFailure(Component.literal("Use: /command-region create r=[number]"));
            return 0;
        }
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // For "r=[12]" group 1 is "12"; for "R=7" group 1 is null and group 2 is "7", since
            // the pattern ignores case; a digit run past the int range makes parseInt throw, and
            // the catch below reports it.
            int radius = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            MelvaDor.COMMAND_REGIONS.beginCreate(player, radius);
            context.getSource().sendSuccess(() -> Component.literal("New blue Command Region draft created."), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Right-click its border, move to the endpoint, then right-click again to save and release."), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Puts the player into block mode; the actual borders are placed later by right-clicks and
     * merged only by finishBlockMode.
     */
    private static int createBlockMode(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            MelvaDor.COMMAND_REGIONS.beginBlockCreate(player);
            context.getSource().sendSuccess(() -> Component.literal("Command Region block mode started."), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Right-click blocks or air to place separate blue one-block borders."), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Use /command-region block finish to merge their outer bounds into one saved region, or /command-region block cancel to discard them.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Asks the manager to merge the block-mode borders into one saved region and prints that
     * region's min and max corners.
     */
    private static int finishBlockMode(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            CommandRegion region = MelvaDor.COMMAND_REGIONS.finishBlockCreate(player);
            // Passing true lets this success message also reach other operators and the log,
            // unlike the draft and capture notices, which go to the caller alone.
            context.getSource().sendSuccess(() -> Component.literal("Block mode finished. Created one Command Region from ["
                    + region.minX + ", " + region.minY + ", " + region.minZ + "] to ["
                    + region.maxX + ", " + region.maxY + ", " + region.maxZ + "]."), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * The manager returns false when the player has no block-mode session, which is reported as a
     * failure with result 0.
     */
    private static int cancelBlockMode(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            if (!MelvaDor.COMMAND_REGIONS.cancelBlockCreate(player)) {
                context.getSource().sendFailure(Component.literal("You are not in Command Region block mode."));
                return 0;
            }
            context.getSource().sendSuccess(() -> Component.literal(
                    "Command Region block mode cancelled; its unsaved block borders were discarded."), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Flips the caller's personal visualization and reports how many regions exist in the caller's
     * current dimension.
     */
    private static int toggleVisualization(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // The dimension key comes from the player's own level, while forceVisualization,
            // joinVisualization and list read it from the command source.
            String dimension = player.level().dimension().identifier().toString();
            boolean enabled = MelvaDor.COMMAND_REGIONS.togglePersonalVisualization(player);
            int count = MelvaDor.COMMAND_REGIONS.regionCount(dimension);
            context.getSource().sendSuccess(() -> Component.literal("Command Region visualization "
                    + (enabled ? "shown" : "hidden") + " for " + count + " region" + (count == 1 ? "" : "s") + "."), false);
            // The colour legend is shown only when visualization was just turned on.
            if (enabled) {
                context.getSource().sendSuccess(() -> Component.literal(
                        "Blue regions have no command; green regions are configured. Right-click a border to edit.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Switches forced operator visualization for the source's dimension; it does not call
     * getPlayerOrException, so it needs no player and has no catch.
     */
    private static int forceVisualization(CommandContext<CommandSourceStack> context, boolean enabled) {
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        MelvaDor.COMMAND_REGIONS.setForcedVisualization(dimension, enabled);
        context.getSource().sendSuccess(() -> Component.literal("Forced Command Region visualization "
                + (enabled ? "enabled" : "disabled") + " for operators in " + dimension + "."), true);
        return 1;
    }

    /**
     * Sets whether operators get the join-time preview in the source's dimension; like
     * forceVisualization it needs no player.
     */
    private static int joinVisualization(CommandContext<CommandSourceStack> context, boolean enabled) {
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        MelvaDor.COMMAND_REGIONS.setJoinVisualization(dimension, enabled);
        context.getSource().sendSuccess(() -> Component.literal(
                "The 10-second Command Region preview for operators on join is now "
                        + (enabled ? "enabled" : "disabled") + " in " + dimension + "."), true);
        return 1;
    }

    /**
     * Starts capture of the region's next command; the notices say the next slash command the
     * player enters, or a command block they right-click, is stored on the region rather than run.
     */
    private static int beginCommandCapture(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            MelvaDor.COMMAND_REGIONS.beginCommandCapture(player);
            context.getSource().sendSuccess(() -> Component.literal(
                    "The region was saved unchanged in place and edit mode was released."), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Command capture started. Enter the slash command this region should run next, or right-click a command block to copy its full stored command.")
                    .withStyle(ChatFormatting.AQUA), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "The command will be captured instead of executed, and a command-block click will not open or run it. Use /command-region cancel to cancel entirely."),
                    false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * The result is 1 only when a command was actually removed, so a region that already had no
     * command yields 0 even though a success message is sent.
     */
    private static int clearCommand(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            boolean changed = MelvaDor.COMMAND_REGIONS.clearCommand(player);
            context.getSource().sendSuccess(() -> Component.literal(changed
                    ? "Command cleared. The region was saved unchanged in place and edit mode was released."
                    : "The selected region already had no command; it was saved in place and edit mode was released."), false);
            return changed ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Starts capture of the entry message, to be taken from the player's next normal chat message
     * instead of being broadcast.
     */
    private static int beginMessageCapture(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            MelvaDor.COMMAND_REGIONS.beginMessageCapture(player);
            context.getSource().sendSuccess(() -> Component.literal(
                    "The region was saved unchanged in place and edit mode was released."), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Message capture started. Send the entry message as your next normal chat message.")
                    .withStyle(ChatFormatting.AQUA), false);
            // Lists the formatting codes shown to the player; list later renders stored messages
            // through FormattedRegionMessage.parse.
            context.getSource().sendSuccess(() -> Component.literal(
                    "Formatting: &a colors, &l bold, &o italic, &n underline, &m strikethrough, &k obfuscated, &r reset, &#RRGGBB hex, and \\n line breaks."), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "The message will not be broadcast. Use /command-region cancel before sending it to cancel entirely."), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Same result rule as clearCommand: 1 only if a message was removed, otherwise 0 with a
     * success notice.
     */
    private static int clearMessage(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            boolean changed = MelvaDor.COMMAND_REGIONS.clearMessage(player);
            context.getSource().sendSuccess(() -> Component.literal(changed
                    ? "Message cleared. The region was saved unchanged in place and edit mode was released."
                    : "The selected region already had no message; it was saved in place and edit mode was released."), false);
            return changed ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Parses "u=N" or "u=[N]" and applies it to the saved region the player is standing in, where
     * 0 means unlimited uses.
     */
    private static int setUseLimit(CommandContext<CommandSourceStack> context) {
        String raw = StringArgumentType.getString(context, "setting");
        Matcher matcher = USE_LIMIT.matcher(raw);
        // Text that fails the whole-string match, including a negative number or extra words, ends
        // here before any player lookup.
        if (!matcher.matches()) {
            context.getSource().sendFailure(Component.literal("Use: /command-region set u=[number]; use 0 for unlimited."));
            return 0;
        }
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // "u=[0]" gives uses 0, shown as unlimited; "u=3" takes group 2 and gives 3.
            int uses = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            CommandRegion region = MelvaDor.COMMAND_REGIONS.setUseLimitAtPlayer(player, uses);
            // A null region means the player is not inside a saved region, which is reported as a
            // failure instead of a success.
            if (region == null) {
                context.getSource().sendFailure(Component.literal("Stand inside the saved Command Region whose use limit you want to set."));
                return 0;
            }
            // Example: uses 1 reads "limited to 1 lifetime use per player", uses 3 reads "3
            // lifetime uses".
            context.getSource().sendSuccess(() -> Component.literal(uses == 0
                    ? "The Command Region you are standing in now has unlimited uses per player."
                    : "The Command Region you are standing in is now limited to " + uses + " lifetime use"
                    + (uses == 1 ? "" : "s") + " per player."), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Shared handler for exclude and include; the flag picks the manager call and the wording.
     */
    private static int exclusion(CommandContext<CommandSourceStack> context, boolean exclude) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            String username = StringArgumentType.getString(context, "username");
            // Manager exclude or include returns whether membership changed, which decides both
            // the message suffix and whether the result is 1 or 0.
            boolean changed = exclude
                    ? MelvaDor.COMMAND_REGIONS.exclude(player, username)
                    : MelvaDor.COMMAND_REGIONS.include(player, username);
            context.getSource().sendSuccess(() -> Component.literal(
                    (exclude ? "Excluded " : "Included ") + username + (changed
                            ? ". The region was saved in place and edit mode was released."
                            : " (no membership change). The region was saved in place and edit mode was released.")), false);
            return changed ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Two-step delete: the first call marks the selected region and asks for confirmation, and a
     * repeat call removes it.
     */
    private static int delete(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            CommandRegionManager.ProtectionRegionDelete removed = MelvaDor.COMMAND_REGIONS.requestDelete(player);
            // A null result is the confirmation prompt, not an error, so it still returns 1 and
            // prints the exact command to run again.
            if (removed == null) {
                context.getSource().sendSuccess(() -> Component.literal("The selected Command Region is now yellow."), false);
                context.getSource().sendSuccess(() -> Component.literal(
                        "Are you sure you want to delete? Run the same command again to confirm."), false);
                context.getSource().sendSuccess(() -> Component.literal("/command-region delete")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                return 1;
            }
            // The returned record carries the removed bounds, so they can be printed after the
            // region is gone from the manager.
            context.getSource().sendSuccess(() -> Component.literal("Deleted Command Region ["
                    + removed.minX() + ", " + removed.minY() + ", " + removed.minZ() + "] to ["
                    + removed.maxX() + ", " + removed.maxY() + ", " + removed.maxZ() + "]."), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Prints four chat lines per saved region in the source's dimension: command, message, use and
     * exclusion settings, and a clickable center.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            String dimension = context.getSource().getLevel().dimension().identifier().toString();
            List<CommandRegionManager.RegionDetails> regions = MelvaDor.COMMAND_REGIONS.regionDetails(dimension);
            // With no regions it returns 1 after a notice and never calls beginLinkList.
            if (regions.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.literal("No saved Command Regions exist in " + dimension + "."), false);
                return 1;
            }
            // Called once before the loop, so it runs before any teleport link for this listing is
            // built in centerComponent.
            RegionNavigationCommands.beginLinkList(player);
            context.getSource().sendSuccess(() -> Component.literal("Command Regions in " + dimension + " (" + regions.size() + "):"), false);
            for (int i = 0; i < regions.size(); i++) {
                CommandRegionManager.RegionDetails region = regions.get(i);
                // Stored commands are shown with a leading slash added; a null command is labelled
                // as the unconfigured, blue state.
                String command = region.command() == null ? "none (blue/unconfigured)" : "/" + region.command();
                Component message = region.message() == null
                        ? Component.literal("none") : FormattedRegionMessage.parse(region.message());
                String uses = region.maxUsesPerPlayer() == 0
                        ? "unlimited" : Integer.toString(region.maxUsesPerPlayer());
                // Excluded names are sorted ignoring case, so "bob" and "Alice" print as "Alice,
                // bob".
                String excluded = region.excludedPlayers().isEmpty() ? "none" : region.excludedPlayers().stream()
                        .sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", "));
                // The lambdas below need effectively final values, so the one-based index is
                // copied out of the loop counter.
                int number = i + 1;
                context.getSource().sendSuccess(() -> Component.literal("#" + number + " - command: " + command), false);
                context.getSource().sendSuccess(() -> Component.literal("Message: ").append(message), false);
                context.getSource().sendSuccess(() -> Component.literal("Uses per player: " + uses + "; excluded: " + excluded), false);
                // centerComponent runs inside the supplier, so the teleport command is built only
                // when the message is produced.
                context.getSource().sendSuccess(() -> centerComponent(player, region.min(), region.max()), false);
            }
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Builds an underlined aqua line whose click runs a teleport command to the midpoint of the
     * box of blocks.
     */
    private static Component centerComponent(
            ServerPlayer player, BlockPos min, BlockPos max) {
        // Adding 0.5 moves from block corner to block center; for min 0 and max 9 the x value is
        // 4.5 + 0.5 = 5.0.
        double x = (min.getX() + max.getX()) / 2.0D + 0.5D;
        // Example: min y 64 and max y 70 give 134 / 2.0 + 0.5 = 67.5.
        double y = (min.getY() + max.getY()) / 2.0D + 0.5D;
        double z = (min.getZ() + max.getZ()) / 2.0D + 0.5D;
        // Locale.ROOT keeps a dot as the decimal separator, so the printed coordinates look the
        // same whatever the server's default locale is.
        String coordinates = String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
        // The coordinates in the visible text are the same x, y and z values passed to
        // createTeleportCommand for the click event.
        return Component.literal("Center: " + coordinates + " (click to teleport)")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                RegionNavigationCommands.createTeleportCommand(player, x, y, z))));
    }

    /**
     * Ends any active edit or capture for the player; the notice says changes saved before capture
     * began stay saved.
     */
    private static int cancel(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            boolean cancelled = MelvaDor.COMMAND_REGIONS.cancel(player);
            // A false return means nothing was active, which is reported as a failure with result
            // 0.
            if (!cancelled) {
                context.getSource().sendFailure(Component.literal("No Command Region edit or command capture is active."));
                return 0;
            }
            context.getSource().sendSuccess(() -> Component.literal(
                    "Command Region edit/capture cancelled. Any changes already auto-saved before capture remain saved."), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Shared undo and redo handler; it needs no player, and the history it acts on belongs to the
     * manager rather than to the caller.
     */
    private static int history(CommandContext<CommandSourceStack> context, boolean undo) {
        String description = undo ? MelvaDor.COMMAND_REGIONS.undo() : MelvaDor.COMMAND_REGIONS.redo();
        // A null description means the history has nothing in that direction, so the failure names
        // whether undo or redo was asked for.
        if (description == null) {
            context.getSource().sendFailure(Component.literal(
                    "There is no Command Region action to " + (undo ? "undo" : "redo") + "."));
            return 0;
        }
        // On success the manager's description is echoed, for example "Undid: " followed by that
        // text and a period, and passing true also sends it to other operators.
        context.getSource().sendSuccess(() -> Component.literal((undo ? "Undid: " : "Redid: ") + description + "."), true);
        return 1;
    }
}
