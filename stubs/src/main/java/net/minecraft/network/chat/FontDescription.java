// Stand-in for the game's FontDescription: which font a piece of text is drawn in, named by the
// font's resource id (minecraft:default unless a style sets another).
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.fromNamespaceAndPath("minecraft", "default"));

    record Resource(Identifier id) implements FontDescription {
    }
}
