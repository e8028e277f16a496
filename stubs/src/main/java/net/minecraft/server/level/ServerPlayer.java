// Stand-in for the game's ServerPlayer: a player on the server, with an operator permission level,
// the packet listener of its connection, and every chat and action-bar message it received.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    /** Chat (system) messages received, oldest first. */
    public final List<Component> systemMessages = new CopyOnWriteArrayList<>();
    /** Action-bar messages received, oldest first. */
    public final List<Component> overlayMessages = new CopyOnWriteArrayList<>();
    /** Operator permission level, 0 to 4; commands for gamemasters need 2. */
    public int permissionLevel;
    /** Set by the listener when the player's connection is created. */
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level().getServer(), level(), this, permissionLevel);
    }

    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
        if (connection != null) {
            connection.send(new ClientboundSystemChatPacket(message, false));
        }
    }

    /** A player's chat line (the stand-in sends it unsigned). */
    public void sendChatMessage(Component message) {
        if (connection != null) {
            connection.send(new ClientboundPlayerChatPacket(message));
        }
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
        if (connection != null) {
            connection.send(new ClientboundSystemChatPacket(message, true));
        }
    }

    /** Closes the open menu first; the new menu gets the next container id (1 to 100). */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        // Unlike the game, no open-screen or contents packet is sent here.
        closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu (if any besides the inventory) and goes back to the inventory menu. */
    public void closeContainer() {
        // Unlike the game, no container-close packet goes to the client here.
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            containerMenu = inventoryMenu;
        }
    }

    /** Moves the player, into another level if given one; coordinates named in relatives are offsets. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        setLevel(level);
        setPos(relatives.contains(Relative.X) ? getX() + x : x, relatives.contains(Relative.Y) ? getY() + y : y,
                relatives.contains(Relative.Z) ? getZ() + z : z);
        setRot(relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot,
                relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot);
        return true;
    }
}
