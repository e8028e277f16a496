// Stand-in for the game's chat Component: a styled piece of text with styled siblings after it.
// getString() gives the plain text; visitParts and clickEvents let a console print what a player saw.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(String.valueOf(text));
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** This component's own text, without its siblings. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** Each piece of text in reading order with its effective style (a sibling inherits unset fields). */
    default void visitParts(Style parent, BiConsumer<Style, String> output) {
        Style style = getStyle().applyTo(parent);
        if (!text().isEmpty()) {
            output.accept(style, text());
        }
        for (Component sibling : getSiblings()) {
            sibling.visitParts(style, output);
        }
    }

    default String getString() {
        StringBuilder text = new StringBuilder();
        visitParts(Style.EMPTY, (style, part) -> text.append(part));
        return text.toString();
    }

    /** The click actions of the text, in reading order, each once. */
    default List<ClickEvent> clickEvents() {
        List<ClickEvent> events = new ArrayList<>();
        visitParts(Style.EMPTY, (style, part) -> {
            if (style.getClickEvent() != null && !events.contains(style.getClickEvent())) {
                events.add(style.getClickEvent());
            }
        });
        return events;
    }
}
