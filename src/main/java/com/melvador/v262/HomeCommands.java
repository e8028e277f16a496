/*
 * Registers the /home command tree with Brigadier and routes each branch to the shared
 * MelvaDor.HOMES store and to MelvaDor.TELEPORT_WARMUPS. Commands that move a player check for a
 * home up front, then hand the warmup a callback that re-checks the home, permission or request
 * when it runs and throws IllegalStateException with a player-facing message if that check fails.
 * Branches that name another player go through resolvePlayer, which maps typed text to a UUID.
 * Every handler returns 1 on success and 0 on failure, catching exceptions and sending their
 * message back as failure feedback.
 */
package com.melvador.v262;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * /home commands.
 *
 * - `/home` and `/home set` affect only the executing player, so they do not
 *   require a permission level.
 * - `/home <player>` teleports a player to a saved home.
 * - `/home set <player>` sets a saved player's home to the operator's location.
 * - `/home delete` removes only the executing player's home.
 * - `/home delete <player>` removes a saved player's home.
 */
public final class HomeCommands {
    private HomeCommands() {
    }

    /**
     * The three "player" word arguments are gated by requires to gamemaster level, so other
     * players only see the self-service forms. Brigadier prefers a matching literal child over an
     * argument, so "/home set" always reaches the set branch rather than a player named "set". The
     * bring branch uses EntityArgument.player with no permission check, so its target must be
     * online and any player may use it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("home")
                .executes(HomeCommands::goHome)
                .then(Commands.literal("cancel")
                        .executes(ctx -> MelvaDor.TELEPORT_WARMUPS.cancel(
                                ctx.getSource().getPlayerOrException(), "home")))
                .then(Commands.literal("set")
                        .executes(HomeCommands::setHome)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .suggests(HomeCommands::suggestPlayers)
                                .executes(HomeCommands::setPlayerHome)))
                .then(Commands.literal("delete")
                        .executes(HomeCommands::deleteHome)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .suggests(HomeCommands::suggestPlayers)
                                .executes(HomeCommands::deletePlayerHome)))
                .then(Commands.literal("bring")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(HomeCommands::requestBring)))
                .then(Commands.literal("jump")
                        .executes(HomeCommands::acceptBring))
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .suggests(HomeCommands::suggestPlayers)
                        .executes(HomeCommands::goToPlayerHome)));
    }

    /**
     * Stores a request keyed by the target's UUID and messages the target with the /home jump
     * hint; nothing moves until the target runs acceptBring.
     */
    private static int requestBring(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer requester = ctx.getSource().getPlayerOrException();
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            // UUIDs are compared rather than names, so a self-request is refused even if display
            // names differ.
            if (requester.getUUID().equals(target.getUUID())) {
                ctx.getSource().sendFailure(Component.literal("You cannot send a home-jump request to yourself."));
                return 0;
            }
            // Checked here for immediate feedback only; acceptBring checks again because the home
            // can be deleted before the target accepts.
            if (MelvaDor.HOMES.get(requester) == null) {
                ctx.getSource().sendFailure(Component.literal("You do not have a home set. Use /home set first."));
                return 0;
            }

            String requesterName = requester.getGameProfile().name();
            // A newer request to the same target replaces the older one, because HomeManager holds
            // at most one request per target.
            MelvaDor.HOMES.requestBring(requester.getUUID(), requesterName, target.getUUID());
            target.sendSystemMessage(Component.literal(requesterName).withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(" is requesting for you to jump to their set home. Type ")
                            .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("/home jump").withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" to accept.").withStyle(ChatFormatting.YELLOW)));
            // The false flag keeps this feedback from being broadcast to operators; the admin
            // branches below pass true instead.
            ctx.getSource().sendSuccess(() -> Component.literal("Requested "
                    + target.getName().getString() + " to jump to your home. They can type /home jump to accept."), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(message(e)));
            return 0;
        }
    }

    /**
     * Accepts the single pending request addressed to the executing player and starts a "home"
     * warmup that teleports them to the requester's home. If the requester's home is already gone,
     * the request is cleared at once so it cannot be retried.
     */
    private static int acceptBring(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer target = ctx.getSource().getPlayerOrException();
            HomeManager.BringRequest request = MelvaDor.HOMES.getBringRequest(target.getUUID());
            if (request == null) {
                ctx.getSource().sendFailure(Component.literal("You do not have a pending home-jump request."));
                return 0;
            }
            HomeManager.HomePoint home = MelvaDor.HOMES.get(request.requesterId());
            if (home == null) {
                MelvaDor.HOMES.clearBringRequest(target.getUUID());
                ctx.getSource().sendFailure(Component.literal(request.requesterName()
                        + " no longer has a home set, so the request was cancelled."));
                return 0;
            }
            MelvaDor.TELEPORT_WARMUPS.start(target, "home", player -> {
                // BringRequest is a record, so this compares requester id and name. The check
                // fails if the request was cleared during the warmup, for example by onDisconnect,
                // or if a different requester replaced it.
                if (!request.equals(MelvaDor.HOMES.getBringRequest(player.getUUID()))) {
                    throw new IllegalStateException("That home-jump request is no longer active.");
                }
                // Returns false when the requester deleted their home during the warmup; the
                // request then stays pending because the clear below is skipped.
                if (!MelvaDor.HOMES.teleportHome(player, request.requesterId())) {
                    throw new IllegalStateException("That home is no longer available.");
                }
                MelvaDor.HOMES.clearBringRequest(player.getUUID());
                player.sendSystemMessage(Component.literal("Jumped to " + request.requesterName() + "'s home.")
                        .withStyle(ChatFormatting.GREEN));
                var server = player.level().getServer();
                // The requester may have gone offline; getPlayer returns null then and no notice
                // is sent.
                ServerPlayer requester = server.getPlayerList().getPlayer(request.requesterId());
                if (requester != null) {
                    requester.sendSystemMessage(Component.literal(player.getGameProfile().name() + " has accepted your request.")
                            .withStyle(ChatFormatting.GREEN));
                }
            });
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(message(e)));
            return 0;
        }
    }

    /**
     * Saves the executor's current position and facing, replacing any earlier home. The reply
     * echoes the dimension id and the coordinates formatted by describe.
     */
    private static int setHome(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            HomeManager.HomePoint home = MelvaDor.HOMES.set(player);
            ctx.getSource().sendSuccess(() -> Component.literal(
                            "Home set in " + home.dimension() + " at " + describe(home)
                                    + ". Setting it again will replace this home."), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(message(e)));
            return 0;
        }
    }

    /**
     * Checks for a home before the warmup so a missing home fails at once. The callback teleports
     * via teleportHome(ready), which looks the home up again when the warmup completes.
     */
    private static int goHome(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            HomeManager.HomePoint home = MelvaDor.HOMES.get(player);
            if (home == null) {
                ctx.getSource().sendFailure(Component.literal("You do not have a home set. Use /home set first."));
                return 0;
            }
            MelvaDor.TELEPORT_WARMUPS.start(player, "home", ready -> {
                if (!MelvaDor.HOMES.teleportHome(ready)) {
                    throw new IllegalStateException("Your home is no longer set. Use /home set first.");
                }
                ready.sendSystemMessage(Component.literal("Teleported to your home.").withStyle(ChatFormatting.GREEN));
            });
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(message(e)));
            return 0;
        }
    }

    /**
     * Gamemaster-only visit to another player's home. The target is resolved through
     * resolvePlayer, whose IllegalArgumentException reaches the catch below and is shown to the
     * executor.
     */
    private static int goToPlayerHome(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer visitor = ctx.getSource().getPlayerOrException();
            HomeManager.PlayerIdentity target = resolvePlayer(ctx);
            HomeManager.HomePoint home = MelvaDor.HOMES.get(target.id());
            if (home == null) {
                ctx.getSource().sendFailure(Component.literal(target.name() + " does not have a home set."));
                return 0;
            }
            MelvaDor.TELEPORT_WARMUPS.start(visitor, "home", ready -> {
                // A fresh command source reflects the player's permission level when the warmup
                // ends, so losing operator status during the warmup blocks the teleport.
                if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(ready.createCommandSourceStack())) {
                    throw new IllegalStateException("You no longer have permission to visit another player's home.");
                }
                if (!MelvaDor.HOMES.teleportHome(ready, target.id())) {
                    throw new IllegalStateException(target.name() + " no longer has a home set.");
                }
                ready.sendSystemMessage(Component.literal("Teleported to " + target.name() + "'s home.")
                        .withStyle(ChatFormatting.GREEN));
            });
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(message(e)));
            return 0;
        }
    }

    /**
     * The home is stored under the target's UUID and name but placed at the operator's position.
     * Because resolvePlayer also accepts cached or saved names, this works for offline players.
     */
    private static int setPlayerHome(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer operator = ctx.getSource().getPlayerOrException();
            HomeManager.PlayerIdentity target = resolvePlayer(ctx);
            HomeManager.HomePoint home = MelvaDor.HOMES.set(target.id(), target.name(), operator);
            ctx.getSource().sendSuccess(() -> Component.literal(
                            "Set " + target.name() + "'s home in " + home.dimension() + " at "
                                    + describe(home) + "."), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(message(e)));
            return 0;
        }
    }

    private static int deletePlayerHome(CommandContext<CommandSourceStack> ctx) {
        try {
            // The result is discarded; the call only makes a non-player source fail here before
            // anything is deleted.
            ctx.getSource().getPlayerOrException();
            HomeManager.PlayerIdentity target = resolvePlayer(ctx);
            if (!MelvaDor.HOMES.delete(target.id())) {
                ctx.getSource().sendFailure(Component.literal(target.name() + " does not have a home set."));
                return 0;
            }
            ctx.getSource().sendSuccess(() -> Component.literal("Deleted " + target.name() + "'s home."), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(message(e)));
            return 0;
        }
    }

    private static int deleteHome(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            if (!MelvaDor.HOMES.delete(player)) {
                ctx.getSource().sendFailure(Component.literal("You do not have a home set."));
                return 0;
            }
            ctx.getSource().sendSuccess(() -> Component.literal("Your home was deleted."), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(message(e)));
            return 0;
        }
    }

    /**
     * Resolves the typed name in three tiers: an online player, then the server's name-to-id
     * cache, then the name index saved with homes. Each hit also refreshes the stored current
     * name. For example, if "Alex" renamed to "Sam" while offline and "alex" is not in the cache,
     * findPlayer still finds the UUID through the old name. The cache lookup by that UUID then
     * yields "Sam", which is recorded.
     */
    private static HomeManager.PlayerIdentity resolvePlayer(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer online = ctx.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (online != null) {
            MelvaDor.HOMES.refreshPlayerName(online.getUUID(), online.getGameProfile().name());
            return new HomeManager.PlayerIdentity(online.getUUID(), online.getGameProfile().name());
        }
        // Fall back to the server's name cache, then to names saved with homes.
        Optional<NameAndId> cached = ctx.getSource().getServer().services().nameToIdCache().get(name);
        if (cached.isPresent()) {
            NameAndId profile = cached.get();
            MelvaDor.HOMES.refreshPlayerName(profile.id(), profile.name());
            return new HomeManager.PlayerIdentity(profile.id(), profile.name());
        }
        HomeManager.PlayerIdentity saved = MelvaDor.HOMES.findPlayer(name);
        if (saved != null) {
            // The saved entry may carry an outdated name, so the cache is asked by UUID for the
            // current one.
            Optional<NameAndId> current = ctx.getSource().getServer().services().nameToIdCache().get(saved.id());
            if (current.isPresent()) {
                NameAndId profile = current.get();
                MelvaDor.HOMES.refreshPlayerName(profile.id(), profile.name());
                return new HomeManager.PlayerIdentity(profile.id(), profile.name());
            }
            // With no cache entry, the saved UUID is returned with the stored current name, or
            // with the typed text if none was stored.
            return saved;
        }
        throw new IllegalArgumentException("No online, cached, or saved player named '" + name + "' was found.");
    }

    private static CompletableFuture<Suggestions> suggestPlayers(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder) {
        // Passes the case-insensitively sorted current names from the home store, so offline
        // players with saved data can be suggested too.
        return PlayerNameSuggestions.suggest(ctx, builder, MelvaDor.HOMES.savedPlayerNames());
    }

    private static String describe(HomeManager.HomePoint home) {
        // Locale.ROOT keeps "." as the decimal separator on any server locale; for example, 12.5
        // becomes "x=12.500".
        return String.format(Locale.ROOT, "x=%.3f, y=%.3f, z=%.3f", home.x(), home.y(), home.z());
    }

    private static String message(Exception e) {
        // Exceptions without a message get the player-only text; any other message is shown
        // unchanged.
        return e.getMessage() == null ? "That command can only be run by a player." : e.getMessage();
    }
}
