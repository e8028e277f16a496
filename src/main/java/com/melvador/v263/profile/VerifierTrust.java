/*
 * Reads a whole jar into memory and checks it, then each jar nested under META-INF/jars/ in turn,
 * through the same recursive method. A jar whose SHA-256 matches the given text passes without
 * being opened. Any other jar fails with an IOException when a fabric.mod.json in it names the mod
 * id, either as its id or in provides. Malformed metadata also ends as an IOException, so callers
 * handle one exception type.
 */
package com.melvador.v263.profile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Keeps the other jars of a locally approved runtime from standing in for the verified mod. */
public final class VerifierTrust {
    /** The mod id in this mod's fabric.mod.json. */
    private static final String MOD_ID = "melvador";

    private VerifierTrust() {}

    /**
     * Refuses a jar that declares or provides this mod, itself or in a jar nested in it, unless its
     * bytes are the verified jar's.
     */
    public static void rejectReplacement(Path jar, String verifierSha256) throws IOException {
        check(Files.readAllBytes(jar), verifierSha256);
    }

    private static void check(byte[] jar, String verifierSha256) throws IOException {
        // The comparison is exact, so verifierSha256 must be lowercase hex as HexFormat.of()
        // writes it. An uppercase value would never match.
        if (sha256(jar).equals(verifierSha256)) return;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.getName().equals("fabric.mod.json")) {
                    JsonObject metadata = JsonParser.parseString(
                            new String(zip.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    // && binds tighter than ||, so provides is read only when present. A missing
                    // id gives null, which no JsonPrimitive equals.
                    if (new JsonPrimitive(MOD_ID).equals(metadata.get("id")) || metadata.has("provides")
                            && metadata.getAsJsonArray("provides").contains(new JsonPrimitive(MOD_ID))) {
                        throw new IOException("A locally approved runtime jar would replace Server Enhancements");
                    }
                } else if (entry.getName().startsWith("META-INF/jars/") && entry.getName().endsWith(".jar")) {
                    // Each nested jar is checked whole. A nested copy identical to the verified
                    // jar returns early from this call, while the outer loop goes on scanning its
                    // siblings.
                    check(zip.readAllBytes(), verifierSha256);
                }
            }
        } catch (RuntimeException exception) {
            // Catches Gson and cast failures, such as metadata that is not an object or a provides
            // value that is not an array.
            throw new IOException("Unreadable mod metadata in a locally approved runtime jar", exception);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(exception);
        }
    }
}
