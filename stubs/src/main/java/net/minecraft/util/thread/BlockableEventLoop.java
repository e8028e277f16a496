// Stand-in for the game's BlockableEventLoop: a thread's task queue. execute() only queues (from any
// thread); the owner runs the queue with runAllTasks(), the server once per tick.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockableEventLoop.class);

    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        // Queues even on the owner's thread; the game runs those at once.
        pendingRunnables.add(task);
    }

    /** Runs the queued tasks in order, including tasks they queue; a failing task is logged and skipped. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task", exception);
            }
        }
    }
}
