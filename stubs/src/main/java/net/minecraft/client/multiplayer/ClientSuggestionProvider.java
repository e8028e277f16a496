// Stand-in for the game's ClientSuggestionProvider: the command source the client parses typed
// commands with, for completions; it knows the players online on the server.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.SharedSuggestionProvider;

public class ClientSuggestionProvider implements SharedSuggestionProvider {
    private final ClientPacketListener connection;

    public ClientSuggestionProvider(ClientPacketListener connection) {
        this.connection = connection;
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return List.copyOf(connection.onlinePlayers);
    }
}
