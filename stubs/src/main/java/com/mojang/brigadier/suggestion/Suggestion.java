// Stand-in for the command library's Suggestion: one completion text and the part of the line it replaces.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/**
 * The library's class has getRange(), getText() and a tooltip.
 */
public record Suggestion(StringRange range, String text) {
}
