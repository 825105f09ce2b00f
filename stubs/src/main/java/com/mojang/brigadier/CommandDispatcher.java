// Stand-in for Mojang brigadier's CommandDispatcher (not served by Maven Central). The builders serve
// as the command tree: a typed line is split into words and walked through literal and argument
// nodes; a node whose requirement refuses the source is not seen, as in brigadier.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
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
        ArgumentBuilder<S, ?> node = walk(input, source, arguments);
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * What tab completion offers after the last space of the line: the visible literals and the
     * suggestions of the visible arguments at that point.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        // Brigadier's getCompletionSuggestions takes a ParseResults and filters literals by the
        // partly typed word. This stub takes the raw line and drops everything after its last
        // space, so nothing is filtered.
        ArgumentBuilder<S, ?> node = walk(input.substring(0, Math.max(0, input.lastIndexOf(' '))), source, arguments);
        SuggestionsBuilder builder = new SuggestionsBuilder();
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                builder.suggest(literal.getLiteral());
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                @SuppressWarnings("unchecked")
                SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                provider.getSuggestions(new CommandContext<>(source, arguments), builder);
            }
        }
        return builder.buildFuture();
    }

    private ArgumentBuilder<S, ?> walk(String line, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        for (String word : line.trim().split(" +")) {
            if (word.isEmpty()) {
                continue;
            }
            node = child(node, word, source, arguments);
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + line);
            }
        }
        return node;
    }

    /** Literals win over arguments, as in brigadier. */
    private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String word, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                    && child.getRequirement().test(source)) {
                return child;
            }
        }
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                // Each argument is one space-free word, and only the first argument child allowed
                // for the source is tried. Brigadier reads arguments from a StringReader and tries
                // every matching child.
                arguments.put(argument.getName(), argument.getType().parse(word));
                return child;
            }
        }
        return null;
    }
}
