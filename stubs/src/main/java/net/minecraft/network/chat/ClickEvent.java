// Stand-in for the game's ClickEvent: what clicking a piece of chat text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    /** Opens the web page (after the player confirms). */
    record OpenUrl(URI uri) implements ClickEvent {
    }

    /** Runs the command (with its leading slash) as the player who clicked. */
    record RunCommand(String command) implements ClickEvent {
    }
}
