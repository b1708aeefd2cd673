// Stand-in for Brigadier: the completions a suggestion provider answers (the console does not complete).
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
