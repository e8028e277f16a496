/*
 * Registers the operator-only /command-region command tree with Brigadier and turns each
 * subcommand into a call on the shared MelvaDor.COMMAND_REGIONS manager, then reports the outcome
 * in chat. Most handlers follow one shape: resolve the calling player, parse any argument,
 * delegate to the manager, and send one or more feedback lines. They return 1 for success and 0
 * for failure, which is the value command blocks and /execute see. Handlers wrapped in try show
 * any exception's message as the failure text. The manager holds all region, draft, capture and
 * history state, and list also builds clickable teleport links through RegionNavigationCommands.
 */
package com.melvador.v262;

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
 * Static holder for the command registration and its handlers; every handler reads its arguments
 * from the CommandContext and keeps no state between calls.
 */
public final class CommandRegionCommands {
    /**
     * Accepts the whole argument as r=5 or r=[5], in any letter case; group 1 captures the
     * bracketed digits and group 2 the bare digits, and only one of them is non-null after a
     * match.
     */
    private static final Pattern RADIUS = Pattern.compile("r=(?:\\[(\\d+)]|(\\d+))", Pattern.CASE_INSENSITIVE);
    /**
     * Same two forms as RADIUS but with the u= prefix, for the per-player use limit; no sign is
     * allowed, so negative values can never match.
     */
    private static final Pattern USE_LIMIT = Pattern.compile("u=(?:\\[(\\d+)]|(\\d+))", Pattern.CASE_INSENSITIVE);

    private CommandRegionCommands() {
    }

