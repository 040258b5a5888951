/*
 * Provides a value on demand; LazyImpl calls get at most once.
 */
package unnamed;

/** Computes a value on request. */
public interface Provider {
    Object get();
}
