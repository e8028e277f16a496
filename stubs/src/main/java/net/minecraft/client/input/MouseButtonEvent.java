// Stand-in for the game's MouseButtonEvent: a mouse button pressed at a place in GUI coordinates.
// Buttons are numbered as SDL numbers them: 1 is the left button, 2 the middle, 3 the right.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
