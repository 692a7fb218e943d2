// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A config: named values with defaults and ranges. Each value holds its default until set or
 * loaded from a file (lines "path = value"); a value in the file that does not fit falls back to
 * the default.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    /** Reads the file if it exists and keeps it for save(); a missing file is written with the defaults. */
    public void load(Path file) {
        this.file = file;
        if (!Files.exists(file)) { save(); return; }
        try {
            // Each line is split at its first '=' and matched to a value by its whole path string,
            // with one pair of surrounding quotes removed; unlike Forge, which parses the file as
            // TOML through NightConfig, this stub knows no tables, arrays or escapes.
            for (String line : Files.readAllLines(file)) {
                int eq = line.indexOf('=');
                if (line.isBlank() || line.trim().startsWith("#") || eq < 0) continue;
                String key = line.substring(0, eq).trim(), raw = line.substring(eq + 1).trim();
                if (raw.startsWith("\"") && raw.endsWith("\"") && raw.length() > 1) raw = raw.substring(1, raw.length() - 1);
                for (ConfigValue<?> v : values) if (v.getPath().equals(key)) v.load(raw);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every value to the file given to load(); does nothing before that. */
    public void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> v : values) {
            for (String c : v.comment) out.append("# ").append(c).append('\n');
            Object val = v.get();
            // Strings and enum names are written inside quotes with nothing escaped, and every
            // value goes on one flat line instead of a TOML table as Forge writes.
            out.append(v.getPath()).append(" = ").append(val instanceof String || val instanceof Enum ? "\"" + val + "\"" : val).append("\n\n");
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) { this.comment = lines; return this; }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = new String[0];
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean def) { return add(new BooleanValue(name, def)); }

        public IntValue defineInRange(String name, int def, int min, int max) { return add(new IntValue(name, def, min, max)); }

        public DoubleValue defineInRange(String name, double def, double min, double max) { return add(new DoubleValue(name, def, min, max)); }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) { return add(new EnumValue<>(name, def)); }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(new ArrayList<>(values)); }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final String path;
        private final T def;
        private final Function<String, T> parser;
        private final Predicate<T> valid;
        private T value;
        String[] comment = new String[0];

        ConfigValue(String path, T def, Function<String, T> parser, Predicate<T> valid) {
            this.path = path;
            this.def = def;
            this.parser = parser;
            this.valid = valid;
            this.value = def;
        }

        public String getPath() { return path; }

        @Override
        public T get() { return value; }

            public void set(T value) { this.value = value; }

        void load(String raw) {
            T parsed;
            try {
                parsed = parser.apply(raw);
            } catch (RuntimeException e) {
                parsed = null;
            }
            value = parsed != null && valid.test(parsed) ? parsed : def;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean def) {
            super(path, def, s -> s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null, v -> v != null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int def, int min, int max) {
            super(path, def, Integer::valueOf, v -> v >= min && v <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double def, double min, double max) {
            super(path, def, Double::valueOf, v -> v >= min && v <= max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T def) {
            super(path, def, s -> Enum.valueOf(def.getDeclaringClass(), s), v -> v != null);
        }
    }
}
