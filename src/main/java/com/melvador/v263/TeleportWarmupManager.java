/*
 * Runs a five-second warmup before a player's teleport, keyed by player UUID with at most one
 * pending request per player. start records the player object, level, position and teleport
 * callback. tick, called with the server, walks every pending request. It drops requests whose
 * player is offline or whose level or player object changed, restarts the timer when the position
 * moved, and runs the callback once the timer reaches zero. onDamage restarts the timer from
 * outside, and the countdown overlay is resent only when the shown whole-second value changes.
 */
package com.melvador.v263;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TeleportWarmupManager {
    /**
     * One entry per player UUID; a new start for the same player replaces the old entry rather
     * than adding a second one.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    public void start(ServerPlayer player, String command, Consumer<ServerPlayer> teleport) {
        // Dead or removed players get an exception whose message the caller can show, and no entry
        // is created.
        if (!player.isAlive() || player.isRemoved()) {
            throw new IllegalStateException("You must be alive to start a teleport.");
        }
        // put returns the replaced request, if any, which only decides whether the "replaced"
        // prefix is shown; the old callback is dropped without running.
        Pending previous = pending.put(
                player.getUUID(), new Pending(player, command, teleport));
        // The clickable [Cancel] text runs the same command name with a "cancel" argument.
        player.sendSystemMessage(
                Component.literal(
                                (previous == null ? "" : "Previous teleport replaced. ")
                                        + "/" + command
                                        + " teleport in 5 seconds. Moving or getting hit restarts the timer. ")
                        .withStyle(ChatFormatting.YELLOW)
                        .append(Component.literal("[Cancel]")
                                .withStyle(style -> style.withColor(ChatFormatting.RED)
                                        .withUnderlined(true)
                                        .withClickEvent(new ClickEvent.RunCommand("/" + command + " cancel")))));
        // displayedSeconds starts at -1, so this sends the first overlay, which shows 5 because a
        // just-started timer rounds up to five seconds.
        showCountdown(player, pending.get(player.getUUID()), System.nanoTime());
    }

    public int cancel(ServerPlayer player, String command) {
        Pending request = pending.get(player.getUUID());
        // The command name must match as well, so cancelling under one command name leaves a
        // warmup started under another name running; the 0 or 1 returned is the command result.
        if (request == null || !request.command.equals(command)) {
            player.sendSystemMessage(
                    Component.literal("No /" + command + " teleport is warming up.")
                            .withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // remove also clears the countdown overlay.
        remove(player.getUUID());
        player.sendSystemMessage(
                Component.literal("/" + command + " teleport cancelled.")
                        .withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    public void onDamage(ServerPlayer player) {
        Pending request = pending.get(player.getUUID());
        // Identity check: a hit reported for a different ServerPlayer object with the same UUID is
        // ignored here, and observeMovement cancels such a request on the next tick.
        if (request == null || request.player != player) {
            return;
        }
        request.timer.restart(System.nanoTime());
        // Reset to -1 so showCountdown resends the overlay even when it already showed 5, e.g.
        // after a hit during the first second.
        request.displayedSeconds = -1;
        showCountdown(player, request, System.nanoTime());
    }

    public void observeMovement(ServerPlayer player) {
        Pending request = pending.get(player.getUUID());
        if (request == null) {
            return;
        }
        // Any of these means the request no longer fits the player it was made for: a new player
        // object for the UUID, a change of level, death or removal.
        if (request.player != player
                || request.level != player.level()
                || !player.isAlive()
                || player.isRemoved()) {
            remove(player.getUUID());
            player.sendSystemMessage(Component.literal("Teleport cancelled: your world or player state changed.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Any change in x, y or z restarts the full five seconds; the jump back to 5 then makes
        // the next countdown differ from the shown value, so the overlay updates.
        request.timer.observe(System.nanoTime(), player.getX(), player.getY(), player.getZ());
    }

    public void tick(MinecraftServer server) {
        // Iterates a copy because remove and observeMovement delete entries from pending during
        // the loop, which would otherwise break iteration over the live key set.
        for (UUID id : List.copyOf(pending.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Players no longer in the player list lose their request.
            if (player == null) {
                remove(id);
                continue;
            }
            observeMovement(player);
            // Read again because observeMovement may have just removed the entry.
            Pending request = pending.get(id);
            if (request == null) {
                continue;
            }
            long now = System.nanoTime();
            // Nonzero means still warming up; showCountdown sends nothing unless the rounded
            // second changed since the last send.
            if (request.timer.secondsRemaining(now) != 0) {
                showCountdown(player, request, now);
                continue;
            }
            // Removed before the callback so a request runs at most once, even if the callback
            // throws or moves the player.
            remove(id);
            try {
                request.teleport.accept(player);
            } catch (Exception exception) {
                MelvaDor.LOGGER.warn(
                        "Pending /{} teleport failed for {}", request.command, id, exception);
                player.sendSystemMessage(Component.literal(
                                exception.getMessage() == null ? "Teleport failed." : exception.getMessage())
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    public void remove(UUID id) {
        Pending removed = pending.remove(id);
        if (removed != null) {
            // Sends an empty overlay to the player object stored in the request, wiping the
            // countdown text.
            removed.player.sendOverlayMessage(Component.empty());
        }
    }

    public void clear() {
        // Drops every request without sending messages or clearing overlays.
        pending.clear();
    }

    private static void showCountdown(ServerPlayer player, Pending request, long now) {
        int seconds = request.timer.secondsRemaining(now);
        // Skips resending the same number, so at most one overlay goes out per whole second: at
        // 4.3 s left it shows 5, and at 3.9 s it changes to 4.
        if (request.displayedSeconds == seconds) {
            return;
        }
        request.displayedSeconds = seconds;
        player.sendOverlayMessage(Component.literal("/" + request.command + " in " + seconds
                        + "s — stay still and avoid damage")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * One warmup: the exact player object and level it began in, the command name, the callback to
     * run, and a timer seeded with the starting time and position.
     */
    private static final class Pending {
        final ServerPlayer player;
        final ServerLevel level;
        final String command;
        final Consumer<ServerPlayer> teleport;
        final TeleportWarmupTimer timer;
        /**
         * -1 means nothing shown yet; secondsRemaining never returns a negative value, so the
         * first comparison always differs.
         */
        int displayedSeconds = -1;

        Pending(ServerPlayer player, String command, Consumer<ServerPlayer> teleport) {
            this.player = player;
            this.level = player.level();
            this.command = command;
            this.teleport = teleport;
            this.timer = new TeleportWarmupTimer(
                    System.nanoTime(), player.getX(), player.getY(), player.getZ());
        }
    }
}
