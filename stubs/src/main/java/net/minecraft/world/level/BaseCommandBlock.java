// Stand-in for the game's BaseCommandBlock: the command a command block holds.
package net.minecraft.world.level;

public class BaseCommandBlock {
    private String command = "";

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
