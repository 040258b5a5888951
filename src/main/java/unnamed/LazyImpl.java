/*
 * Builds a value once on first use: double-checked locking lets a thread that comes after the
 * first build read the value without taking the lock.
 */
package unnamed;

import kotlin.Lazy;

/** Computes its value with the provider on the first getValue, once, and keeps it. */
public final class LazyImpl implements Lazy<Object> {
    private Provider provider;
    private volatile Object value;

    public LazyImpl(Provider provider) {
        this.provider = provider;
    }

    @Override
    public Object getValue() {
        // Fast path: once provider is null, the value is already set and no lock is taken.
        if (provider != null) {
            synchronized (this) {
                // The check is repeated under the lock, so two threads that both passed the first
                // check still run the provider only once.
                if (provider != null) {
                    // If get throws, provider stays set and the next getValue tries again.
                    value = provider.get();
                    // Clearing the provider marks the value as built and drops the reference to
                    // the provider.
                    provider = null;
                }
            }
        }
        return value;
    }

    @Override
    public boolean isInitialized() {
        return provider == null;
    }
}
