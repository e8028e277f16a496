/*
 * Reads the state of an SDL window handle through LWJGL. Each flag query masks the bits from
 * SDL_GetWindowFlags. position and size copy SDL out-parameters into the first slot of caller
 * arrays, which must have length at least one.
 */
package com.melvador.v263.profile;

import java.nio.IntBuffer;

import org.lwjgl.sdl.SDLProperties;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.MemoryStack;

final class ProfileSdlWindow {
	private ProfileSdlWindow() {}

	static boolean visible(long window) {
		return (SDLVideo.SDL_GetWindowFlags(window) & SDLVideo.SDL_WINDOW_HIDDEN) == 0;
	}

	static boolean minimized(long window) {
		return (SDLVideo.SDL_GetWindowFlags(window) & SDLVideo.SDL_WINDOW_MINIMIZED) != 0;
	}

	static boolean maximized(long window) {
		return (SDLVideo.SDL_GetWindowFlags(window) & SDLVideo.SDL_WINDOW_MAXIMIZED) != 0;
	}

	static boolean focused(long window) {
		return (SDLVideo.SDL_GetWindowFlags(window) & SDLVideo.SDL_WINDOW_INPUT_FOCUS) != 0;
	}

	/**
	 * Yields 0 when the window has no Win32 handle property, through the default argument.
	 */
	static long win32Handle(long window) {
		return SDLProperties.SDL_GetPointerProperty(SDLVideo.SDL_GetWindowProperties(window),
				SDLVideo.SDL_PROP_WINDOW_WIN32_HWND_POINTER, 0L);
	}

	/**
	 * The values are copied out before the try block ends, because the stack buffers are freed
	 * when the MemoryStack frame pops. A failed SDL call throws instead of leaving the arrays
	 * unchanged.
	 */
	static void position(long window, int[] x, int[] y) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer xx = stack.mallocInt(1);
			IntBuffer yy = stack.mallocInt(1);
			if (!SDLVideo.SDL_GetWindowPosition(window, xx, yy))
				throw new IllegalStateException("Cannot read SDL window position");
			x[0] = xx.get(0);
			y[0] = yy.get(0);
		}
	}

	/**
	 * Same pattern as position, for width and height.
	 */
	static void size(long window, int[] width, int[] height) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer w = stack.mallocInt(1);
			IntBuffer h = stack.mallocInt(1);
			if (!SDLVideo.SDL_GetWindowSize(window, w, h))
				throw new IllegalStateException("Cannot read SDL window size");
			width[0] = w.get(0);
			height[0] = h.get(0);
		}
	}
}
