// Stand-in for the command library's StringRange: the part of a typed line a completion replaces.
package com.mojang.brigadier.context;

/**
 * The library's class names these getStart() and getEnd().
 */
public record StringRange(int start, int end) {
}
