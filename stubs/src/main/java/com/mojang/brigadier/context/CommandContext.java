// Stand-in for the command library's CommandContext: what a running command (or a completion
// provider) sees: the source, the typed line and the arguments parsed from it.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("This command has no " + clazz.getSimpleName() + " argument named '" + name + "'");
        }
        return clazz.cast(value);
    }
}
