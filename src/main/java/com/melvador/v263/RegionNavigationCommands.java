/*
 * Registers the region-navigation commands and issues single-use teleport links for operators.
 * createTeleportCommand stores a target under a random token for the calling player and returns
 * command text for that token. The teleport command looks the token up under the executing
 * player's own UUID, so a link works only for the player it was made for. It consumes the token,
 * saves a return point and moves the player, and the return command consumes that point to send
 * them back. Both maps are static and keyed by player UUID, and remove and clear empty them.
 */
package com.melvador.v263;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** One-time operator teleport links, with a return point to the previous location. */
public final class RegionNavigationCommands {
    /**
     * 120,000 ms, so a link expires two minutes after it is created.
     */
    private static final long LINK_LIFETIME_MILLIS = 120_000L;
    private static final Map<UUID, ReturnPoint> RETURNS = new ConcurrentHashMap<>();
    /**
     * Player UUID to token to target; each player's tokens are kept separate.
     */
    private static final Map<UUID, Map<String, NavigationTarget>> LINKS = new ConcurrentHashMap<>();

    private RegionNavigationCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("region-navigation")
                .then(Commands.literal("teleport")
                        .then(Commands.argument("token", StringArgumentType.word())
                                .executes(RegionNavigationCommands::teleport)))
                .then(Commands.literal("return")
                        .executes(RegionNavigationCommands::returnToOrigin)));
    }

    /**
     * Drops all of the player's outstanding tokens, so links from an earlier list stop working.
     */
    public static void beginLinkList(ServerPlayer player) {
        LINKS.remove(player.getUUID());
    }

    public static String createTeleportCommand(ServerPlayer player, double x, double y, double z) {
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) {
            throw new IllegalStateException("Only operators can create region-navigation links.");
        }
        // A random UUID string serves as the token, and StringArgumentType.word accepts its
        // letters, digits and hyphens.
        String token = UUID.randomUUID().toString();
        NavigationTarget target = new NavigationTarget(
                player.level().dimension().identifier().toString(), x, y, z,
                System.currentTimeMillis() + LINK_LIFETIME_MILLIS);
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
            // The token is removed before the expiry check, so each token works at most once, and
            // an expired one is discarded too.
            NavigationTarget target = playerLinks == null ? null : playerLinks.remove(token);
            // Drops the player's empty token map so LINKS does not keep an entry for them.
            if (playerLinks != null && playerLinks.isEmpty()) LINKS.remove(player.getUUID());
            // Expiry is checked against wall-clock time; a target made at t expires once the time
            // passes t + 120,000.
            if (target == null || target.expiresAtMillis < System.currentTimeMillis()) {
                throw new IllegalStateException("That region-navigation link has expired. Run the list command again.");
            }

            // The destination level is resolved before the return point is saved, so an unknown
            // dimension throws without overwriting an earlier return point.
            ServerLevel destination = findLevel(context, target.dimension);
            // Replaces any earlier return point, so only the position just before the latest link
            // teleport is kept.
            RETURNS.put(player.getUUID(), new ReturnPoint(player.level().dimension().identifier().toString(),
                    player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
            player.teleportTo(destination, target.x, target.y, target.z, Set.of(),
                    player.getYRot(), player.getXRot(), false);
            ReturnPoint origin = RETURNS.get(player.getUUID());
            String coordinates = String.format(Locale.ROOT, "%.1f %.1f %.1f", origin.x, origin.y, origin.z);
            player.sendSystemMessage(Component.literal("Return to " + coordinates + " (click)")
                    .withStyle(style -> style.withColor(ChatFormatting.YELLOW).withUnderlined(true)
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
            // Removed on use, so a second return without a new teleport reports that there is
            // nowhere to go.
            ReturnPoint origin = RETURNS.remove(player.getUUID());
            if (origin == null) {
                context.getSource().sendFailure(Component.literal("There is no region-navigation location to return to."));
                return 0;
            }
            ServerLevel destination = findLevel(context, origin.dimension);
            player.teleportTo(destination, origin.x, origin.y, origin.z, Set.of(), origin.yaw, origin.pitch, false);
            player.sendSystemMessage(
                    Component.literal("Returned to your previous location.").withStyle(ChatFormatting.GREEN));
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Discards both the player's return point and their tokens.
     */
    public static void remove(UUID player) {
        RETURNS.remove(player);
        LINKS.remove(player);
    }

    public static void clear() {
        RETURNS.clear();
        LINKS.clear();
    }

    /**
     * Matches each loaded level's dimension identifier string against the stored one and throws if
     * none matches.
     */
    private static ServerLevel findLevel(CommandContext<CommandSourceStack> context, String dimension) {
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimension)) return level;
        }
        throw new IllegalStateException("The requested dimension is no longer available.");
    }

    private record ReturnPoint(String dimension, double x, double y, double z, float yaw, float pitch) {
    }

    private record NavigationTarget(String dimension, double x, double y, double z, long expiresAtMillis) {
    }
}
