// Stand-in for the game's chat Component: a styled piece of text with styled siblings after it.
// getString() gives the plain text; visitParts and clickEvents let a console print what a player saw.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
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

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        if (!text().isEmpty()) {
            Optional<T> result = consumer.accept(style, text());
            if (result.isPresent()) {
                return result;
            }
        }
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /** A changeable copy with the same text, style and (shared) siblings. */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text()).setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    /** The text as it is laid out, left to right. */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.of(this);
    }

    @Override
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
