// Stand-in for the game's FormattedText: text made of styled pieces that can be walked in order.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /**
     * Gives each piece with its style over {@code style}; stops at the first piece the consumer
     * answers with a value, and returns that value.
     */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((style, part) -> {
            text.append(part);
            return Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
