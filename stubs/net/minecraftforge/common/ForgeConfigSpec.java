// Stand-in for Forge's ForgeConfigSpec (Forge can't be had here): only what this mod calls.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The keys of one config file, with their defaults, checks and comments, built by {@link Builder}.
 * The values live in a TOML file attached with {@link #setConfig}: reading or setting a value before
 * that throws IllegalStateException, as in Forge. Setting a value writes the file at once.
 */
public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private final Set<List<String>> valuePaths = new HashSet<>();
    /** Every table that holds a value, so also those pushed without a comment. */
    private final Set<List<String>> sections = new HashSet<>();
    private final Map<List<String>, String> sectionComments;

    /** The loaded file; null until loaded. Guarded by this. */
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
        for (ConfigValue<?> v : values) {
            valuePaths.add(v.path);
            for (int i = 1; i < v.path.size(); i++) {
                sections.add(v.path.subList(0, i));
            }
        }
    }

    /**
     * Attaches the loaded file (null detaches it). Missing keys get their defaults, values of the
     * wrong type or out of range are reset to their defaults, unknown keys are dropped and comments
     * are written above their keys; if any of that changed the file, it is saved.
     */
    public synchronized void setConfig(@Nullable CommentedFileConfig config) {
        this.config = config;
        if (config != null && correct(config)) {
            config.save();
        }
    }

    public synchronized boolean isLoaded() {
        return config != null;
    }

    /** Writes the values to the file. */
    public synchronized void save() {
        loaded("save").save();
    }

    synchronized Object read(List<String> path) {
        return loaded("get " + String.join(".", path)).get(path);
    }

    synchronized void write(List<String> path, Object value) {
        CommentedFileConfig file = loaded("set " + String.join(".", path));
        file.set(path, value);
        file.save();
    }

    private CommentedFileConfig loaded(String what) {
        if (config == null) {
            throw new IllegalStateException("Cannot " + what + " before the config is loaded");
        }
        return config;
    }

    /** Brings the config in line with this spec; returns whether anything changed. */
    private boolean correct(CommentedConfig config) {
        String file = config instanceof CommentedFileConfig f ? f.getNioPath().getFileName().toString() : "config";
        boolean changed = false;
        // A plain value where a table belongs goes, so that the table's keys can be set.
        List<List<String>> tables = new ArrayList<>(sections);
        tables.sort(Comparator.comparingInt(List::size));
        for (List<String> table : tables) {
            Object there = config.get(table);
            if (there != null && !(there instanceof Config)) {
                config.remove(table);
                LOGGER.warn("{}: {} is not a table, removed", file, String.join(".", table));
                changed = true;
            }
        }
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            if (!v.validator.test(raw)) {
                config.set(v.path, v.correct(raw));
                if (raw != null) {
                    LOGGER.warn("{}: {} was not valid, corrected", file, String.join(".", v.path));
                }
                changed = true;
            }
            changed |= comment(config, v.path, v.comment);
        }
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
            changed |= comment(config, e.getKey(), e.getValue());
        }
        changed |= dropUnknown(config, config, List.of(), file);
        return changed;
    }

    private static boolean comment(CommentedConfig config, List<String> path, @Nullable String comment) {
        if (comment == null || comment.equals(config.getComment(path))) {
            return false;
        }
        config.setComment(path, comment);
        return true;
    }

    /** Removes the keys of table (found at path at) that this spec does not define. */
    private boolean dropUnknown(CommentedConfig root, Config table, List<String> at, String file) {
        boolean changed = false;
        for (String key : List.copyOf(table.valueMap().keySet())) {
            List<String> path = new ArrayList<>(at);
            path.add(key);
            if (sections.contains(path)) {
                changed |= dropUnknown(root, table.get(List.of(key)), path, file);
            } else if (!valuePaths.contains(path)) {
                root.remove(path);
                root.removeComment(path);
                LOGGER.warn("{}: unknown key {} removed", file, String.join(".", path));
                changed = true;
            }
        }
        return changed;
    }

    /** Defines the keys in order; comment and push apply to the next define or push. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        /** The comment for the next define or push; null for none. */
        private String comment;

        /** The comment for the next define or push, one string a line. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /** Enters a table (a dotted path enters each level). */
        public Builder push(String path) {
            current.addAll(split(path));
            if (comment != null) {
                sectionComments.put(List.copyOf(current), comment);
                comment = null;
            }
            return this;
        }

        /** Leaves the table entered last (one level). */
        public Builder pop() {
            if (current.isEmpty()) {
                throw new IllegalStateException("pop() without a push()");
            }
            current.remove(current.size() - 1);
            return this;
        }

        /** A value of the default's class. */
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "defaultValue");
            return add(new ConfigValue<>(at(split(path)), () -> defaultValue,
                    o -> defaultValue.getClass().isInstance(o), takeComment()));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(at(split(path)), defaultValue, takeComment()));
        }

        /** An int from min to max; the range is added to the comment. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            String range = "Range: " + min + " ~ " + max;
            String text = takeComment();
            return add(new IntValue(at(split(path)), defaultValue, min, max,
                    text == null ? range : text + "\n" + range));
        }

        /**
         * A list, possibly empty, whose elements all pass elementValidator. Elements that fail it are
         * dropped when the file is loaded; a value that is not a list is reset to the default.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(new ListValue<>(at(path), defaultSupplier, elementValidator, takeComment()));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values, sectionComments);
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String takeComment() {
            String text = comment;
            comment = null;
            return text;
        }

        private List<String> at(List<String> path) {
            List<String> full = new ArrayList<>(current);
            full.addAll(path);
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** One key of the spec. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        @Nullable
        private final String comment;
        /** Set by {@link Builder#build}. */
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator,
                @Nullable String comment) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.comment = comment;
        }

        /**
         * The value in the file.
         *
         * @throws IllegalStateException before the config is loaded
         */
        @SuppressWarnings("unchecked")
        public T get() {
            return (T) spec().read(path);
        }

        /**
         * Sets the value and writes the file.
         *
         * @throws IllegalStateException before the config is loaded
         */
        public void set(T value) {
            spec().write(path, value);
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** What an invalid raw value in the file becomes. */
        Object correct(@Nullable Object raw) {
            return getDefault();
        }

        private ForgeConfigSpec spec() {
            if (spec == null) {
                throw new IllegalStateException("Cannot use config value " + String.join(".", path)
                        + " before its spec is built");
            }
            return spec;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, @Nullable String comment) {
            super(path, () -> defaultValue, o -> o instanceof Boolean, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, () -> defaultValue, o -> o instanceof Integer i && i >= min && i <= max, comment);
        }
    }

    private static final class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator,
                @Nullable String comment) {
            super(path, defaultSupplier, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator), comment);
            this.elementValidator = elementValidator;
        }

        /** A list keeps its valid elements; anything else becomes the default. */
        @Override
        Object correct(@Nullable Object raw) {
            return raw instanceof List<?> l
                    ? new ArrayList<>(l.stream().filter(elementValidator).toList())
                    : getDefault();
        }
    }
}
