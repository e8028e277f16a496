// Stand-in for the game's BaseCommandBlock: the command a command block stores (empty until set).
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
