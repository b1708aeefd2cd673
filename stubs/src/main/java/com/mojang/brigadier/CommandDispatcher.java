// Stand-in for Brigadier: the command tree; parses a typed line (without the slash) and runs its command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);
    private record Match<S>(CommandNode<S> node, Map<String, Object> args) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // Returns the node now in the tree, which is the merged one when the literal was already
        // registered, while Brigadier returns the newly built node even then.
        for (CommandNode<S> child : root.getChildren()) if (child.getName().equals(command.getLiteral())) return child;
        throw new IllegalStateException();
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = descend(root, new StringReader(input), source, new HashMap<>());
        return match.node().getCommand().run(new CommandContext<>(source, match.args()));
    }

    private Match<S> descend(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw new CommandSyntaxException(node == root ? "Empty command"
                    : "Incomplete command '" + reader.getString() + "', expected: " + usages(node, source));
            return new Match<>(node, args);
        }
        if (node != root) {
            if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at '" + reader.getRemaining() + "'");
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        int bestAt = -1;
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        // Here a literal that matches but fails deeper falls back to its argument siblings, while
        // Brigadier tries only the matching literal whenever one exists.
        children.sort(Comparator.comparing(c -> c.getType() != null));
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> next = new HashMap<>(args);
            try {
                if (child.getType() == null) {
                    String rest = reader.getRemaining(), name = child.getName();
                    if (!rest.startsWith(name) || rest.length() > name.length() && rest.charAt(name.length()) != ' ') continue;
                    reader.setCursor(start + name.length());
                } else {
                    next.put(child.getName(), child.getType().parse(reader));
                }
                return descend(child, reader, source, next);
            } catch (CommandSyntaxException e) {
                if (reader.getCursor() > bestAt) { best = e; bestAt = reader.getCursor(); }
            }
        }
        if (best != null) throw best;
        String word = reader.getRemaining().split(" ", 2)[0];
        throw new CommandSyntaxException(node == root ? "Unknown command: " + word
                : "Unknown argument '" + word + "' in '" + reader.getString() + "', expected: " + usages(node, source));
    }

    private String usages(CommandNode<S> node, S source) {
        return node.getChildren().stream().filter(c -> c.canUse(source)).map(CommandNode::getUsageText).collect(Collectors.joining(" | "));
    }
}
