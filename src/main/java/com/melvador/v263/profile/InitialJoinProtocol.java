/*
 * Encodes and decodes the initial runtime offer: a fixed int marker, then the target's Minecraft
 * and loader strings and a lowercase hex SHA-256 of the verifier, each as a DataOutput UTF string.
 * Decoding enforces a 192-byte cap, the marker, the record's checks and the absence of trailing
 * bytes.
 */
package com.melvador.v263.profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class InitialJoinProtocol {
    public static final String CHANNEL = "melvador:initial_runtime";
    private static final int MAGIC = 0x53454931;

    /**
     * The constructor rejects the current runtime and any hash that is not exactly 64 lowercase
     * hex digits; decode turns these IllegalArgumentExceptions into IOException.
     */
    public record Offer(RuntimeTarget target, String verifierSha256) {
        public Offer {
            if (target.isCurrent() || verifierSha256 == null
                    || !verifierSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid initial runtime offer");
            }
        }
    }

    public static byte[] encode(Offer offer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeUTF(offer.target().minecraft());
        out.writeUTF(offer.target().loader());
        out.writeUTF(offer.verifierSha256());
        return bytes.toByteArray();
    }

    public static Offer decode(byte[] bytes) throws IOException {
        if (bytes.length > 192) throw new IOException("Oversized initial runtime offer");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IOException("Unknown initial runtime protocol");
            Offer offer = new Offer(new RuntimeTarget(in.readUTF(), in.readUTF()), in.readUTF());
            // Trailing bytes after the three strings make the message invalid, so each offer has
            // exactly one encoding.
            if (in.available() != 0) throw new IOException("Unexpected initial runtime fields");
            return offer;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unapproved runtime offer", e);
        }
    }

    /**
     * Exact string comparison, so the local hash must be in the same lowercase hex form.
     */
    public static void requireVerifier(Offer offer, String localSha) throws IOException {
        if (!offer.verifierSha256().equals(localSha)) {
            throw new IOException("Server Enhancements differs. The server cannot replace this mod; "
                    + "install a matching trusted build manually.");
        }
    }

    /**
     * Maps the target's Minecraft version to a protocol number; only 26.2 and 26.3 are known, and
     * any other version throws.
     */
    public static int protocol(RuntimeTarget target) {
        return switch (target.minecraft()) {
            case "26.2" -> 776;
            case "26.3" -> 777;
            default -> throw new IllegalArgumentException("No explicit target");
        };
    }
}
