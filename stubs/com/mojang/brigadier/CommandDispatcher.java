// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees, runs typed input word by word
// and lists the suggestions for its last word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        String[] words = input.split(" ");
        ArgumentBuilder<S, ?> node = walk(words, words.length, arguments);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Takes the raw input string, where Brigadier's version takes ParseResults.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source)
            throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        String[] words = input.split(" ", -1);
        String last = words[words.length - 1];
        SuggestionsBuilder builder = new SuggestionsBuilder(input, input.length() - last.length());
        ArgumentBuilder<S, ?> node = walk(words, words.length - 1, arguments);
        if (node != null) {
            CommandContext<S> context = new CommandContext<>(source, arguments);
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                child.listSuggestions(context, builder);
            }
        }
        return builder.buildFuture();
    }

    /** Follows the first count words down from the root; null when a word matches no node. */
    private ArgumentBuilder<S, ?> walk(String[] words, int count, Map<String, Object> arguments) {
        ArgumentBuilder<S, ?> node = root;
        for (int i = 0; i < count && node != null; i++) {
            ArgumentBuilder<S, ?> parent = node;
            node = null;
            // Takes the first child, in registration order, that parses the word and never goes
            // back to its siblings when a later word fails. Brigadier instead tries every matching
            // branch.
            for (ArgumentBuilder<S, ?> child : parent.getArguments()) {
                if (child.parse(words[i], arguments)) {
                    node = child;
                    break;
                }
            }
        }
        return node;
    }
}
