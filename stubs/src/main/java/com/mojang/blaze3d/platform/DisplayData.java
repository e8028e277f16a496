// Stand-in for the game's DisplayData: the size and mode the window is created with.
package com.mojang.blaze3d.platform;

public record DisplayData(int width, int height, boolean isFullscreen) {
    public DisplayData withSize(int width, int height) {
        return new DisplayData(width, height, isFullscreen);
    }

    public DisplayData withFullscreen(boolean fullscreen) {
        return new DisplayData(width, height, fullscreen);
    }
}
