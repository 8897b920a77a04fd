/* Stand-in for Brigadier's CommandDispatcher: holds the command tree, runs command lines and completes them. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs a command line (without its leading slash); throws when it names no complete command. */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = walk(new StringReader(input), arguments, source, null);
        if (node == null || node.getCommand() == null)
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        return node.getCommand().applyAsInt(new CommandContext<>(source, arguments));
    }

    /** The completions offered for the last word of a partial command line. */
    public List<String> suggest(String input, S source) {
        List<String> suggestions = new ArrayList<>();
        walk(new StringReader(input), new HashMap<>(), source, suggestions);
        return suggestions;
    }

    /**
     * Follows the tree word by word and returns the node reached, or null where no node matches.
     * With {@code suggestions}, stops at the last word and collects what the nodes there offer for it.
     */
    private ArgumentBuilder<S> walk(StringReader reader, Map<String, Object> arguments, S source, List<String> suggestions) {
        ArgumentBuilder<S> node = root;
        while (true) {
            if (suggestions != null && reader.getRemaining().indexOf(' ') < 0) {
                for (ArgumentBuilder<S> child : node.getArguments())
                    child.suggest(new CommandContext<>(source, arguments), reader.getRemaining(), suggestions);
                return node;
            }
            if (!reader.canRead()) return node;
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : node.getArguments()) {
                if (child.parse(reader, arguments)) {
                    next = child;
                    break;
                }
            }
            if (next == null) return null;
            node = next;
            if (reader.canRead()) reader.skip(); // the space between words
        }
    }
}
