package com.melvador.v263.profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Byte format of the profile_config payload. Every message starts with its action name, then its
 * fields in the order DataOutputStream writes them. A manifest is written as: id, display name,
 * version, int file count and per file path, long size, sha256 (and sha512, sha1 for a mod-pages-v2
 * client); int mod page count and per page its JAR path and ModPage.serialized(); for a
 * mod-pages-v2 client, int checked JAR count and per JAR its path, int provider count and per
 * provider its name and State name; last a boolean that is true for a runtime other than the
 * current one, followed by its game and loader versions.
 */
public final class ProfileProtocol {
    /** The payload codec reads at most 1 MiB, so a larger message could never arrive. */
    private static final int MAX_MESSAGE_BYTES = 1024 * 1024;

    /** REQUIRED offers the profile only; SUGGESTED also lets the player enter with the zero profile. */
    public enum OfferMode { REQUIRED, SUGGESTED, ZERO_PROFILE }

    private ProfileProtocol() {}

    /** Reads from the array itself, so available() is exactly the number of bytes left. */
    public static DataInputStream input(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Accepts 1.0.2, the first client of protocol 4, and every later 1.x.y version. */
    public static boolean isSupportedClientVersion(String version) {
        // The digit limit keeps both parts within int range for parseInt below, and a null or
        // non-matching text is refused before splitting.
        if (version == null || !version.matches("1\\.[0-9]{1,4}\\.[0-9]{1,4}")) return false;
        String[] parts = version.split("\\.");
        // Example: 1.0.1 fails, 1.0.2 passes on the last part, and 1.1.0 passes on the middle part
        // whatever the last one is.
        return Integer.parseInt(parts[1]) > 0 || Integer.parseInt(parts[2]) >= 2;
    }

    public static byte[] challenge(String serverName, String profileId) throws IOException {
        return message("ProfileChallenge", serverName, profileId).bytes();
    }

    public static byte[] verificationProgress(String serverName) throws IOException {
        return message("ProfileVerificationProgress", serverName).bytes();
    }

    /**
     * The offer mode is written only for a client that announced profile-policy-v1; any other
     * client is offered the profile as required.
     */
    public static byte[] switchOffer(String token, String serverName, boolean requiresConsent,
            ProfileManifest manifest, boolean supportsV2, boolean supportsPolicy, OfferMode mode)
            throws IOException {
        // The consent flag, the manifest and the optional mode follow the action, token and server
        // name in this fixed order.
        Message message = message("ProfileSwitchOffer", token, serverName);
        message.out.writeBoolean(requiresConsent);
        writeManifest(message.out, manifest, supportsV2);
        if (supportsPolicy) message.out.writeUTF(mode.name());
        return message.bytes();
    }

    /** The frame ProfileIngressGuard checks: token, path, offset, total size, length, bytes. */
    public static byte[] fileChunk(String token, String path, long offset, long totalSize, byte[] data)
            throws IOException {
        Message message = message("ProfileFileChunk", token, path);
        message.out.writeLong(offset);
        message.out.writeLong(totalSize);
        // The length precedes the bytes so a reader knows how many bytes follow.
        message.out.writeInt(data.length);
        message.out.write(data);
        return message.bytes();
    }

    /** Carries the full manifest (with the mod-pages-v2 fields) the server holds for the session. */
    public static byte[] currentAccepted(String token, String serverName, ProfileManifest manifest)
            throws IOException {
        Message message = message("ProfileCurrentAccepted", token, serverName);
        writeManifest(message.out, manifest, true);
        return message.bytes();
    }

    public static byte[] handoffComplete(String handoffToken, String serverName) throws IOException {
        return message("ProfileHandoffComplete", handoffToken, serverName).bytes();
    }

    /** The hello BackendProfileService reads: protocol 4, then the fields it expects in order. */
    public static byte[] hello(String activeProfile, String fingerprint, String version, String handoffToken)
            throws IOException {
        Message message = message("ProfileHello");
        message.out.writeInt(4);
        // The empty string fills the field the server reads and ignores.
        for (String field : new String[] {activeProfile, fingerprint, version, handoffToken, "",
                "mod-pages-v2", "profile-policy-v1"}) message.out.writeUTF(field);
        return message.bytes();
    }

    public static byte[] consent(String token, boolean remember) throws IOException {
        Message message = message("ProfileConsent", token);
        message.out.writeBoolean(remember);
        return message.bytes();
    }

    public static byte[] useCurrent(String token, String fingerprint, String contentProof) throws IOException {
        return message("ProfileUseCurrent", token, fingerprint, contentProof).bytes();
    }

    public static byte[] useZeroProfile(String token) throws IOException {
        return message("ProfileUseZeroProfile", token).bytes();
    }

    public static byte[] fileRequest(String token, String path, long offset) throws IOException {
        Message message = message("ProfileFileRequest", token, path);
        message.out.writeLong(offset);
        return message.bytes();
    }

    public static byte[] switchFailed(String token) throws IOException {
        return message("ProfileSwitchFailed", token).bytes();
    }

    /**
     * Reads what writeManifest wrote for a mod-pages-v2 client (the only kind hello announces), so
     * the result has the same fingerprint() as the server's.
     */
    public static ProfileManifest readManifest(DataInputStream in) throws IOException {
        String id = in.readUTF(), name = in.readUTF(), version = in.readUTF();
        List<ProfileFile> files = new ArrayList<>();
        // A count of zero or less reads no entries.
        for (int i = in.readInt(); i > 0; i--) {
            String path = in.readUTF();
            long size = in.readLong();
            String sha256 = in.readUTF();
            // Java evaluates arguments left to right, so sha512 is read before sha1, matching the
            // write order.
            files.add(new ProfileFile(path, size, sha256, in.readUTF(), in.readUTF()));
        }
        Map<String, ModPage> pages = new HashMap<>();
        // The path is read before the serialized page for the same reason.
        for (int i = in.readInt(); i > 0; i--) pages.put(in.readUTF(), ModPage.parse(in.readUTF()));
        Map<String, Map<String, ModPageVerifier.State>> checks = new HashMap<>();
        for (int i = in.readInt(); i > 0; i--) {
            Map<String, ModPageVerifier.State> providers = new HashMap<>();
            String path = in.readUTF();
            for (int j = in.readInt(); j > 0; j--) {
                // An unknown State name throws IllegalArgumentException, not IOException.
                providers.put(in.readUTF(), ModPageVerifier.State.valueOf(in.readUTF()));
            }
            checks.put(path, providers);
        }
        // The versions are read only when the flag is true, and RuntimeTarget rejects malformed
        // text with IllegalArgumentException.
        RuntimeTarget target = in.readBoolean()
                ? new RuntimeTarget(in.readUTF(), in.readUTF()) : RuntimeTarget.CURRENT;
        return new ProfileManifest(id, name, version, files, pages, checks, target);
    }

    private static void writeManifest(DataOutputStream out, ProfileManifest manifest, boolean v2)
            throws IOException {
        out.writeUTF(manifest.id());
        out.writeUTF(manifest.displayName());
        out.writeUTF(manifest.version());
        // Files keep their order, since the fingerprint the client sends back depends on it.
        out.writeInt(manifest.files().size());
        for (ProfileFile file : manifest.files()) {
            out.writeUTF(file.path());
            out.writeLong(file.size());
            out.writeUTF(file.sha256());
            if (v2) { out.writeUTF(file.sha512()); out.writeUTF(file.sha1()); }
        }
        out.writeInt(manifest.modPages().size());
        // Sorting by key makes the bytes independent of the map's iteration order, so the same
        // manifest always encodes the same way.
        for (var page : new TreeMap<>(manifest.modPages()).entrySet()) {
            out.writeUTF(page.getKey());
            out.writeUTF(page.getValue().serialized());
        }
        if (v2) {
            out.writeInt(manifest.serverChecks().size());
            for (var check : new TreeMap<>(manifest.serverChecks()).entrySet()) {
                out.writeUTF(check.getKey());
                out.writeInt(check.getValue().size());
                // Providers are sorted too, for the same reason.
                for (Map.Entry<String, ModPageVerifier.State> provider : new TreeMap<>(check.getValue()).entrySet()) {
                    out.writeUTF(provider.getKey());
                    out.writeUTF(provider.getValue().name());
                }
            }
        }
        // The flag comes first so a reader knows whether the two version strings follow.
        out.writeBoolean(!manifest.runtimeTarget().isCurrent());
        if (!manifest.runtimeTarget().isCurrent()) {
            out.writeUTF(manifest.runtimeTarget().minecraft());
            out.writeUTF(manifest.runtimeTarget().loader());
        }
    }

    /**
     * Each writeUTF field is limited to 65535 encoded bytes, and a longer string throws
     * UTFDataFormatException.
     */
    private static Message message(String action, String... fields) throws IOException {
        Message message = new Message(new ByteArrayOutputStream());
        message.out.writeUTF(action);
        for (String field : fields) message.out.writeUTF(field);
        return message;
    }

    private record Message(ByteArrayOutputStream buffer, DataOutputStream out) {
        private Message(ByteArrayOutputStream buffer) {
            this(buffer, new DataOutputStream(buffer));
        }

        private byte[] bytes() throws IOException {
            out.flush();
            // The limit applies to the whole message after flushing, so an oversized message
            // throws instead of being returned.
            if (buffer.size() > MAX_MESSAGE_BYTES) throw new IOException("Profile message exceeds 1 MiB");
            return buffer.toByteArray();
        }
    }
}
