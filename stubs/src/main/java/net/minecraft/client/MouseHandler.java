// Stand-in for the game's MouseHandler: the mouse's place in GUI coordinates (where the console's
// clicks land) and whether the game holds the mouse (captured for looking around while no screen is
// open; SDL's relative mouse mode).
package net.minecraft.client;

import org.lwjgl.sdl.SDLMouse;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Takes the mouse, only while the window has the input focus. */
    public void grabMouse() {
        if (mouseGrabbed || !minecraft.getWindow().isFocused()) {
            return;
        }
        mouseGrabbed = true;
        SDLMouse.SDL_SetWindowRelativeMouseMode(minecraft.getWindow().handle(), true);
    }

    public void releaseMouse() {
        if (!mouseGrabbed) {
            return;
        }
        mouseGrabbed = false;
        SDLMouse.SDL_SetWindowRelativeMouseMode(minecraft.getWindow().handle(), false);
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
