/*
 * Admits incoming profile messages before they are queued. tryAcquire reserves a message slot and,
 * for a file-chunk message, also the single chunk flag; once the message is handled, release must
 * be called with the returned Admission. A null result means the message was refused and holds no
 * slot, and a thrown exception leaves both counters as they were. The chunk frame is parsed only
 * to check its shape and is then discarded.
 */
package com.melvador.v263.profile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Bounds the number of queued profile messages and allows at most one pending file chunk. */
public final class ProfileIngressGuard {
    private static final int MAX_PENDING_MESSAGES = 8;
    /**
     * chunk records whether this admission also holds the chunk flag, so release knows whether to
     * clear it.
     */
    public record Admission(boolean chunk) {}
    private final AtomicInteger pendingMessages = new AtomicInteger();
    private final AtomicBoolean pendingChunk = new AtomicBoolean();

    public Admission tryAcquire(byte[] data) throws IOException {
        // The counter is incremented before the check, so two concurrent callers cannot both take
        // the last free slot; the ninth concurrent message sees 9 and backs out.
        if (pendingMessages.incrementAndGet() > MAX_PENDING_MESSAGES) {
            pendingMessages.decrementAndGet();
            return null;
        }
        boolean chunk = false;
        try {
            chunk = validateBeforeQueue(data);
            // compareAndSet lets only one chunk be pending at a time. A second chunk gives back
            // its message slot and is refused.
            if (chunk && !pendingChunk.compareAndSet(false, true)) {
                pendingMessages.decrementAndGet();
                return null;
            }
            return new Admission(chunk);
        } catch (IOException | RuntimeException exception) {
            pendingMessages.decrementAndGet();
            throw exception;
        }
    }

    public void release(Admission admission) {
        // A counter below zero after the decrement means release was called without a matching
        // acquire.
        if (admission == null || pendingMessages.decrementAndGet() < 0) {
            throw new IllegalStateException("No profile packet is pending");
        }
        if (admission.chunk() && !pendingChunk.compareAndSet(true, false)) {
            throw new IllegalStateException("No profile chunk is pending");
        }
    }

    /**
     * Returns false for any other action without reading further. For a chunk it reads the token,
     * path, offset, total size and length, in that order, and skips exactly length payload bytes.
     */
    static boolean validateBeforeQueue(byte[] data) throws IOException {
        try (DataInputStream input = ProfileProtocol.input(data)) {
            String action = input.readUTF();
            if (!"ProfileFileChunk".equals(action)) return false;
            ProfileManifest.requireText(input.readUTF(), "profile token", 128);
            ProfileFile.normalizePath(input.readUTF());
            long offset = input.readLong();
            long totalSize = input.readLong();
            int length = input.readInt();
            // Example: offset 65536 with totalSize 100000 leaves 34464 bytes, so length 40000 is
            // rejected. Length is also capped at 64 KiB.
            if (offset < 0 || totalSize < 0 || offset > totalSize || length < 0
                    || length > 65536
                    || length > totalSize - offset) {
                throw new IOException("Invalid profile chunk frame");
            }
            input.skipNBytes(length);
            // Anything left after the payload makes the frame invalid.
            if (input.available() != 0) throw new IOException("Unexpected profile chunk fields");
            return true;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid profile chunk frame", exception);
        }
    }
}
