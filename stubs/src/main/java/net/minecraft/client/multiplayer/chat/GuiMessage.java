// Stand-in for the game's GuiMessage: one chat message as received (with the GUI tick it arrived at);
// Line is one wrapped line of it as shown.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

public record GuiMessage(int addedTime, Component content, MessageSignature signature, GuiMessageSource source,
        GuiMessageTag tag) {
    /** endOfEntry marks the last line of its message. */
    public record Line(int addedTime, FormattedCharSequence content, GuiMessageTag tag, boolean endOfEntry) {
    }
}
