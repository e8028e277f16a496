/*
 * Compares the mod JARs of two file sets by SHA-256 content rather than by path, and returns
 * entries marked added, removed or unchanged.
 */
package com.melvador.v262.profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ProfileModDiff {
    public enum Change { ADDED, REMOVED, UNCHANGED }
    public record Entry(ProfileFile file, Change change) {}
    private ProfileModDiff(){}
    /**
     * The mods/ prefix is case-sensitive, while the .jar suffix is not.
     */
    public static boolean isJar(ProfileFile f){return f.path().startsWith("mods/")&&f.path().toLowerCase(java.util.Locale.ROOT).endsWith(".jar");}

    public static List<Entry> compare(Collection<ProfileFile> active, Collection<ProfileFile> destination) {
        java.util.ArrayList<ProfileFile> remaining=new java.util.ArrayList<>(active.stream().filter(ProfileModDiff::isJar).toList());
        java.util.ArrayList<Entry> result=new java.util.ArrayList<>();
        for(ProfileFile file:destination.stream().filter(ProfileModDiff::isJar).toList()) {
            int match=-1;
            // Each active JAR can match once, so two identical destination JARs against one active
            // copy give one UNCHANGED and one ADDED.
            for(int i=0;i<remaining.size();i++) if(remaining.get(i).sha256().equals(file.sha256())){match=i;break;}
            result.add(new Entry(file,match<0?Change.ADDED:Change.UNCHANGED));
            if(match>=0) remaining.remove(match);
        }
        remaining.forEach(file->result.add(new Entry(file,Change.REMOVED)));
        // Sorts by enum order, ADDED then REMOVED then UNCHANGED, then by path ignoring case.
        result.sort(Comparator.comparing(Entry::change).thenComparing(e->e.file().path(),String.CASE_INSENSITIVE_ORDER));
        return java.util.List.copyOf(result);
    }
}
