package okhttp3;

/**
 * Sends through a (bytes) or b (text) and stops through close with a code and reason, each
 * returning a boolean.
 */
public interface j0_2 {

    public interface a_2 {
        j0_2 b(d0_2 request, k0_2 listener);
    }

    boolean a(okio.f_2 bytes);

    boolean b(String text);

    boolean close(int code, String reason);
}
