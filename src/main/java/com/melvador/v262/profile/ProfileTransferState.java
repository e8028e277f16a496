/*
 * Tracks one file transfer at a time for a manifest. reserve accepts a request only when nothing
 * is in flight, the file is not yet finished, and the offset continues the active file; complete
 * then advances the offset by one chunk. Each reserve must be followed by complete or abandon
 * before the next reserve succeeds.
 */
package com.melvador.v262.profile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Enforces sequential, resumable path-and-offset file requests. */
public final class ProfileTransferState {
    public record Request(ProfileFile file, long offset) {
    }

    private final Set<String> completed = new HashSet<>();
    private String activePath;
    private long nextOffset;
    private boolean inFlight;

    public synchronized Request reserve(ProfileManifest manifest, String path, long offset) throws IOException {
        ProfileFile file;
        try {
            file = manifest.file(path);
        } catch (IllegalArgumentException violation) {
            throw new IOException("Invalid profile file path", violation);
        }
        if (file == null || offset < 0 || offset > file.size()) {
            throw new IOException("Invalid file request");
        }
        if (inFlight) {
            throw new IOException("A profile file request is already in flight");
        }
        if (completed.contains(file.path())) {
            throw new IOException("Profile file was already transferred");
        }
        // The first request for a file may start at any valid offset, which lets a transfer
        // resume. After that, offsets must be contiguous, and other files are refused until this
        // one finishes.
        if (activePath == null) {
            activePath = file.path();
            nextOffset = offset;
        } else if (!activePath.equals(file.path()) || nextOffset != offset) {
            throw new IOException("Out-of-order profile file request");
        }
        inFlight = true;
        return new Request(file, offset);
    }

    public synchronized void complete(Request request, int count) throws IOException {
        if (!inFlight || !request.file().path().equals(activePath) || request.offset() != nextOffset) {
            throw new IOException("Unexpected profile file completion");
        }
        // Each response carries at most one 64 KiB chunk.
        int expected = (int) Math.min(65536L, request.file().size() - request.offset());
        // For a 100000-byte file, offset 0 expects 65536 bytes and offset 65536 expects 34464. A
        // zero-length file expects 0 bytes and completes at once.
        if (count != expected) {
            throw new IOException("Incomplete profile file response");
        }
        nextOffset += count;
        inFlight = false;
        // Finishing clears activePath, so the next reserve may pick any file not yet in completed.
        if (nextOffset == request.file().size()) {
            completed.add(activePath);
            activePath = null;
            nextOffset = 0L;
        }
    }

    /**
     * Clears the in-flight flag only for the request currently reserved, so a stale request cannot
     * release a newer one.
     */
    public synchronized void abandon(Request request) {
        if (inFlight && request.file().path().equals(activePath) && request.offset() == nextOffset) {
            inFlight = false;
        }
    }
}
