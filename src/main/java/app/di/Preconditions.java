package app.di;

/**
 * Precondition checks for DI-related corner cases.
 */
public final class Preconditions {

  /**
   * Throws an {@link IllegalStateException} if the given {@code builderObject} is equal to {@code
   * null}
   */
  public static void checkBuilderRequirement(Object builderObject, Class clazz) {
    if (builderObject == null) {
      throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
    }
  }

  /**
   * Invokes {@code instance.getClass()}, so that a null instance throws a
   * {@link NullPointerException}, and returns the instance.
   */
  public static Object requireNonNullInstance(Object instance) {
    instance.getClass();
    return instance;
  }

  /**
   * Throws a {@link NullPointerException} with the given {@code message} if {@code instance} is
   * null, otherwise returns it.
   */
  public static Object checkNotNull(Object instance, String message) {
    if (instance == null) {
      throw new NullPointerException(message);
    }
    return instance;
  }

  private Preconditions() {}
}
