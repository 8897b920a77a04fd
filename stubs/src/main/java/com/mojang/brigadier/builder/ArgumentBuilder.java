/*
 * Stand-in for Brigadier's literal and argument builders: one class is both the builder and the
 * node of the command tree that it builds.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

public class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type; // null for a literal
    private final List<ArgumentBuilder<S>> arguments = new ArrayList<>();
    private ToIntFunction<CommandContext<S>> command;
    private SuggestionProvider<S> suggestions;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> argument) {
        arguments.add(argument);
        return this;
    }

    public ArgumentBuilder<S> executes(ToIntFunction<CommandContext<S>> command) {
        this.command = command;
        return this;
    }

    public ArgumentBuilder<S> suggests(SuggestionProvider<S> provider) {
        this.suggestions = provider;
        return this;
    }

    public List<ArgumentBuilder<S>> getArguments() { return arguments; }

    public ToIntFunction<CommandContext<S>> getCommand() { return command; }

    /** Reads this node's word at the cursor, storing an argument's value; false, cursor unmoved, when it does not match. */
    public boolean parse(StringReader reader, Map<String, Object> values) {
        int start = reader.getCursor();
        try {
            if (type == null) {
                if (reader.readWord().equals(name)) return true;
            } else {
                Object value = type.parse(reader);
                if (!reader.canRead() || reader.peek() == ' ') {
                    values.put(name, value);
                    return true;
                }
            }
        } catch (RuntimeException notThisNode) {
            // falls through: the word is not this node's
        }
        reader.setCursor(start);
        return false;
    }

    /** Adds what this node offers for the word being typed. */
    public void suggest(CommandContext<S> context, String typed, List<String> into) {
        if (type == null) {
            if (name.startsWith(typed)) into.add(name);
        } else if (suggestions != null) {
            into.addAll(suggestions.getSuggestions(context, new SuggestionsBuilder(typed)).join());
        }
    }
}
