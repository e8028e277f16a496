/*
 * Admits incoming profile packets before they are queued, with at most eight in flight and at most
 * one file chunk at a time. tryAcquire reserves a slot, validates the frame and returns an
 * Admission or null; a non-null Admission is meant to go back to release once, which frees the
 * slot and, for chunks, the chunk flag.
 */
package com.melvador.v262.profile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProfileIngressGuard {
    private static final int MAX_PENDING_MESSAGES = 8;
    public record Admission(boolean chunk) { }
    private final AtomicInteger pendingMessages = new AtomicInteger();
    private final AtomicBoolean pendingChunk = new AtomicBoolean();

    public Admission tryAcquire(byte[] data) throws IOException {
        // The slot is reserved first and given back on every rejecting or throwing path.
        if (pendingMessages.incrementAndGet() > MAX_PENDING_MESSAGES) {
            pendingMessages.decrementAndGet();
            return null;
        }
        boolean chunk = false;
        try {
            chunk = validateBeforeQueue(data);
            // A second chunk while one is pending gets null rather than an exception.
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
        if (admission == null || pendingMessages.decrementAndGet() < 0) {
            throw new IllegalStateException("No profile packet is pending");
        }
        if (admission.chunk() && !pendingChunk.compareAndSet(true, false))
            throw new IllegalStateException("No profile chunk is pending");
    }

    /**
     * Any action other than ProfileFileChunk returns false without further reading; chunk frames
     * must end exactly after the payload.
     */
    static boolean validateBeforeQueue(byte[] data) throws IOException {
        try (DataInputStream input = ProfileProtocol.input(data)) {
            String action = input.readUTF();
            if (!"ProfileFileChunk".equals(action)) return false;
            ProfileManifest.requireText(input.readUTF(), "profile token", 128);
            ProfileFile.normalizePath(input.readUTF());
            long offset = input.readLong();
            long total = input.readLong();
            int length = input.readInt();
            // Example: offset 0 and total 100 allow lengths up to 100, offset 90 allows at most
            // 10, and lengths above 65,536 always fail.
            if (offset < 0 || total < 0
                    || offset > total || length < 0 || length > 64 * 1024 || length > total - offset) {
                throw new IOException("Invalid profile chunk frame");
            }
            // Skip the chunk payload and reject any trailing fields.
            input.skipNBytes(length);
            if (input.available() != 0) throw new IOException("Unexpected profile chunk fields");
            return true;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid profile chunk frame", exception);
        }
    }
}
