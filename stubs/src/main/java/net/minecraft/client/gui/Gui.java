// Stand-in for the game's Gui: the HUD and the screen that is open over it (null when none is).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    /** Opens the screen in place of the open one; null closes it and the game takes the mouse back. */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        // Out of a world, the game opens its title screen instead.
        if (next == null) {
            minecraft.mouseHandler.grabMouse();
        } else {
            minecraft.mouseHandler.releaseMouse();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
