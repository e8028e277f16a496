// Stand-in for the game's CommandBuildContext: handed to command registration (registry access for
// arguments); the stand-in's arguments need nothing from it.
package net.minecraft.commands;

public final class CommandBuildContext {
}
