/* Stand-in for Brigadier's StringArgumentType: the greedy string argument. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    private StringArgumentType() {}

    /** Takes the rest of the command line. */
    public static ArgumentType<String> greedyString() {
        return reader -> {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getCursor() + rest.length());
            return rest;
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
