/*
 * Compares the JARs of two profiles by SHA-256 rather than by path. Each destination JAR is
 * labelled added or unchanged, and each active JAR left unmatched is labelled removed; files
 * outside mods JARs are ignored. The result is sorted by change kind, then by path without regard
 * to case.
 */
package com.melvador.v263.profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ProfileModDiff {
    /**
     * Declaration order sets the sort order: ADDED, then REMOVED, then UNCHANGED.
     */
    public enum Change { ADDED, REMOVED, UNCHANGED }
    public record Entry(ProfileFile file, Change change) {}
    private ProfileModDiff() {}

    /**
     * The "mods/" prefix is case-sensitive but the ".jar" suffix is not, so "mods/X.JAR" counts.
     */
    public static boolean isJar(ProfileFile file) {
        return file.path().startsWith("mods/") && file.path().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    public static List<Entry> compare(Collection<ProfileFile> active, Collection<ProfileFile> destination) {
        // Each match removes the matched file, so equal hashes pair one to one: two destination
        // copies against one active copy give one UNCHANGED and one ADDED.
        List<ProfileFile> remaining = new ArrayList<>(active.stream().filter(ProfileModDiff::isJar).toList());
        List<Entry> result = new ArrayList<>();
        for (ProfileFile file : destination.stream().filter(ProfileModDiff::isJar).toList()) {
            int match = -1;
            for (int i = 0; i < remaining.size(); i++) {
                if (remaining.get(i).sha256().equals(file.sha256())) { match = i; break; }
            }
            // An unchanged entry carries the destination file, so a renamed JAR with the same hash
            // appears under its new path.
            result.add(new Entry(file, match < 0 ? Change.ADDED : Change.UNCHANGED));
            if (match >= 0) {
                remaining.remove(match);
            }
        }
        remaining.forEach(file -> result.add(new Entry(file, Change.REMOVED)));
        result.sort(Comparator.comparing(Entry::change)
                .thenComparing(e -> e.file().path(), String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }
}
