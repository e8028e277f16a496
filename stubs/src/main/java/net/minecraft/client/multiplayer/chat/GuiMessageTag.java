// Stand-in for the game's GuiMessageTag: a mark beside a chat message (its colour and what the log
// calls it), e.g. for system messages.
package net.minecraft.client.multiplayer.chat;

public record GuiMessageTag(int indicatorColor, String logTag) {
    public static GuiMessageTag system() {
        return new GuiMessageTag(0xFF999999, "System");
    }
}
