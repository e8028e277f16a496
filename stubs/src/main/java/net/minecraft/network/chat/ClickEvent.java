// Stand-in for the game's ClickEvent: what clicking a piece of chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Runs the command (with its leading slash) as the player who clicked. */
    record RunCommand(String command) implements ClickEvent {
    }
}
