// Stand-in for the game's CommandSourceStack: who runs a command (a player, or the console when the
// player is null), in which level, at which position and with which permission level; replies go to
// whoever typed it (that player, or the console), also when it runs as another entity.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("Console");

    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    /** Who receives the replies: the player who typed the command, or null for the console. */
    private final ServerPlayer output;
    private final int permissionLevel;
    /** Where the command runs: the player's position, or the origin for the console. */
    private final Vec3 position;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player, int permissionLevel) {
        this(server, level, player, player, permissionLevel,
                player == null ? new Vec3(0.0D, 0.0D, 0.0D) : player.position());
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player, ServerPlayer output,
            int permissionLevel, Vec3 position) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.position = position;
    }

    /**
     * The same source run as the entity (a player becomes the source's player), keeping its permission
     * and who receives the replies.
     */
    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(server, level, entity instanceof ServerPlayer runner ? runner : null, output,
                permissionLevel, position);
    }

    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(server, newLevel, player, output, permissionLevel, position);
    }

    public CommandSourceStack withPosition(Vec3 newPosition) {
        return new CommandSourceStack(server, level, player, output, permissionLevel, newPosition);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(online -> online.getGameProfile().name()).toList();
    }

    /**
     * Replies to the source; with broadcastToOps the other online operators also see it, as
     * {@code [name: message]} in grey italics.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        reply(text);
        if (!broadcastToOps) {
            return;
        }
        String name = player == null ? "Server" : player.getGameProfile().name();
        // Unlike the game, no gamerule is read (sendCommandFeedback, logAdminCommands) and the
        // server console gets no copy. Permission level 2, rather than the op list, picks who sees
        // it.
        for (ServerPlayer operator : server.getPlayerList().getPlayers()) {
            if (operator != output && operator.permissionLevel >= Commands.LEVEL_GAMEMASTERS) {
                operator.sendSystemMessage(Component.literal("[" + name + ": ").append(text)
                        .append(Component.literal("]")).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
    }

    public void sendFailure(Component message) {
        reply(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void reply(Component message) {
        if (output != null) {
            output.sendSystemMessage(message);
        } else {
            LOGGER.info(message.getString());
        }
    }
}
