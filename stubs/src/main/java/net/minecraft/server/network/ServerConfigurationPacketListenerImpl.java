// Stand-in for the game's ServerConfigurationPacketListenerImpl: a connection in its configuration
// phase, running its configuration tasks one at a time until none is left.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final GameProfile owner;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask currentTask;
    private boolean finished;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile owner) {
        super(server, connection);
        this.owner = owner;
    }

    /** The player who is connecting. */
    public GameProfile getOwner() {
        return owner;
    }

    public synchronized void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    /** Starts the first task; the host calls it once the configuration events have queued theirs. */
    public synchronized void startConfiguration() {
        // Unlike the game, which queues its own steps here (registry sync, joining the world)
        // before starting, only the queued tasks run.
        startNextTask();
    }

    /** Ends the running task, which must be of this type, and starts the next one. */
    public synchronized void completeTask(ConfigurationTask.Type type) {
        if (currentTask == null || !currentTask.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: "
                    + (currentTask == null ? null : currentTask.type()) + ", requested: " + type);
        }
        currentTask = null;
        startNextTask();
    }

    /** Called every tick by the host while configuring. */
    public synchronized void tick() {
        if (currentTask != null && disconnectReason() == null && currentTask.tick()) {
            completeTask(currentTask.type());
        }
    }

    /** True once every task has ended: the host then moves the connection on to play. */
    public synchronized boolean isFinished() {
        return finished;
    }

    private void startNextTask() {
        currentTask = tasks.poll();
        if (currentTask == null) {
            finished = true;
        } else {
            currentTask.start(this::send);
        }
    }
}
