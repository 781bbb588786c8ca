/*
 * Holds one Android resource id as a compile-time constant; the class cannot be instantiated.
 */
package app.resources;

public final class AndroidResIds {
    public static final int view_tree_saved_state_registry_owner = 2131363260;

    private AndroidResIds() {
    }
}
