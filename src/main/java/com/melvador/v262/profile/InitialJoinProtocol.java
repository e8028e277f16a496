/*
 * Encodes and decodes the login-phase offer as an int marker followed by three modified-UTF
 * strings: Minecraft version, loader and verifier SHA-256. decode accepts only input of at most
 * 192 bytes that starts with the marker, passes the Offer checks and has no trailing bytes.
 * requireVerifier and protocol are checks for callers that hold an offer or target.
 */
package com.melvador.v262.profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tiny Login Plugin Request exchange offering an initial runtime target and verifier hash.
 * It carries no server address.
 */
public final class InitialJoinProtocol {
    public static final String CHANNEL = "melvador:initial_runtime";
    /**
     * Written first by encode; decode rejects input whose first int differs.
     */
    private static final int MAGIC = 0x53454931;

    public record Offer(RuntimeTarget target, String verifierSha256) {
        /**
         * Rejects the current runtime as a target and any hash that is not exactly 64 lowercase
         * hex characters; decode converts the resulting IllegalArgumentException into an
         * IOException.
         */
        public Offer {
            if (target.isCurrent() || verifierSha256 == null
                || !verifierSha256.matches("[0-9a-f]{64}"))
                throw new IllegalArgumentException("Invalid initial runtime offer");
        }
    }

    public static byte[] encode(Offer offer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        // Field order here must match the read order in decode.
        out.writeUTF(offer.target().minecraft());
        out.writeUTF(offer.target().loader());
        out.writeUTF(offer.verifierSha256());
        return bytes.toByteArray();
    }

    public static Offer decode(byte[] bytes) throws IOException {
        // The size cap is checked before parsing, so oversized input never reaches the stream.
        if (bytes.length > 192) throw new IOException("Oversized initial runtime offer");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IOException("Unknown initial runtime protocol");
            // Arguments are evaluated left to right, so the strings are read as Minecraft version,
            // loader, then hash.
            Offer offer = new Offer(new RuntimeTarget(in.readUTF(), in.readUTF()), in.readUTF());
            // Trailing bytes after the three strings make the whole offer invalid.
            if (in.available() != 0) throw new IOException("Unexpected initial runtime fields");
            return offer;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unapproved runtime offer", e);
        }
    }

    public static void requireVerifier(Offer offer, String localSha) throws IOException {
        // Exact string comparison, so the local hash must also be lowercase hex to match.
        if (!offer.verifierSha256().equals(localSha)) throw new IOException(
            "Server Enhancements differs. The server cannot replace this mod; install a matching trusted build manually.");
    }

    public static int protocol(RuntimeTarget target) {
        // Only "26.2" and "26.3" map to protocol numbers, 776 and 777; any other version throws
        // IllegalArgumentException.
        return switch (target.minecraft()) {
            case "26.2" -> 776;
            case "26.3" -> 777;
            default -> throw new IllegalArgumentException("No explicit target");
        };
    }
}
