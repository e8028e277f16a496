/*
 * Holds one or two validated mod page URLs, at most one Modrinth and one CurseForge, stored
 * without a trailing slash. The compact constructor orders a pair so url is the CurseForge page
 * and alternateUrl the Modrinth one; parse and serialized convert to and from a "|"-separated
 * string. provider, project and fileId are derived from url alone by splitting its path.
 */
package com.melvador.v263.profile;

import java.net.URI;
import java.util.List;
import java.util.Objects;

public record ModPage(String url, String alternateUrl) {
    public ModPage(String url) {
        this(url, "");
    }

    public ModPage {
        url = validate(url);
        alternateUrl = Objects.requireNonNull(alternateUrl);
        // Equal results mean both pages share a provider, which fails.
        if (!alternateUrl.isEmpty()) {
            alternateUrl = validate(alternateUrl);
            if (url.startsWith("https://modrinth.com/")
                    == alternateUrl.startsWith("https://modrinth.com/"))
                throw new IllegalArgumentException("Specify at most one page per provider");
            if (url.startsWith("https://modrinth.com/")) {
                String swap = url;
                url = alternateUrl;
                alternateUrl = swap;
            }
        }
    }

    private static String validate(String url) {
        Objects.requireNonNull(url);
        if (url.length() > 240)
            throw new IllegalArgumentException("Mod page URL is too long");
        if (!url.matches("https://modrinth\\.com/mod/[A-Za-z0-9_-]+/?")
                && !url.matches("https://www\\.curseforge\\.com/minecraft/mc-mods/[a-z0-9-]+(?:/files/[1-9][0-9]{0,14})?/?"))
            throw new IllegalArgumentException("Use an HTTPS Modrinth mod page or CurseForge Minecraft mod/file page");
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    public static ModPage parse(String value) {
        // Limit -1 keeps trailing empty parts, so "a|" yields two parts and fails the blank check;
        // three or more parts fail.
        String[] urls = value.split("\\|", -1);
        if (urls.length == 1) {
            return new ModPage(urls[0].trim());
        }
        if (urls.length == 2 && !urls[1].isBlank()) {
            return new ModPage(urls[0].trim(), urls[1].trim());
        }
        throw new IllegalArgumentException("Invalid mod page list");
    }

    public String serialized() {
        return alternateUrl.isEmpty() ? url : url + "|" + alternateUrl;
    }

    /**
     * Each single page is re-validated through the constructor.
     */
    public List<ModPage> links() {
        return alternateUrl.isEmpty() ? List.of(this)
                : List.of(new ModPage(url), new ModPage(alternateUrl));
    }

    public String provider() {
        return modrinth() ? "Modrinth" : "CurseForge";
    }

    public boolean modrinth() {
        return url.startsWith("https://modrinth.com/");
    }

    public String project() {
        // "/mod/slug" splits to ["", "mod", "slug"], giving index 2; "/minecraft/mc-mods/slug"
        // gives index 3.
        return URI.create(url).getPath().split("/")[modrinth() ? 2 : 3];
    }

    public String fileId() {
        String[] parts = URI.create(url).getPath().split("/");
        // "/minecraft/mc-mods/slug/files/123" splits into six parts with the id at index 5;
        // otherwise the result is empty.
        return !modrinth() && parts.length == 6 ? parts[5] : "";
    }

    public String projectUrl() {
        // For CurseForge this drops any /files/ part.
        return modrinth() ? url : "https://www.curseforge.com/minecraft/mc-mods/" + project();
    }
}
