package okhttp3;

/**
 * intercept takes a nested a_2, which exposes d0_2, j_2 and e_2 and maps a d0_2 to an f0_2.
 */
public interface y_2 {

    public interface a_2 {
        f0_2 a(d0_2 request);

        j_2 b();

        e_2 call();

        d0_2 request();
    }

    f0_2 intercept(a_2 chain);
}
