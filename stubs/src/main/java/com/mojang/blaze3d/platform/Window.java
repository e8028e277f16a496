// Stand-in for the game's Window: a real SDL window, made through LWJGL. SDL's "dummy" video driver is
// asked for (the SDL_VIDEO_DRIVER environment variable still wins), so windows, their flags
// (hidden, focus, fullscreen), position and size work without a display. Nothing is drawn into it.
// The GUI scale is the largest that leaves at least 320x240 GUI pixels.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.MemoryStack;

public final class Window implements AutoCloseable {
    private final long handle;
    private boolean fullscreen;
    private int width;
    private int height;

    public Window(DisplayData display, String title) {
        SDLHints.SDL_SetHint(SDLHints.SDL_HINT_VIDEO_DRIVER, "dummy");
        if (!SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO)) {
            throw new IllegalStateException("Cannot start SDL video: " + SDLError.SDL_GetError());
        }
        fullscreen = display.isFullscreen();
        handle = SDLVideo.SDL_CreateWindow(title, display.width(), display.height(),
                SDLVideo.SDL_WINDOW_RESIZABLE | (display.isFullscreen() ? SDLVideo.SDL_WINDOW_FULLSCREEN : 0));
        if (handle == 0L) {
            throw new IllegalStateException("Cannot create the window: " + SDLError.SDL_GetError());
        }
        updateSize();
    }

    /** The SDL window. */
    public long handle() {
        return handle;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        if (this.fullscreen != fullscreen) {
            this.fullscreen = fullscreen;
            SDLVideo.SDL_SetWindowFullscreen(handle, fullscreen);
        }
    }

    /** Whether the window is shown and has the keyboard focus. */
    public boolean isFocused() {
        return (SDLVideo.SDL_GetWindowFlags(handle) & SDLVideo.SDL_WINDOW_INPUT_FOCUS) != 0;
    }

    /** Lets SDL handle what happened to the window since the last frame, and reads its size again. */
    public void pollEvents() {
        SDLEvents.SDL_PumpEvents();
        updateSize();
    }

    private void updateSize() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            if (SDLVideo.SDL_GetWindowSize(handle, w, h)) {
                width = w.get(0);
                height = h.get(0);
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) getGuiScale());
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) getGuiScale());
    }

    @Override
    public void close() {
        SDLVideo.SDL_DestroyWindow(handle);
        SDLInit.SDL_Quit();
    }
}
