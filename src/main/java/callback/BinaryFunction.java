package callback;

/**
 * Represents a function that accepts two arguments that need not be of the same type and returns
 * result.
 *
 * @param <T> the type of the argument to the operation
 * @param <U> the type of the argument to the operation
 * @param <R> result type
 */
public interface BinaryFunction<T, U, R> {

    /**
     * Takes both arguments in one call; the result type is independent of either argument type.
     */
    R apply(T t, U u);
}