    /**
     * Builds the whole tree once on the given dispatcher. Each literal or argument node routes to
     * one handler, and boolean variants such as on/off or undo/redo share a handler through a
     * lambda.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root requires gamemaster permission, so every subcommand inherits it. create and set
        // use greedyString because characters such as = and [ are not allowed in Brigadier's
        // unquoted word arguments. Under set, Brigadier prefers a matching literal, so exactly
        // "command" or "message" never reaches setUseLimit.
        dispatcher.register(Commands.literal("command-region")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("create")
                .then(Commands.argument("radius", StringArgumentType.greedyString())
                    .executes(CommandRegionCommands::create)))
            .then(Commands.literal("block")
                .then(Commands.literal("create").executes(CommandRegionCommands::createBlockMode))
                .then(Commands.literal("finish").executes(CommandRegionCommands::finishBlockMode))
                .then(Commands.literal("cancel").executes(CommandRegionCommands::cancelBlockMode)))
            .then(Commands.literal("visualize")
                .executes(CommandRegionCommands::toggleVisualization)
                .then(Commands.literal("force")
                    .then(Commands.literal("on").executes(context -> forceVisualization(context, true)))
                    .then(Commands.literal("off").executes(context -> forceVisualization(context, false))))
                .then(Commands.literal("join")
                    .then(Commands.literal("on").executes(context -> joinVisualization(context, true)))
                    .then(Commands.literal("off").executes(context -> joinVisualization(context, false)))))
            .then(Commands.literal("set")
                .then(Commands.literal("command")
                    .executes(CommandRegionCommands::beginCommandCapture))
                .then(Commands.literal("message")
                    .executes(CommandRegionCommands::beginMessageCapture))
                .then(Commands.argument("setting", StringArgumentType.greedyString())
                    .executes(CommandRegionCommands::setUseLimit)))
            .then(Commands.literal("clear")
                .then(Commands.literal("command")
                    .executes(CommandRegionCommands::clearCommand))
                .then(Commands.literal("message")
                    .executes(CommandRegionCommands::clearMessage)))
            .then(Commands.literal("exclude")
                .then(Commands.argument("username", StringArgumentType.word())
                    .suggests(PlayerNameSuggestions::suggest)
                    .executes(context -> exclusion(context, true))))
            .then(Commands.literal("include")
                .then(Commands.argument("username", StringArgumentType.word())
                    .suggests(PlayerNameSuggestions::suggest)
                    .executes(context -> exclusion(context, false))))
            .then(Commands.literal("list").executes(CommandRegionCommands::list))
            .then(Commands.literal("delete").executes(CommandRegionCommands::delete))
            .then(Commands.literal("cancel").executes(CommandRegionCommands::cancel))
            .then(Commands.literal("undo").executes(context -> history(context, true)))
            .then(Commands.literal("redo").executes(context -> history(context, false))));
    }

    /**
     * Starts a radius-based draft for the calling player after validating the r= syntax; the draft
     * itself is saved later through right-clicks handled by the manager.
     */
    private static int create(CommandContext<CommandSourceStack> context) {
        String argument = StringArgumentType.getString(context, "radius");
        Matcher matcher = RADIUS.matcher(argument);
        // matches() requires the entire argument to fit the pattern, so trailing text such as "r=5
        // extra" is rejected with the usage hint before any player lookup.
        if (!matcher.matches()) {
            context.getSource().sendFailure(Component.literal("Use: /command-region create r=[number]"));
            return 0;
        }
        try {
            // Throws when the source is not a player, such as the console, and the catch below
            // reports that as a failure.
            ServerPlayer player = context.getSource().getPlayerOrException();
            // For "r=[12]" group 1 is "12"; for "r=12" group 1 is null and group 2 is "12", so
            // radius becomes 12 in both cases. A digit string too long for an int makes parseInt
            // throw, and the catch reports it.
            int radius = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            MelvaDor.COMMAND_REGIONS.beginCreate(player, radius);
            context.getSource().sendSuccess(
                () -> Component.literal("New blue Command Region draft created."),
                false
            );
            context.getSource().sendSuccess(
                () -> Component.literal("Right-click its border, move to the endpoint, then right-click again to save and release."),
                false
            );
            return 1;
        } catch (Exception exception) {
            // Any failure from the manager, the lookup or the parse ends here and returns 0
            // without sending the success lines.
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Puts the player into block mode, where each right-click adds a one-block border; nothing is
     * saved until finishBlockMode merges them.
     */
    private static int createBlockMode(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // If the manager throws, none of the three instruction lines are sent, because they
            // come after this call.
            MelvaDor.COMMAND_REGIONS.beginBlockCreate(player);
            context.getSource().sendSuccess(
                () -> Component.literal("Command Region block mode started."),
                false
            );
            context.getSource().sendSuccess(
                () -> Component.literal("Right-click blocks or air to place separate blue one-block borders."),
                false
            );
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "Use /command-region block finish to merge their outer bounds into one saved region, or /command-region block cancel to discard them."
                ).withStyle(ChatFormatting.LIGHT_PURPLE),
                false
            );
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Ends block mode and reports the bounds of the single region the manager built from the
     * placed blocks.
     */
    private static int finishBlockMode(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            CommandRegion region = MelvaDor.COMMAND_REGIONS.finishBlockCreate(player);
            // The true flag also relays this message to other operators, unlike the personal hints
            // elsewhere, since a region was actually saved.
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "Block mode finished. Created one Command Region from ["
                        + region.minX + ", " + region.minY + ", " + region.minZ
                        + "] to [" + region.maxX + ", " + region.maxY + ", " + region.maxZ + "]."
                ),
                true
            );
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Discards the unsaved block borders; the manager's boolean tells whether the player was in
     * block mode at all.
     */
    private static int cancelBlockMode(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // A false result is reported as a failure and returns 0, so cancelling twice gives an
            // error the second time.
            if (!MelvaDor.COMMAND_REGIONS.cancelBlockCreate(player)) {
                context.getSource().sendFailure(Component.literal("You are not in Command Region block mode."));
                return 0;
            }
            context.getSource().sendSuccess(
                () -> Component.literal("Command Region block mode cancelled; its unsaved block borders were discarded."),
                false
            );
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Flips the calling player's own visualization and reports how many regions exist in that
     * player's dimension.
     */
    private static int toggleVisualization(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // Uses the player's own level, not the source's, so the count matches what that player
            // will see.
            String dimension = player.level().dimension().identifier().toString();
            boolean enabled = MelvaDor.COMMAND_REGIONS.togglePersonalVisualization(player);
            // The count is taken after the toggle and is reported whether the view was turned on
            // or off; the pluralising below gives "1 region" but "0 regions".
            int count = MelvaDor.COMMAND_REGIONS.regionCount(dimension);
            context.getSource().sendSuccess(
                () -> Component.literal("Command Region visualization " + (enabled ? "shown" : "hidden") + " for " + count
                    + " region" + (count == 1 ? "" : "s") + "."),
                false
            );
            // The colour legend is only useful when the borders become visible, so it is skipped
            // when hiding.
            if (enabled) {
                context.getSource().sendSuccess(
                    () -> Component.literal("Blue regions have no command; green regions are configured. Right-click a border to edit.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                    false
                );
            }
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sets the dimension-wide forced view for operators. It needs no player, so it also works from
     * the console and has no try block.
     */
    private static int forceVisualization(
        CommandContext<CommandSourceStack> context,
        boolean enabled
    ) {
        // The dimension comes from the source's level, so running it through /execute in another
        // dimension changes that dimension's setting.
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        MelvaDor.COMMAND_REGIONS.setForcedVisualization(dimension, enabled);
        context.getSource().sendSuccess(
            () -> Component.literal(
                "Forced Command Region visualization " + (enabled ? "enabled" : "disabled")
                    + " for operators in " + dimension + "."
            ),
            true
        );
        return 1;
    }

    /**
     * Turns the operator preview shown on join on or off for the source's dimension. Like
     * forceVisualization it needs no player and broadcasts the change.
     */
    private static int joinVisualization(
        CommandContext<CommandSourceStack> context,
        boolean enabled
    ) {
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        MelvaDor.COMMAND_REGIONS.setJoinVisualization(dimension, enabled);
        context.getSource().sendSuccess(
            () -> Component.literal(
                "The 10-second Command Region preview for operators on join is now "
                    + (enabled ? "enabled" : "disabled") + " in " + dimension + "."
            ),
            true
        );
        return 1;
    }

    /**
     * Asks the manager to start capturing the player's next slash command, or a command block's
     * stored command, as the region's command. The manager call comes first, so the three guidance
     * lines are only sent if it succeeds.
     */
    private static int beginCommandCapture(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            MelvaDor.COMMAND_REGIONS.beginCommandCapture(player);
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "The region was saved unchanged in place and edit mode was released."
                ),
                false
            );
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "Command capture started. Enter the slash command this region should run next, or right-click a command block to copy its full stored command."
                ).withStyle(ChatFormatting.AQUA),
                false
            );
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "The command will be captured instead of executed, and a command-block click will not open or run it. Use /command-region cancel to cancel entirely."
                ),
                false
            );
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Removes the command from the region the player has selected. A region that already had none
     * still gets a success message but returns 0.
     */
    private static int clearCommand(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            boolean changed = MelvaDor.COMMAND_REGIONS.clearCommand(player);
            context.getSource().sendSuccess(
                () -> Component.literal(changed
                    ? "Command cleared. The region was saved unchanged in place and edit mode was released."
                    : "The selected region already had no command; it was saved in place and edit mode was released."),
                false
            );
            // The return value reflects whether anything changed, not whether the command ran
            // without error, so /execute store sees 0 for a no-op.
            return changed ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Starts capturing the player's next chat message as the region's entry message. The
     * formatting hint lists the codes that message may contain.
     */
    private static int beginMessageCapture(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            MelvaDor.COMMAND_REGIONS.beginMessageCapture(player);
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "The region was saved unchanged in place and edit mode was released."
                ),
                false
            );
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "Message capture started. Send the entry message as your next normal chat message."
                ).withStyle(ChatFormatting.AQUA),
                false
            );
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "Formatting: &a colors, &l bold, &o italic, &n underline, &m strikethrough, "
                        + "&k obfuscated, &r reset, &#RRGGBB hex, and \\n line breaks."
                ),
                false
            );
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "The message will not be broadcast. Use /command-region cancel before "
                        + "sending it to cancel entirely."
                ),
                false
            );
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Mirrors clearCommand for the entry message: same success text either way, with a return of 1
     * only when a message was actually removed.
     */
    private static int clearMessage(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            boolean changed = MelvaDor.COMMAND_REGIONS.clearMessage(player);
            context.getSource().sendSuccess(
                () -> Component.literal(changed
                    ? "Message cleared. The region was saved unchanged in place and edit mode was released."
                    : "The selected region already had no message; it was saved in place and edit mode was released."),
                false
            );
            return changed ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sets the lifetime per-player use limit on the saved region the player stands in, where 0
     * means unlimited.
     */
    private static int setUseLimit(CommandContext<CommandSourceStack> context) {
        String argument = StringArgumentType.getString(context, "setting");
        Matcher matcher = USE_LIMIT.matcher(argument);
        // A failed match, such as "u=-1" or plain "5", is reported before any player lookup.
        if (!matcher.matches()) {
            context.getSource().sendFailure(
                Component.literal("Use: /command-region set u=[number]; use 0 for unlimited.")
            );
            return 0;
        }
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // "u=[3]" and "u=3" both give 3; "u=0" gives 0, which the message below reports as
            // unlimited.
            int uses = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            CommandRegion region = MelvaDor.COMMAND_REGIONS.setUseLimitAtPlayer(player, uses);
            // A null result means the player is not inside any saved region, which is a failure
            // with return 0.
            if (region == null) {
                context.getSource().sendFailure(
                    Component.literal("Stand inside the saved Command Region whose use limit you want to set.")
                );
                return 0;
            }
            // Broadcast with true because the region's behaviour changes for every player. The
            // text is singular for 1 ("1 lifetime use") and plural otherwise.
            context.getSource().sendSuccess(
                () -> Component.literal(uses == 0
                    ? "The Command Region you are standing in now has unlimited uses per player."
                    : "The Command Region you are standing in is now limited to " + uses
                        + " lifetime use" + (uses == 1 ? "" : "s") + " per player."
                ),
                true
            );
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Adds the named player to, or removes them from, the selected region's excluded set,
     * depending on the flag.
     */
    private static int exclusion(
        CommandContext<CommandSourceStack> context,
        boolean exclude
    ) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // The name is a single unquoted word; Brigadier's word argument rejects spaces and
            // most punctuation before this handler runs.
            String username = StringArgumentType.getString(context, "username");
            boolean changed = exclude
                ? MelvaDor.COMMAND_REGIONS.exclude(player, username)
                : MelvaDor.COMMAND_REGIONS.include(player, username);
            // The message always says the region was saved; only the "(no membership change)" note
            // and the 0 return show that the name was already in the requested state.
            context.getSource().sendSuccess(
                () -> Component.literal(
                    (exclude ? "Excluded " : "Included ") + username + (changed
                        ? ". The region was saved in place and edit mode was released."
                        : " (no membership change). The region was saved in place and edit mode was released.")
                ),
                false
            );
            return changed ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Two-step delete: the first run marks the selected region yellow and asks for confirmation,
     * and the next run removes it.
     */
    private static int delete(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            CommandRegionManager.ProtectionRegionDelete removed =
                MelvaDor.COMMAND_REGIONS.requestDelete(player);
            // null means the region was only marked; running the command again confirms the deletion
            if (removed == null) {
                // The confirmation prompt returns 1 even though nothing was deleted yet, so a
                // command block cannot tell a mark from a delete by the result.
                context.getSource().sendSuccess(
                    () -> Component.literal("The selected Command Region is now yellow."),
                    false
                );
                context.getSource().sendSuccess(
                    () -> Component.literal(
                        "Are you sure you want to delete? Run the same command again to confirm."
                    ),
                    false
                );
                context.getSource().sendSuccess(
                    () -> Component.literal("/command-region delete")
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                    false
                );
                return 1;
            }
            // The manager returns the deleted region's bounds as a record, so they can still be
            // printed after the region itself is gone.
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "Deleted Command Region ["
                        + removed.minX() + ", " + removed.minY() + ", " + removed.minZ()
                        + "] to [" + removed.maxX() + ", " + removed.maxY() + ", " + removed.maxZ() + "]."
                ),
                true
            );
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Prints every saved region in the source's dimension with its command, message, use limit,
     * exclusions and a clickable centre.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        try {
            // A player is required even though the dimension comes from the source, because the
            // teleport links are built for this player.
            ServerPlayer player = context.getSource().getPlayerOrException();
            String dimension = context.getSource().getLevel().dimension().identifier().toString();
            List<CommandRegionManager.RegionDetails> regions =
                MelvaDor.COMMAND_REGIONS.regionDetails(dimension);
            // With no regions, it reports that and returns 1 without starting a link list.
            if (regions.isEmpty()) {
                context.getSource().sendSuccess(
                    () -> Component.literal("No saved Command Regions exist in " + dimension + "."),
                    false
                );
                return 1;
            }
            // Called once before any teleport link is created, so the links generated in the loop
            // below belong to this listing.
            RegionNavigationCommands.beginLinkList(player);
            context.getSource().sendSuccess(
                () -> Component.literal("Command Regions in " + dimension + " (" + regions.size() + "):"),
                false
            );
            for (int i = 0; i < regions.size(); i++) {
                CommandRegionManager.RegionDetails region = regions.get(i);
                // A null command means the region is unconfigured; otherwise the stored text gets
                // a leading slash for display.
                String command = region.command() == null
                    ? "none (blue/unconfigured)"
                    : "/" + region.command();
                // The stored message keeps its & codes and is turned into styled text by
                // FormattedRegionMessage, so the list shows it as players would see it.
                Component message = region.message() == null
                    ? Component.literal("none")
                    : FormattedRegionMessage.parse(region.message());
                // 0 is the unlimited sentinel, matching setUseLimit.
                String uses = region.maxUsesPerPlayer() == 0
                    ? "unlimited" : Integer.toString(region.maxUsesPerPlayer());
                // Names are sorted case-insensitively only for display; the region's own set is
                // not changed.
                String excluded = region.excludedPlayers().isEmpty()
                    ? "none"
                    : region.excludedPlayers().stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.joining(", "));
                // The success lambdas can only capture effectively final locals, and the loop
                // index i is not, so the 1-based number is copied here.
                int number = i + 1;
                context.getSource().sendSuccess(
                    () -> Component.literal("#" + number + " - command: " + command),
                    false
                );
                context.getSource().sendSuccess(
                    () -> Component.literal("Message: ").append(message),
                    false
                );
                context.getSource().sendSuccess(
                    () -> Component.literal("Uses per player: " + uses + "; excluded: " + excluded),
                    false
                );
                // Each region produces four chat lines; the last is the clickable centre built
                // inside the supplier.
                context.getSource().sendSuccess(
                    () -> centerComponent(player, region.min(), region.max()),
                    false
                );
            }
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Builds an underlined aqua chat line whose click runs a teleport command to the middle of the
     * region's block span.
     */
    private static Component centerComponent(
        ServerPlayer player,
        BlockPos min,
        BlockPos max
    ) {
        // Block coordinates name a block's corner, so the span from min to max+1 has its middle at
        // the average plus 0.5; for min 0 and max 3 this gives 1.5 + 0.5 = 2.0.
        double x = (min.getX() + max.getX()) / 2.0D + 0.5D;
        double y = (min.getY() + max.getY()) / 2.0D + 0.5D;
        double z = (min.getZ() + max.getZ()) / 2.0D + 0.5D;
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale, so the
        // shown text reads the same everywhere.
        String coordinates = String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
        // The click command is built from the unrounded doubles, not from the one-decimal display
        // string.
        return Component.literal("Center: " + coordinates + " (click to teleport)").withStyle(style -> style
            .withColor(ChatFormatting.AQUA)
            .withUnderlined(true)
            .withClickEvent(new ClickEvent.RunCommand(
                RegionNavigationCommands.createTeleportCommand(player, x, y, z)
            )));
    }

    /**
     * Cancels an active edit or capture for the player; a false result means none was running and
     * is reported as a failure.
     */
    private static int cancel(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            boolean cancelled = MelvaDor.COMMAND_REGIONS.cancel(player);
            if (!cancelled) {
                context.getSource().sendFailure(
                    Component.literal("No Command Region edit or command capture is active.")
                );
                return 0;
            }
            // Only the pending capture or edit is dropped; the message notes that earlier saves
            // made before capture started are kept.
            context.getSource().sendSuccess(
                () -> Component.literal(
                    "Command Region edit/capture cancelled. Any changes already auto-saved before capture remain saved."
                ),
                false
            );
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Undoes or redoes the most recent region action through the manager's shared history. It
     * needs no player, so it works from the console and has no try block.
     */
    private static int history(
        CommandContext<CommandSourceStack> context,
        boolean undo
    ) {
        // The manager returns a text description of the action, or null when the history has
        // nothing in that direction.
        String description = undo
            ? MelvaDor.COMMAND_REGIONS.undo()
            : MelvaDor.COMMAND_REGIONS.redo();
        // A null description is reported as a failure with return 0, for example a redo with
        // nothing undone.
        if (description == null) {
            context.getSource().sendFailure(Component.literal(
                "There is no Command Region action to " + (undo ? "undo" : "redo") + "."
            ));
            return 0;
        }
        // Broadcast with true, since undo and redo can change regions other operators are working
        // with.
        context.getSource().sendSuccess(
            () -> Component.literal((undo ? "Undid: " : "Redid: ") + description + "."),
            true
        );
        return 1;
    }
}
