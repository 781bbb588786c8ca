/*
 * Interface joining Provider and Callback with get and getSource; the nested Source joins Accessor
 * and Callback.
 */
package app.listener;

import app.callback.Callback;

public interface Provider2 extends Provider, Callback {
    Object get();

    Source getSource();

    public static interface Source extends Accessor, Callback {
    }
}
