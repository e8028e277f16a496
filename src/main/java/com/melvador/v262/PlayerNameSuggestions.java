/*
 * Builds tab-completion suggestions for player names by merging the source's online players, a
 * per-viewer set of names pushed in through updateNetworkNames, and any names the caller adds. The
 * per-viewer sets live in a static concurrent map keyed by viewer UUID; each update replaces that
 * viewer's whole set, and remove or clear drop entries.
 */
package com.melvador.v262;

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

public final class PlayerNameSuggestions {
    private static final ConcurrentHashMap<UUID, Set<String>> NETWORK_NAMES_BY_VIEWER = new ConcurrentHashMap<>();

    private PlayerNameSuggestions() {
    }

    public static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {
        return suggest(context, builder, Set.of());
    }

    public static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder, Collection<String> additionalNames) {
        // The case-insensitive TreeSet merges names that differ only in case and keeps the
        // spelling added first, so "Alex" online plus "alex" from the network set gives just
        // "Alex", and the result comes out sorted.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(context.getSource().getOnlinePlayerNames());
        ServerPlayer viewer = context.getSource().getPlayer();
        // Sources without a player, such as the console, get only online and extra names.
        if (viewer != null) {
            names.addAll(NETWORK_NAMES_BY_VIEWER.getOrDefault(viewer.getUUID(), Set.of()));
        }
        names.addAll(additionalNames);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    public static void updateNetworkNames(ServerPlayer viewer, Collection<String> names) {
        TreeSet<String> clean = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            // Only names of 1 to 16 letters, digits or underscores are kept; null, empty or longer
            // names are dropped without error.
            if (name != null && name.matches("[A-Za-z0-9_]{1,16}")) {
                clean.add(name);
            }
        }
        // The unmodifiable copy replaces any earlier set for this viewer rather than merging with
        // it.
        NETWORK_NAMES_BY_VIEWER.put(viewer.getUUID(), Set.copyOf(clean));
    }

    public static void remove(UUID viewer) {
        NETWORK_NAMES_BY_VIEWER.remove(viewer);
    }

    public static void clear() {
        NETWORK_NAMES_BY_VIEWER.clear();
    }
}
