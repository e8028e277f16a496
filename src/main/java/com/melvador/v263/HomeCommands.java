/*
 * Registers the /home command tree and handles each branch: managing and travelling to your own
 * home, operator-only versions that act on another player's home by name, and a request flow where
 * one player asks another to jump to their home. Handlers read and write homes and pending
 * requests through MelvaDor.HOMES. Each teleport waits on MelvaDor.TELEPORT_WARMUPS under the key
 * "home", with a callback that rechecks its conditions when the warmup ends, because state can
 * change in the meantime. Every handler turns any exception into a command failure carrying its
 * message and returns 0, or returns 1 on success.
 */
package com.melvador.v263;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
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

public final class HomeCommands {
    private HomeCommands() {
    }

    /**
     * Bare /home goes to the caller's own home, and /home <player> goes to another player's home.
     * Every branch that takes a name needs gamemaster permission and suggests names. bring instead
     * takes an entity selector that must resolve to one online player. cancel passes the caller
     * and the "home" key to the warmup tracker.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("home")
                .executes(HomeCommands::goHome)
                .then(Commands.literal("cancel")
                        .executes(c -> MelvaDor.TELEPORT_WARMUPS.cancel(c.getSource().getPlayerOrException(), "home")))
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
     * Records a request for the target to jump to the requester's home and tells the target how to
     * accept. Self-requests and requesters without a home get a failure and return 0.
     */
    private static int requestBring(CommandContext<CommandSourceStack> context) {
        try {
            var requester = context.getSource().getPlayerOrException();
            var target = EntityArgument.getPlayer(context, "player");
            if (requester.getUUID().equals(target.getUUID())) {
                context.getSource().sendFailure(Component.literal("You cannot send a home-jump request to yourself."));
                return 0;
            }
            // The home is looked up again when the target accepts, so this check only rejects the
            // request early.
            if (MelvaDor.HOMES.get(requester) == null) {
                context.getSource().sendFailure(Component.literal("You do not have a home set. Use /home set first."));
                return 0;
            }

            String requesterName = requester.getGameProfile().name();
            // Requests are keyed by target, so a newer request to the same player replaces any
            // earlier one.
            MelvaDor.HOMES.requestBring(requester.getUUID(), requesterName, target.getUUID());
            target.sendSystemMessage(Component.literal(requesterName).withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(" is requesting for you to jump to their set home. Type ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("/home jump").withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" to accept.").withStyle(ChatFormatting.YELLOW)));
            // The false flag keeps this feedback from being broadcast to other operators.
            context.getSource().sendSuccess(() -> Component.literal(
                    "Requested " + target.getName().getString() + " to jump to your home. They can type /home jump to accept."), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(message(exception)));
            return 0;
        }
    }

    /**
     * Accepts the request addressed to the caller and starts a warmup toward the requester's home.
     * The request is cleared only after a successful jump, or right away when the requester's home
     * is gone.
     */
    private static int acceptBring(CommandContext<CommandSourceStack> context) {
        try {
            var target = context.getSource().getPlayerOrException();
            HomeManager.BringRequest request = MelvaDor.HOMES.getBringRequest(target.getUUID());
            if (request == null) {
                context.getSource().sendFailure(Component.literal("You do not have a pending home-jump request."));
                return 0;
            }

            // The home is looked up under the requester's id, because the destination is the
            // requester's home and not the accepting player's.
            HomeManager.HomePoint home = MelvaDor.HOMES.get(request.requesterId());
            if (home == null) {
                // Without a home the request can never succeed, so it is dropped instead of left
                // pending.
                MelvaDor.HOMES.clearBringRequest(target.getUUID());
                context.getSource().sendFailure(Component.literal(
                        request.requesterName() + " no longer has a home set, so the request was cancelled."));
                return 0;
            }

            MelvaDor.TELEPORT_WARMUPS.start(target, "home", ready -> {
                // The request captured when the warmup began must still be the current one; a
                // cleared request or one from someone else fails here. Records compare by value,
                // so a fresh request from the same requester under the same name still matches.
                if (!request.equals(MelvaDor.HOMES.getBringRequest(ready.getUUID()))) {
                    throw new IllegalStateException("That home-jump request is no longer active.");
                }
                if (!MelvaDor.HOMES.teleportHome(ready, request.requesterId())) {
                    throw new IllegalStateException("That home is no longer available.");
                }
                MelvaDor.HOMES.clearBringRequest(ready.getUUID());
                ready.sendSystemMessage(Component.literal("Jumped to " + request.requesterName() + "'s home.")
                        .withStyle(ChatFormatting.GREEN));
                // Yields null when the requester is not online, in which case no notice is sent.
                var requester = ready.level().getServer().getPlayerList().getPlayer(request.requesterId());
                if (requester != null) {
                    requester.sendSystemMessage(Component.literal(ready.getGameProfile().name() + " has accepted your request.")
                            .withStyle(ChatFormatting.GREEN));
                }
            });
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(message(exception)));
            return 0;
        }
    }

    /**
     * Stores the caller's position, dimension and facing as their home, replacing any earlier one;
     * HomeManager.set writes it to disk at once.
     */
    private static int setHome(CommandContext<CommandSourceStack> context) {
        try {
            var player = context.getSource().getPlayerOrException();
            HomeManager.HomePoint home = MelvaDor.HOMES.set(player);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Home set in " + home.dimension() + " at " + describe(home) + ". Setting it again will replace this home."), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(message(exception)));
            return 0;
        }
    }

    /**
     * Checks for a home first so the player fails fast. The callback then teleports and fails if
     * the home was deleted during the warmup.
     */
    private static int goHome(CommandContext<CommandSourceStack> context) {
        try {
            var player = context.getSource().getPlayerOrException();
            HomeManager.HomePoint home = MelvaDor.HOMES.get(player);
            if (home == null) {
                context.getSource().sendFailure(Component.literal("You do not have a home set. Use /home set first."));
                return 0;
            }
            MelvaDor.TELEPORT_WARMUPS.start(player, "home", ready -> {
                if (!MelvaDor.HOMES.teleportHome(ready)) {
                    throw new IllegalStateException("Your home is no longer set. Use /home set first.");
                }
                ready.sendSystemMessage(Component.literal("Teleported to your home.").withStyle(ChatFormatting.GREEN));
            });
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(message(exception)));
            return 0;
        }
    }

