// Stand-in for the command library's Suggestions: the completions offered for one typed line.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = List.copyOf(suggestions);
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    /** Joins the completions of several providers: each text once, sorted ignoring case. */
    public static Suggestions merge(Collection<Suggestions> input) {
        Map<String, Suggestion> byText = new TreeMap<>(
                String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        input.forEach(part -> part.getList().forEach(suggestion -> byText.putIfAbsent(suggestion.text(), suggestion)));
        return new Suggestions(List.copyOf(byText.values()));
    }
}
