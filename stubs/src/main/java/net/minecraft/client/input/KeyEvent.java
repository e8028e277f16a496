// Stand-in for the game's KeyEvent: a key pressed, as an SDL scancode (e.g. 40 return, 41 escape,
// 42 backspace, 43 tab, 79 right, 80 left, 81 down, 82 up), with the held modifier keys.
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) {
    public static final int RETURN = 40;
    public static final int ESCAPE = 41;
    public static final int BACKSPACE = 42;
    public static final int TAB = 43;
    public static final int HOME = 74;
    public static final int DELETE = 76;
    public static final int END = 77;
    public static final int RIGHT = 79;
    public static final int LEFT = 80;
    public static final int DOWN = 81;
    public static final int UP = 82;
}
