// Stand-in for Forge: config spec with typed values; load() reads a small TOML file ([sections], key = value), again when it changes.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private long stamp;
    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = values; values.forEach(v -> v.spec = this); }

    /** Like Forge's config file watcher: a changed file is read again. */
    private void refresh() {
        // Checked on the calling thread at each get; Forge's file watcher reloads in the
        // background and posts a reloading event.
        if (file != null && file.toFile().lastModified() != stamp) load(file);
    }

    /** Sets every value from the file when present (bad or out-of-range entries keep the default), else the defaults. */
    public void load(Path file) {
        // The file is only read, never written; Forge creates a missing file from the defaults and
        // saves corrected values back.
        this.file = file;
        stamp = file.toFile().lastModified();
        Map<String, String> raw = new HashMap<>();
        if (Files.isRegularFile(file)) {
            try {
                String section = "";
                for (String line : Files.readAllLines(file)) {
                    line = stripComment(line).trim();
                    if (line.isEmpty()) continue;
                    // Only single-line key = value entries and [section] headers are understood;
                    // TOML arrays, inline tables and multi-line strings, which Forge's parser
                    // handles, are not.
                    if (line.startsWith("[")) { section = line.replaceAll("^\\[+|\\]+$", "").trim() + "."; continue; }
                    int eq = line.indexOf('=');
                    if (eq > 0) raw.put(section + unquote(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
                }
            } catch (IOException e) {
                System.err.println("[config] cannot read " + file + ": " + e);
            }
        }
        for (ConfigValue<?> v : values) v.set(raw.get(v.path), file);
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == '#' && !quoted) return line.substring(0, i);
        }
        return line;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * Comments are dropped; Forge writes them into the config file.
         */
        public Builder comment(String... lines) { return this; }
        public Builder push(String name) { path.addLast(name); return this; }
        public Builder pop() { path.removeLast(); return this; }

        private String key(String name) { return path.isEmpty() ? name : String.join(".", path) + "." + name; }
        private <V extends ConfigValue<?>> V add(V v) { values.add(v); return v; }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(key(name), def));
        }
        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(key(name), def, min, max));
        }
        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(key(name), def, min, max));
        }
        public ForgeConfigSpec build() { return new ForgeConfigSpec(List.copyOf(values)); }
    }

    public static class ConfigValue<T> {
        final String path;
        private final T def;
        private final Function<String, T> parse;
        private final Comparable<T> min, max;
        private T value;
        private ForgeConfigSpec spec;

        ConfigValue(String path, T def, Function<String, T> parse, Comparable<T> min, Comparable<T> max) {
            this.path = path; this.def = def; this.parse = parse; this.min = min; this.max = max; value = def;
        }

        void set(String raw, Path file) {
            value = def;
            if (raw == null) return;
            try {
                T v = parse.apply(unquote(raw));
                if (v == null || min != null && (min.compareTo(v) > 0 || max.compareTo(v) < 0)) throw new IllegalArgumentException();
                value = v;
            } catch (RuntimeException e) {
                System.err.println("[config] " + file + ": " + path + " = " + raw + " is invalid; using " + def);
            }
        }

        public T get() { if (spec != null) spec.refresh(); return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean def) {
            super(path, def, s -> s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null, null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int def, int min, int max) { super(path, def, Integer::valueOf, min, max); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double def, double min, double max) { super(path, def, Double::valueOf, min, max); }
    }
}
