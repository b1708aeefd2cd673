// Stand-in for Brigadier: the builder handed to a suggestion provider (the console does not complete).
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
