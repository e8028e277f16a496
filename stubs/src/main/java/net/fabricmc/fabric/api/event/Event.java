// Stand-in for the Fabric API's Event: a list of listeners called through one invoker. Listeners
// belong to phases; phases run in the order addPhaseOrdering sets (otherwise in the order first
// named, the default phase first), and listeners of one phase in registration order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final List<Identifier[]> orderings = new ArrayList<>();
    private volatile T invoker;

    /** invokerFactory turns the listeners, in calling order, into the invoker. */
    public Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, ignored -> new ArrayList<>()).add(Objects.requireNonNull(listener));
        rebuild();
    }

    /** Listeners of the first phase run before those of the second. */
    public synchronized void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
        if (firstPhase.equals(secondPhase)) {
            throw new IllegalArgumentException("Tried to order a phase before itself: " + firstPhase);
        }
        phases.computeIfAbsent(firstPhase, ignored -> new ArrayList<>());
        phases.computeIfAbsent(secondPhase, ignored -> new ArrayList<>());
        orderings.add(new Identifier[] {firstPhase, secondPhase});
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<Identifier> pending = new ArrayList<>(phases.keySet());
        List<T> listeners = new ArrayList<>();
        while (!pending.isEmpty()) {
            Identifier next = pending.stream()
                    .filter(phase -> orderings.stream().noneMatch(order -> order[1].equals(phase) && pending.contains(order[0])))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Event phases are ordered in a cycle: " + pending));
            pending.remove(next);
            listeners.addAll(phases.get(next));
        }
        invoker = invokerFactory.apply(listeners.toArray((T[]) Array.newInstance(type, 0)));
    }
}
