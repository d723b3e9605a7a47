// Stand-in for Forge's LazyOptional (Forge can't be had here): only what this mod calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** A value made when first asked for, or none. */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    @Nullable
    private final Supplier<T> supplier;
    @Nullable
    private T value;
    private boolean resolved;

    private LazyOptional(@Nullable Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(@Nullable Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    /**
     * Resolves without any lock, unlike Forge, whose LazyOptional resolves under a lock so that
     * the supplier runs once even when several threads ask at once.
     */
    @Nullable
    private T get() {
        if (!resolved) {
            value = supplier == null ? null : supplier.get();
            resolved = true;
        }
        return value;
    }

    public boolean isPresent() {
        return get() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = get();
        if (v != null) consumer.accept(v);
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(get());
    }

    public T orElse(T other) {
        T v = get();
        return v != null ? v : other;
    }

    public T orElseThrow() {
        return resolve().orElseThrow();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> error) throws X {
        T v = get();
        if (v == null) throw error.get();
        return v;
    }
}
