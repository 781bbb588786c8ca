package app.di;

/**
 * A {@link Factory} implementation that always returns the same, non-null instance.
 */
public final class ConstantFactory  implements Factory{

  private static final ConstantFactory NULL_INSTANCE = new ConstantFactory(null);

  private final Object instance;

  private ConstantFactory(Object instance) {
    this.instance = instance;
  }

  /**
   * Returns a factory that always supplies {@code instance}, which must not be null.
   */
  public static Factory of(Object instance) {
    return new ConstantFactory(Preconditions.checkNotNull(instance, "instance cannot be null"));
  }

  @Override
  public Object get() {
    return instance;
  }
}
