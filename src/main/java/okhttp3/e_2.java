/*
 * A cloneable unit with execute, cancel, isCanceled, request, timeout and F, plus a nested a_2
 * that builds one from a d0_2.
 */
package okhttp3;

public interface e_2 extends Cloneable {

    public interface a_2 {
        e_2 a(d0_2 request);
    }

    void F(f_2 callback);

    void cancel();

    f0_2 execute();

    boolean isCanceled();

    d0_2 request();

    okio.a0_2 timeout();
}
