// Stand-in for the game's ChatType: how a chat line is decorated; Bound holds the sender's name.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    public record Bound(Component name) {
    }
}