    /**
     * Lets an operator travel to another player's home after a warmup. The owner is resolved from
     * the name when the command runs, not when the warmup ends.
     */
    private static int goToPlayerHome(CommandContext<CommandSourceStack> context) {
        try {
            var visitor = context.getSource().getPlayerOrException();
            // Throws IllegalArgumentException with a not-found message when no player matches; the
            // catch below reports it.
            HomeManager.PlayerIdentity owner = resolvePlayer(context);
            HomeManager.HomePoint home = MelvaDor.HOMES.get(owner.id());
            if (home == null) {
                context.getSource().sendFailure(Component.literal(owner.name() + " does not have a home set."));
                return 0;
            }
            MelvaDor.TELEPORT_WARMUPS.start(visitor, "home", ready -> {
                // Permission is checked again against a fresh command source when the warmup ends,
                // so an operator who lost the level during the warmup is refused.
                if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(ready.createCommandSourceStack())) {
                    throw new IllegalStateException("You no longer have permission to visit another player's home.");
                }
                if (!MelvaDor.HOMES.teleportHome(ready, owner.id())) {
                    throw new IllegalStateException(owner.name() + " no longer has a home set.");
                }
                ready.sendSystemMessage(Component.literal("Teleported to " + owner.name() + "'s home.")
                        .withStyle(ChatFormatting.GREEN));
            });
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(message(exception)));
            return 0;
        }
    }

    /**
     * Sets another player's home at the operator's current location, stored under the owner's id
     * and name. The true flag broadcasts the feedback to other operators.
     */
    private static int setPlayerHome(CommandContext<CommandSourceStack> context) {
        try {
            // The position comes from the operator, so a source that is not a player fails here.
            var operator = context.getSource().getPlayerOrException();
            HomeManager.PlayerIdentity owner = resolvePlayer(context);
            HomeManager.HomePoint home = MelvaDor.HOMES.set(owner.id(), owner.name(), operator);
            context.getSource().sendSuccess(() -> Component.literal(
                    "Set " + owner.name() + "'s home in " + home.dimension() + " at " + describe(home) + "."), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(message(exception)));
            return 0;
        }
    }

    private static int deletePlayerHome(CommandContext<CommandSourceStack> context) {
        try {
            // Called only to reject sources that are not players; the returned player is not
            // needed.
            context.getSource().getPlayerOrException();
            HomeManager.PlayerIdentity owner = resolvePlayer(context);
            if (!MelvaDor.HOMES.delete(owner.id())) {
                context.getSource().sendFailure(Component.literal(owner.name() + " does not have a home set."));
                return 0;
            }
            context.getSource().sendSuccess(() -> Component.literal("Deleted " + owner.name() + "'s home."), true);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(message(exception)));
            return 0;
        }
    }

    private static int deleteHome(CommandContext<CommandSourceStack> context) {
        try {
            var player = context.getSource().getPlayerOrException();
            if (!MelvaDor.HOMES.delete(player)) {
                context.getSource().sendFailure(Component.literal("You do not have a home set."));
                return 0;
            }
            context.getSource().sendSuccess(() -> Component.literal("Your home was deleted."), false);
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal(message(exception)));
            return 0;
        }
    }

    /**
     * Turns a typed name into an id and a current name. It tries an online player first, then the
     * server's name-to-id cache, then names saved with homes. Each hit refreshes the saved name
     * index so that later offline lookups follow renames. It throws IllegalArgumentException when
     * all three miss.
     */
    private static HomeManager.PlayerIdentity resolvePlayer(CommandContext<CommandSourceStack> context) {
        String username = StringArgumentType.getString(context, "player");
        ServerPlayer online = context.getSource().getServer().getPlayerList().getPlayerByName(username);
        if (online != null) {
            MelvaDor.HOMES.refreshPlayerName(online.getUUID(), online.getGameProfile().name());
            return new HomeManager.PlayerIdentity(online.getUUID(), online.getGameProfile().name());
        }

        Optional<NameAndId> cached = context.getSource().getServer().services().nameToIdCache().get(username);
        if (cached.isPresent()) {
            NameAndId profile = cached.get();
            MelvaDor.HOMES.refreshPlayerName(profile.id(), profile.name());
            return new HomeManager.PlayerIdentity(profile.id(), profile.name());
        }

        // The saved index is searched case-insensitively and holds former names as well as current
        // ones.
        HomeManager.PlayerIdentity stored = MelvaDor.HOMES.findPlayer(username);
        if (stored != null) {
            // A saved match may be an old name. Looking up the id in the cache gives the name now
            // tied to that id, so a search for a former name returns the present one. Without a
            // cache entry, the saved identity is used as it stands.
            Optional<NameAndId> current = context.getSource().getServer().services().nameToIdCache().get(stored.id());
            if (current.isPresent()) {
                NameAndId profile = current.get();
                MelvaDor.HOMES.refreshPlayerName(profile.id(), profile.name());
                return new HomeManager.PlayerIdentity(profile.id(), profile.name());
            }
            return stored;
        }

        throw new IllegalArgumentException("No online, cached, or saved player named '" + username + "' was found.");
    }

    /**
     * Hands the names saved in the home data, sorted ignoring case, to PlayerNameSuggestions for
     * the player argument.
     */
    private static CompletableFuture<Suggestions> suggestPlayers(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return PlayerNameSuggestions.suggest(context, builder, MelvaDor.HOMES.savedPlayerNames());
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale; for example,
     * 12.5 prints as x=12.500.
     */
    private static String describe(HomeManager.HomePoint home) {
        return String.format(Locale.ROOT, "x=%.3f, y=%.3f, z=%.3f", home.x(), home.y(), home.z());
    }

    /**
     * Exceptions without a message get a fixed text saying only players can run the command.
     */
    private static String message(Exception exception) {
        return exception.getMessage() == null ? "That command can only be run by a player." : exception.getMessage();
    }
}
