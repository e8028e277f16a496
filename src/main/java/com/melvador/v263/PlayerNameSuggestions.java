/*
 * Builds Brigadier suggestions for player-name arguments from three sources: the source's online
 * player names, a per-viewer name set stored through updateNetworkNames, and any extra names the
 * caller passes. All three go into one case-insensitive sorted set, so duplicates differing only
 * in case appear once. The static map is shared across calls and keeps a viewer's names until they
 * are replaced, removed or cleared.
 */
package com.melvador.v263;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

/** Merges local, networked, and manually supplied names into Brigadier suggestions. */
public final class PlayerNameSuggestions {
    /**
     * Viewer UUID to that viewer's filtered, immutable name set; each update replaces the whole
     * set rather than adding to it.
     */
    private static final ConcurrentHashMap<UUID, Set<String>> NETWORK_NAMES_BY_VIEWER =
            new ConcurrentHashMap<>();

    private PlayerNameSuggestions() {
    }

    public static CompletableFuture<Suggestions> suggest(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {
        return suggest(context, builder, Set.of());
    }

    public static CompletableFuture<Suggestions> suggest(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder,
            Collection<String> additionalNames) {
        // With CASE_INSENSITIVE_ORDER, "Steve" and "steve" count as equal, and the spelling added
        // first is kept.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(context.getSource().getOnlinePlayerNames());
        ServerPlayer viewer = context.getSource().getPlayer();

        // A source that is not a player, such as the console, gets no stored names, only online
        // and additional ones.
        if (viewer != null) {
            names.addAll(NETWORK_NAMES_BY_VIEWER.getOrDefault(viewer.getUUID(), Set.of()));
        }

        names.addAll(additionalNames);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    public static void updateNetworkNames(ServerPlayer viewer, Collection<String> names) {
        TreeSet<String> clean = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        for (String name : names) {
            // Keeps only names of 1 to 16 letters, digits or underscores: "Alex_2" passes, while
            // "a b" and "" are dropped.
            if (name != null && name.matches("[A-Za-z0-9_]{1,16}")) {
                clean.add(name);
            }
        }

        // The stored set is an immutable copy, so later changes to the caller's collection do not
        // reach it.
        NETWORK_NAMES_BY_VIEWER.put(viewer.getUUID(), Set.copyOf(clean));
    }

    public static void remove(UUID viewer) {
        NETWORK_NAMES_BY_VIEWER.remove(viewer);
    }

    public static void clear() {
        NETWORK_NAMES_BY_VIEWER.clear();
    }
}
