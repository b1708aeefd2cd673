// Stand-in for Brigadier: a list of suggested completions.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;
    public Suggestions(List<String> list) { this.list = list; }
}
