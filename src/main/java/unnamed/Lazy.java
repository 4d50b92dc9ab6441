/*
 * Implements kotlin.Lazy by holding a lazy built with LazyKt.lazy, which runs the initializer at
 * most once under a lock and returns the cached value afterwards.
 */
package unnamed;

import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/** `by lazy`: hands on to kotlin's synchronized lazy. */
public final class Lazy<T> implements kotlin.Lazy<T> {
    private final kotlin.Lazy<T> delegate;

    public Lazy(Function0<? extends T> initializer) {
        this.delegate = LazyKt.lazy(initializer);
    }

    @Override
    public T getValue() {
        return delegate.getValue();
    }

    @Override
    public boolean isInitialized() {
        return delegate.isInitialized();
    }
}
