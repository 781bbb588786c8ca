package app.di;

import javax.inject.Provider;

/**
 * A {@link Provider} implementation that memoizes the result of another {@link Provider} using
 * lazy initialization. Once an instance has been stored, the {@linkplain #delegate} provider is
 * no longer invoked.
 */
public final class ScopedProvider implements Provider{

  private static final Object UNINITIALIZED = new Object();

  private volatile Provider delegate;
  private volatile Object instance = UNINITIALIZED;

  private ScopedProvider(Provider<Object> delegate) {
    this.delegate = delegate;
  }

  /**
   * Wraps the given {@link Provider} {@code delegate} by returning a new {@link ScopedProvider} that
   * wraps it, or the provider itself if it is already an instance of {@link ScopedProvider}.
   */
  @SuppressWarnings("unchecked")
  public static Provider wrap(Provider provider) {
    Preconditions.requireNonNullInstance(provider);
    return provider instanceof ScopedProvider
           ? provider
           : new ScopedProvider(provider);
  }

  /**
   * Returns the given {@code newInstance}, but only if it is a no-op to memoize it or consistent
   * with the {@code currentInstance}, otherwise throwing an {@link IllegalStateException} due to
   * recursive invocation.
   */
  public static Object checkNotRecursive(Object currentInstance, Object newInstance) {
    boolean memoized = currentInstance != UNINITIALIZED
        && !(currentInstance instanceof PackageRecordMapper);
    if (memoized && currentInstance != newInstance) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning "
              + "different results: "
              + currentInstance
              + " & "
              + newInstance
              + ". This is likely due to a "
              + "circular dependency.");
    }
    return newInstance;
  }

  @Override
  public Object get() {
    // Skips synchronization once the instance is initialized, and checks that a reentrant call
    // of the delegate did not store a different instance.
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          instance = checkNotRecursive(instance, result);
          // The delegate is no longer needed.
          delegate = null;
        }
      }
    }
    return result;
  }
}
