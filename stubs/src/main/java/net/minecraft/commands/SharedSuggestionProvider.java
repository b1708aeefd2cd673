// Stand-in for Minecraft: SharedSuggestionProvider (permission check; suggesting names that start with the typed text).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    boolean m_6761_(int level);

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> names, SuggestionsBuilder b) {
        String typed = b.getRemainingLowerCase();
        for (String s : names) if (s.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) b.suggest(s);
        return b.buildFuture();
    }
    static CompletableFuture<Suggestions> m_82967_(String[] names, SuggestionsBuilder b) { return m_82970_(Arrays.asList(names), b); }
}
