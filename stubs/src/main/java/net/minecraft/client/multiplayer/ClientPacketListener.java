// Stand-in for the game's ClientPacketListener: the client end of a connection in play: the commands
// the server sent (parsed for completions), the players online, sending chat and commands.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    /** Names of the players online on the server. */
    public final Set<String> onlinePlayers = ConcurrentHashMap.newKeySet();
    private final ClientSuggestionProvider suggestionsProvider = new ClientSuggestionProvider(this);
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection, ServerData serverData) {
        super(minecraft, connection, serverData);
    }

    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    /** The command tree the server sent, for completions. */
    public void setCommands(CommandDispatcher<ClientSuggestionProvider> commands) {
        this.commands = commands;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }

    public void sendChat(String message) {
        send(new ServerboundChatPacket(message));
    }

    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
        super.onDisconnect(details);
    }
}
