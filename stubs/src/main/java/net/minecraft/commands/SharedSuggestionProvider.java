// Stand-in for Minecraft: SharedSuggestionProvider (permission check; the console does not complete, so suggestions are empty).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    boolean m_6761_(int level);

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> names, SuggestionsBuilder b) { return CompletableFuture.completedFuture(new Suggestions()); }
    static CompletableFuture<Suggestions> m_82967_(String[] names, SuggestionsBuilder b) { return CompletableFuture.completedFuture(new Suggestions()); }
}
