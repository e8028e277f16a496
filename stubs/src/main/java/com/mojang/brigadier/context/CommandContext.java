// Stand-in for the command library's CommandContext: what a running command (or a completion
// provider) sees: the source and the arguments parsed from the typed line.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("This command has no " + clazz.getSimpleName() + " argument named '" + name + "'");
        }
        return clazz.cast(value);
    }
}
