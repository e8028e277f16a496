// Stand-in for the game's NameAndId: a player's name and UUID as the server's name cache holds them.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
