/*
 * Tracks one file transfer chunk by chunk. reserve checks a request against the manifest and the
 * expected path and offset, then marks it in flight. complete then advances the offset by exactly
 * one chunk, or abandon releases the reservation. A file that reaches its full size goes into
 * completed and cannot be requested again. Every method synchronizes on the instance.
 */
package com.melvador.v263.profile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Accepts only the next chunk of the file currently being transferred, one request at a time. */
public final class ProfileTransferState {
	private final Set<String> completed = new HashSet<>();
	private String activePath;
	private long nextOffset;
	private boolean inFlight;

	public synchronized Request reserve(ProfileManifest manifest, String path, long offset)
			throws IOException {
		ProfileFile file;
		try { file = manifest.file(path); }
		catch (IllegalArgumentException e) { throw new IOException("Invalid profile file path", e); }
		// An offset equal to the size is accepted, which lets a zero-length file be requested at
		// offset 0.
		if (file == null || offset < 0 || offset > file.size()) throw new IOException("Invalid file request");
		if (inFlight) throw new IOException("A profile file request is already in flight");
		if (completed.contains(file.path())) throw new IOException("Profile file was already transferred");
		// When no file is active, the first request fixes the path and may start at any valid
		// offset. Every later request must name that path at exactly nextOffset.
		if (activePath == null) { activePath = file.path(); nextOffset = offset; }
		else if (!activePath.equals(file.path()) || nextOffset != offset)
			throw new IOException("Out-of-order profile file request");
		inFlight = true;
		return new Request(file, offset);
	}

	public synchronized void complete(Request request, int bytes) throws IOException {
		if (!inFlight || !request.file().path().equals(activePath) || request.offset() != nextOffset)
			throw new IOException("Unexpected profile file completion");
		// Each chunk must be 64 KiB or the remaining tail. For example, size 100000 at offset
		// 65536 expects 34464 bytes.
		int expected = (int) Math.min(65_536, request.file().size() - request.offset());
		if (bytes != expected) throw new IOException("Incomplete profile file response");
		nextOffset += bytes;
		inFlight = false;
		// Reaching the end records the path and clears the active state, so another file can
		// start. A zero-length file completes on 0 bytes.
		if (nextOffset == request.file().size()) { completed.add(activePath); activePath = null; nextOffset = 0; }
	}

	/** Releases the in-flight reservation without advancing the offset. */
	public synchronized void abandon(Request request) {
		if (inFlight && request.file().path().equals(activePath)
				&& request.offset() == nextOffset) inFlight = false;
	}

	public record Request(ProfileFile file, long offset) {}
}
