/*
 * Registers the /world-protection command tree with Brigadier and turns each subcommand into calls
 * on MelvaDor.WORLD_PROTECTION, reporting results in chat. enabled and disabled either set a base
 * rule for all players or one player in the source's dimension, or, given an r= radius, start a
 * radius edit for the calling player. include, exclude, delete and cancel pass the calling player
 * to the manager, while list, visualize, undo and redo read or change shared state. Handlers
 * return 1 or 0 as the command result, and those needing a player catch the exception from
 * getPlayerOrException and show its message.
 */
package com.melvador.v263;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;
import java.util.Set;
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

public final class WorldProtectionCommands {
    /**
     * Accepts r=[25] or r=25 with the letter in either case; group 1 holds bracketed digits and
     * group 2 bare digits, and only one of them is set for a given match.
     */
    private static final Pattern RADIUS = Pattern.compile("r=(?:\\[(\\d+)]|(\\d+))", Pattern.CASE_INSENSITIVE);

    private WorldProtectionCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Most branches require gamemaster permission; plain "visualize" does not, so any player
        // can toggle their own view, while its force and join children do require it.
        dispatcher.register(Commands.literal("world-protection")
                .then(mode("enabled", true))
                .then(mode("disabled", false))
                .then(Commands.literal("include")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("username", StringArgumentType.word())
                                .suggests(PlayerNameSuggestions::suggest)
                                .executes(context -> access(context, true))))
                .then(Commands.literal("exclude")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("username", StringArgumentType.word())
                                .suggests(PlayerNameSuggestions::suggest)
                                .executes(context -> access(context, false))))
                .then(Commands.literal("list")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(WorldProtectionCommands::list))
                .then(Commands.literal("undo")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> history(context, true)))
                .then(Commands.literal("redo")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> history(context, false)))
                .then(Commands.literal("delete")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(WorldProtectionCommands::delete))
                .then(Commands.literal("visualize")
                        .executes(WorldProtectionCommands::toggleVisualization)
                        .then(Commands.literal("force")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("on")
                                        .executes(context -> forcedVisualization(context, true)))
                                .then(Commands.literal("off")
                                        .executes(context -> forcedVisualization(context, false))))
                        .then(Commands.literal("join")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("on")
                                        .executes(context -> joinVisualization(context, true)))
                                .then(Commands.literal("off")
                                        .executes(context -> joinVisualization(context, false)))))
                .then(Commands.literal("cancel")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(WorldProtectionCommands::cancel)));
    }

    /**
     * With no argument the mode sets the base rule for all players; the greedy options argument
     * takes the rest of the line, so a username and a radius arrive as one string for options to
     * split.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> mode(String literal, boolean protectionEnabled) {
        return Commands.literal(literal)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> setBase(context, protectionEnabled, null))
                .then(Commands.argument("options", StringArgumentType.greedyString())
                        .suggests(PlayerNameSuggestions::suggest)
                        .executes(context -> options(context, protectionEnabled)));
    }

    private static int options(CommandContext<CommandSourceStack> context, boolean protectionEnabled) {
        String raw = StringArgumentType.getString(context, "options").trim();
        // Splits on runs of whitespace, e.g. "Steve r=[25]" gives ["Steve", "r=[25]"].
        String[] parts = raw.split("\\s+");
        // A single token is a radius if it matches RADIUS, e.g. "r=10" starts a radius edit for
        // all players; anything else is taken as a username for a base rule.
        if (parts.length == 1) {
            if (RADIUS.matcher(parts[0]).matches()) {
                return startRadius(context, protectionEnabled, null, parts[0]);
            }
            return setBase(context, protectionEnabled, parts[0]);
        }
        // Two tokens need the radius second: "Steve r=[25]" starts a radius edit for Steve, while
        // "r=25 Steve" or three tokens fall through to the usage message.
        if (parts.length == 2 && RADIUS.matcher(parts[1]).matches()) {
            return startRadius(context, protectionEnabled, parts[0], parts[1]);
        }
        context.getSource().sendFailure(Component.literal("Use: /world-protection "
                + (protectionEnabled ? "enabled" : "disabled")
                + " [username] [r=[number] or r=number]"));
        return 0;
    }

    private static int setBase(CommandContext<CommandSourceStack> context,
                               boolean protectionEnabled, String username) {
        // Null when the source is not a player, e.g. the console, in which case no edit is
        // released.
        ServerPlayer editor = context.getSource().getPlayer();
        // Any radius edit the player has in progress is saved unmoved and released before the base
        // rule changes; a non-null result adds the extra notice at the end.
        ProtectionRegion released = editor == null
                ? null
                : MelvaDor.WORLD_PROTECTION.saveUnmovedAndRelease(editor);
        // A null username makes the rule apply to every player.
        String target = username == null ? "all players (including future players)" : username;
        // The dimension comes from the command source's level.
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        // The last argument is a readable description of the change.
        MelvaDor.WORLD_PROTECTION.setBaseRule(
                dimension,
                username,
                protectionEnabled,
                (protectionEnabled ? "Enabled" : "Disabled") + " protection for " + target);
        // Passing true also broadcasts the message to other operators, unlike the false used for
        // personal hints.
        context.getSource().sendSuccess(() -> Component.literal(
                "World Protection " + (protectionEnabled ? "enabled" : "disabled")
                        + " for " + target + " in " + dimension + "."), true);
        if (released != null) {
            context.getSource().sendSuccess(() -> Component.literal(
                    "The selected radius was saved unchanged in place and edit mode was released."), false);
        }
        return 1;
    }

    private static int startRadius(CommandContext<CommandSourceStack> context,
                                   boolean protectionEnabled, String username, String radiusText) {
        // A fresh matcher must run matches() before group() can be read; the failure branch only
        // applies when a string that does not fit RADIUS is passed in.
        Matcher matcher = RADIUS.matcher(radiusText);
        if (!matcher.matches()) {
            context.getSource().sendFailure(Component.literal(
                    "Radius must use the format r=[number], for example r=[25]."));
            return 0;
        }
        try {
            // Throws for non-player sources; the catch below turns that into a failure message, as
            // it does for any exception from beginRadius.
            ServerPlayer player = context.getSource().getPlayerOrException();
            String number = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            // Digits beyond the int range make parseInt throw, which the same catch reports.
            int radius = Integer.parseInt(number);
            MelvaDor.WORLD_PROTECTION.beginRadius(
                    player, radius, protectionEnabled, username);
            // Unlike setBase, the wording here leaves out "(including future players)".
            String target = username == null ? "all players" : username;
            context.getSource().sendSuccess(() -> Component.literal(
                    "Radius Mode started: protection "
                            + (protectionEnabled ? "enabled" : "disabled")
                            + " for " + target + "."), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Right-click a visible border, move to the desired endpoint, then right-click again to save and release."), false);
            WorldProtectionManager.sendCancelInstructions(player);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int cancel(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // False means the player had no draft, reported as a failure with result 0.
            boolean cancelled = MelvaDor.WORLD_PROTECTION.cancelDraft(player);
            if (!cancelled) {
                context.getSource().sendFailure(Component.literal(
                        "You are not currently editing a protection region."));
                return 0;
            }
            context.getSource().sendSuccess(() -> Component.literal(
                    "World Protection edit mode exited. All previously saved changes remain active and persisted."), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int delete(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // A null result is handled as the first step of a two-step delete: the messages ask
            // the player to run the same command again, and the command still returns 1. A
            // non-null result is the deleted region, whose bounds are broadcast.
            ProtectionRegion removed = MelvaDor.WORLD_PROTECTION.requestDelete(player);
            if (removed == null) {
                context.getSource().sendSuccess(() -> Component.literal(
                        "The selected region is now yellow."), false);
                context.getSource().sendSuccess(() -> Component.literal(
                        "Are you sure you want to delete? Run the same command again to confirm."), false);
                context.getSource().sendSuccess(() -> Component.literal(
                        "/world-protection delete")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                return 1;
            }
            context.getSource().sendSuccess(() -> Component.literal(
                    "Deleted protection region [" + removed.minX + ", " + removed.minY + ", "
                            + removed.minZ + "] to [" + removed.maxX + ", "
                            + removed.maxY + ", " + removed.maxZ + "]."), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int access(CommandContext<CommandSourceStack> context, boolean include) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            String username = StringArgumentType.getString(context, "username");
            // Both branches report a save and release, but only a real access change returns 1; an
            // unchanged access returns 0 despite the success message.
            boolean changed = MelvaDor.WORLD_PROTECTION.updateSelectedAccess(
                    player, username, include);
            context.getSource().sendSuccess(() -> Component.literal(
                    (include ? "Included " : "Excluded ") + username + (changed
                            ? ". The region was saved unchanged in place and edit mode was released."
                            : " (no access change). The region was saved in place and edit mode was released.")), true);
            return changed ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // Listings cover only the source's dimension.
            String dimension = context.getSource().getLevel().dimension().identifier().toString();
            List<WorldProtectionManager.RegionListing> regions =
                    MelvaDor.WORLD_PROTECTION.regionListings(dimension);
            if (regions.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.literal(
                        "No saved World Protection regions exist in " + dimension + "."), false);
                return 1;
            }
            // Called only when there are regions to list, before the clickable center lines are
            // built.
            RegionNavigationCommands.beginLinkList(player);
            context.getSource().sendSuccess(() -> Component.literal(
                    "World Protection regions in " + dimension + " (" + regions.size() + "):"), false);
            for (int i = 0; i < regions.size(); i++) {
                WorldProtectionManager.RegionListing region = regions.get(i);
                // Global regions apply to all players; otherwise the listing names its primary
                // player.
                String scope = region.global()
                        ? "all players"
                        : "primary player " + region.primaryUsername();
                String included = names(region.includedPlayers());
                String excluded = names(region.excludedPlayers());
                // Numbered from 1 for display and held in its own local because the supplier
                // lambda needs an effectively final value, which the loop counter is not.
                int number = i + 1;
                context.getSource().sendSuccess(() -> Component.literal(
                        "#" + number + " - protection "
                                + (region.protectionEnabled() ? "enabled" : "disabled")
                                + "; scope: " + scope), false);
                context.getSource().sendSuccess(() -> Component.literal(
                        "Included: " + included + "; excluded: " + excluded), false);
                // Each region prints three lines: mode and scope, access lists, then the clickable
                // center.
                context.getSource().sendSuccess(() -> centerComponent(
                        player, region.min(), region.max()), false);
            }
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static String names(Set<String> names) {
        // Empty sets print "none"; others are sorted ignoring case, e.g. {bob, Alice} gives
        // "Alice, bob".
        return names.isEmpty()
                ? "none"
                : names.stream()
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.joining(", "));
    }

    private static Component centerComponent(ServerPlayer player, BlockPos min, BlockPos max) {
        // Midpoint of the block bounds plus 0.5 is the centre of the covered span: min (0, 64, 0)
        // and max (9, 70, 9) give 5.0 67.5 5.0.
        double x = (min.getX() + max.getX()) / 2.0 + 0.5;
        double y = (min.getY() + max.getY()) / 2.0 + 0.5;
        double z = (min.getZ() + max.getZ()) / 2.0 + 0.5;
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale.
        String coordinates = String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
        // The click runs a teleport command built for this player from the unrounded centre, not
        // from the formatted text.
        return Component.literal("Center: " + coordinates + " (click to teleport)")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                RegionNavigationCommands.createTeleportCommand(player, x, y, z))));
    }

    private static int toggleVisualization(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // Uses the player's own level, whereas the other handlers read the source's level.
            String dimension = player.level().dimension().identifier().toString();
            boolean enabled = MelvaDor.WORLD_PROTECTION.togglePersonalVisualization(player);
            int regions = MelvaDor.WORLD_PROTECTION.regionCount(dimension);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Personal radius visualization " + (enabled ? "shown" : "hidden")
                            + " for " + regions + " saved region" + (regions == 1 ? "" : "s")
                            + " in " + dimension + "."), false);
            // The editing hint appears only when turning the view on and only for sources with
            // gamemaster permission, the same level the editing branches require.
            if (enabled && Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(context.getSource())) {
                context.getSource().sendSuccess(() -> Component.literal(
                        "Right-click any visible border or corner to edit that region.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int forcedVisualization(CommandContext<CommandSourceStack> context, boolean enabled) {
        // No player is required, so the console can set this for the source's dimension.
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        MelvaDor.WORLD_PROTECTION.setForcedVisualization(dimension, enabled);
        int regions = MelvaDor.WORLD_PROTECTION.regionCount(dimension);
        context.getSource().sendSuccess(() -> Component.literal(
                "Forced radius visualization " + (enabled ? "enabled" : "disabled")
                        + " for everyone in " + dimension + " ("
                        + regions + " saved region" + (regions == 1 ? "" : "s") + ")."), true);
        // After forced display is turned off, points players to the personal toggle.
        if (!enabled) {
            context.getSource().sendSuccess(() -> Component.literal(
                    "Use /world-protection visualize to toggle the radius only for yourself."), false);
        }
        return 1;
    }

    private static int joinVisualization(CommandContext<CommandSourceStack> context, boolean enabled) {
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        MelvaDor.WORLD_PROTECTION.setJoinVisualization(dimension, enabled);
        context.getSource().sendSuccess(() -> Component.literal(
                "The 10-second saved-radius preview on world join is now "
                        + (enabled ? "enabled" : "disabled") + " in " + dimension + "."), true);
        return 1;
    }

    private static int history(CommandContext<CommandSourceStack> context, boolean undo) {
        // undo and redo take no dimension or player; a null description means there is nothing to
        // undo or redo in that direction.
        String description = undo
                ? MelvaDor.WORLD_PROTECTION.undo()
                : MelvaDor.WORLD_PROTECTION.redo();
        if (description == null) {
            context.getSource().sendFailure(Component.literal(
                    "There is no world-protection action to " + (undo ? "undo" : "redo") + "."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                (undo ? "Undid: " : "Redid: ") + description + "."), true);
        return 1;
    }
}
