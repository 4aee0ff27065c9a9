// Stand-in for NeoForge 21.1 (ModConfigSpec): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;

/**
 * A list of typed config entries (path, default, comment, validity check) built with {@link Builder}.
 * Once a file is accepted (see ConfigTracker) values come from it; before that get() returns the default.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    @Nullable
    private volatile CommentedConfig loadedConfig;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Collections.unmodifiableMap(sectionComments);
    }

    public boolean isLoaded() {
        return loadedConfig != null;
    }

    @Override
    public boolean isCorrect(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            if (!value.isValid(read(config, value.path)) || !Objects.equals(config.getComment(value.path), value.comment)) {
                return false;
            }
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (!Objects.equals(config.getComment(section.getKey()), section.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void correct(CommentedConfig config) {
        // Only paths that the spec defines are checked or reset. Neither this method nor isCorrect
        // looks at keys in the file that no entry defines, so they are kept here. NeoForge counts
        // such keys as incorrect and removes them.
        for (ConfigValue<?> value : values) {
            if (!value.isValid(read(config, value.path))) {
                // missing, wrong type or out of range: back to the default
                config.set(value.path, value.defaultValue);
            }
            if (value.comment == null) {
                config.removeComment(value.path);
            } else {
                config.setComment(value.path, value.comment);
            }
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (read(config, section.getKey()) instanceof UnmodifiableConfig) {
                config.setComment(section.getKey(), section.getValue());
            }
        }
    }

    @Override
    public void acceptConfig(@Nullable CommentedConfig config) {
        this.loadedConfig = config;
        for (ConfigValue<?> value : values) {
            value.cached = null;
        }
    }

    /** Reads a path, treating a non-table in the middle of the path as missing. */
    @Nullable
    private static Object read(UnmodifiableConfig config, List<String> path) {
        UnmodifiableConfig current = config;
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = current.get(Collections.singletonList(path.get(i)));
            if (!(next instanceof UnmodifiableConfig table)) {
                return null;
            }
            current = table;
        }
        return current.get(Collections.singletonList(path.get(path.size() - 1)));
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Set<List<String>> usedPaths = new HashSet<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> pendingComment = new ArrayList<>();

        public Builder() {
        }

        /** Comment lines for the next define or push. */
        public Builder comment(String... comment) {
            pendingComment.addAll(Arrays.asList(comment));
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (!pendingComment.isEmpty()) {
                sectionComments.put(List.copyOf(currentPath), String.join("\n", pendingComment));
                pendingComment.clear();
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment(null)));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "defaultValue");
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), defaultValue, takeComment(null), type::isInstance, raw -> {
                @SuppressWarnings("unchecked")
                T t = (T) raw;
                return t;
            }));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, takeComment(rangeLine(min, max, Integer.MIN_VALUE, Integer.MAX_VALUE)), min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, takeComment(rangeLine(min, max, Long.MIN_VALUE, Long.MAX_VALUE)), min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, takeComment(rangeLine(min, max, -Double.MAX_VALUE, Double.MAX_VALUE)), min, max));
        }

        /** A list whose every element must pass elementValidator. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            List<? extends T> copy = List.copyOf(defaultValue);
            return add(new ConfigValue<>(fullPath(path), copy, takeComment(null),
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator),
                    raw -> {
                        @SuppressWarnings("unchecked")
                        List<? extends T> list = (List<? extends T>) raw;
                        return Collections.unmodifiableList(list);
                    }));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, build());
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalArgumentException("Missing pop() for " + currentPath);
            }
            ModConfigSpec spec = new ModConfigSpec(values, new LinkedHashMap<>(sectionComments));
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            if (!usedPaths.add(full)) {
                throw new IllegalArgumentException("Config value " + String.join(".", full) + " defined twice");
            }
            return List.copyOf(full);
        }

        @Nullable
        private String takeComment(@Nullable String extraLine) {
            List<String> lines = new ArrayList<>(pendingComment);
            pendingComment.clear();
            if (extraLine != null) {
                lines.add(extraLine);
            }
            return lines.isEmpty() ? null : String.join("\n", lines);
        }

        private static <N extends Number & Comparable<N>> String rangeLine(N min, N max, N lowest, N highest) {
            if (min.compareTo(lowest) == 0) {
                return "Range: < " + max;
            }
            if (max.compareTo(highest) == 0) {
                return "Range: > " + min;
            }
            return "Range: " + min + " ~ " + max;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** One entry; get() reads the loaded file, or returns the default before it is loaded. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        @Nullable
        private final String comment;
        private final Predicate<Object> validator;
        private final Function<Object, T> reader;
        @Nullable
        private ModConfigSpec spec;
        @Nullable
        private volatile T cached;

        ConfigValue(List<String> path, T defaultValue, @Nullable String comment, Predicate<Object> validator, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.reader = reader;
        }

        boolean isValid(@Nullable Object raw) {
            return raw != null && validator.test(raw);
        }

        @Override
        public T get() {
            CommentedConfig config = spec == null ? null : spec.loadedConfig;
            // Before a config is accepted, or if the value never went through build(), this stub
            // returns the default. NeoForge's ConfigValue.get throws in those cases instead, so
            // reading a value too early works here but fails in the real game.
            if (config == null) {
                return defaultValue;
            }
            T value = cached;
            if (value == null) {
                Object raw = read(config, path);
                // a loaded file has been corrected, but stay safe if it was not
                value = isValid(raw) ? reader.apply(raw) : defaultValue;
                cached = value;
            }
            return value;
        }

        @Override
        public String toString() {
            return String.join(".", path) + "=" + get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, @Nullable String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean, raw -> (Boolean) raw);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, @Nullable String comment, int min, int max) {
            super(path, defaultValue, comment, raw -> raw instanceof Integer i && i >= min && i <= max, raw -> (Integer) raw);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        // TOML numbers that fit an int are read back as Integer, so both are accepted
        LongValue(List<String> path, long defaultValue, @Nullable String comment, long min, long max) {
            super(path, defaultValue, comment,
                    raw -> (raw instanceof Long || raw instanceof Integer) && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max,
                    raw -> ((Number) raw).longValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, @Nullable String comment, double min, double max) {
            super(path, defaultValue, comment, raw -> raw instanceof Double d && d >= min && d <= max, raw -> (Double) raw);
        }
    }
}
