/*
 * Registers /region-navigation teleport and return, backed by single-use tokens.
 * createTeleportCommand stores a target under a random token for the operator who asks and returns
 * the command text; teleport consumes that token, remembers where the player stood and moves them,
 * and return consumes that remembered point. Links expire two minutes after creation and are
 * stored per player, so a token only works for the player it was created for. beginLinkList drops
 * a player's old tokens, and remove and clear discard state for one player or for everyone.
 */
package com.melvador.v262;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RegionNavigationCommands {
    /**
     * 2 × 60 × 1000 = 120000 ms.
     */
    private static final long LINK_LIFETIME_MILLIS = 2 * 60 * 1000L;
    private static final Map<UUID, ReturnPoint> RETURNS = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, then by token string.
     */
    private static final Map<UUID, Map<String, NavigationTarget>> LINKS = new ConcurrentHashMap<>();

    private RegionNavigationCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("region-navigation")
                .then(Commands.literal("teleport")
                        .then(Commands.argument("token", StringArgumentType.word()).executes(RegionNavigationCommands::teleport)))
                .then(Commands.literal("return").executes(RegionNavigationCommands::returnToOrigin)));
    }

    public static void beginLinkList(ServerPlayer player) { LINKS.remove(player.getUUID()); }

    /**
     * Non-operators get an exception before anything is stored; the result is the full command
     * line including the new token.
     */
    public static String createTeleportCommand(ServerPlayer player, double x, double y, double z) {
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) {
            throw new IllegalStateException("Only operators can create region-navigation links.");
        }
        String token = UUID.randomUUID().toString();
        NavigationTarget target = new NavigationTarget(player.level().dimension().identifier().toString(), x, y, z,
                System.currentTimeMillis() + LINK_LIFETIME_MILLIS);
        // computeIfAbsent creates the player's inner map on first use, so several links can
        // coexist until beginLinkList or their use removes them.
        LINKS.computeIfAbsent(player.getUUID(), ignored -> new ConcurrentHashMap<>()).put(token, target);
        return "/region-navigation teleport " + token;
    }

    private static int teleport(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(context.getSource())) {
                throw new IllegalStateException("Only operators can use region-navigation links.");
            }
            String token = StringArgumentType.getString(context, "token");
            Map<String, NavigationTarget> playerLinks = LINKS.get(player.getUUID());
            // The token is removed before its expiry is checked, so each token works at most once
            // whether it succeeds or has expired; an emptied inner map is then dropped from LINKS.
            NavigationTarget target = playerLinks == null ? null : playerLinks.remove(token);
            if (playerLinks != null && playerLinks.isEmpty()) LINKS.remove(player.getUUID());
            // Unknown and expired tokens produce the same message.
            if (target == null || target.expiresAtMillis < System.currentTimeMillis()) {
                throw new IllegalStateException("That region-navigation link has expired. Run the list command again.");
            }
            // The destination is looked up before the return point is saved, so a missing
            // dimension leaves any earlier return point untouched.
            ServerLevel destination = findLevel(context, target.dimension);
            // Overwrites any earlier return point; only the latest origin is kept.
            RETURNS.put(player.getUUID(), new ReturnPoint(player.level().dimension().identifier().toString(),
                    player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
            player.teleportTo(destination, target.x, target.y, target.z, java.util.Set.of(), player.getYRot(),
                    player.getXRot(), false);
            // Reads back the point stored above and prints it to one decimal, so 12.345 shows as
            // 12.3.
            ReturnPoint origin = RETURNS.get(player.getUUID());
            String coordinates = String.format(Locale.ROOT, "%.1f %.1f %.1f", origin.x, origin.y, origin.z);
            player.sendSystemMessage(Component.literal("Return to " + coordinates + " (click)")
                    .withStyle(style -> style.withColor(ChatFormatting.YELLOW)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent.RunCommand("/region-navigation return"))));
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int returnToOrigin(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // Removing up front makes the point single-use; if findLevel then fails, the point is
            // already gone.
            ReturnPoint point = RETURNS.remove(player.getUUID());
            if (point == null) {
                context.getSource().sendFailure(Component.literal("There is no region-navigation location to return to."));
                return 0;
            }
            ServerLevel destination = findLevel(context, point.dimension);
            player.teleportTo(destination, point.x, point.y, point.z, java.util.Set.of(), point.yaw, point.pitch, false);
            player.sendSystemMessage(Component.literal("Returned to your previous location.")
                    .withStyle(ChatFormatting.GREEN));
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    public static void remove(java.util.UUID player) {
        RETURNS.remove(player);
        LINKS.remove(player);
    }

    public static void clear() {
        RETURNS.clear();
        LINKS.clear();
    }

    /**
     * Compares the dimension string exactly against every loaded level and throws if none matches.
     */
    private static ServerLevel findLevel(CommandContext<CommandSourceStack> context, String dimension) {
        for (ServerLevel candidate : context.getSource().getServer().getAllLevels()) {
            if (candidate.dimension().identifier().toString().equals(dimension)) {
                return candidate;
            }
        }
        throw new IllegalStateException("The requested dimension is no longer available.");
    }

    private record ReturnPoint(String dimension, double x, double y, double z,
            float yaw, float pitch) {
    }

    private record NavigationTarget(String dimension, double x, double y, double z, long expiresAtMillis) {
    }
}
