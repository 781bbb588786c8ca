package viewtree;

import androidx.annotation.IdRes;

/**
 * Holds a generated view id resource.
 */
public final class ViewTreeIds {

    /**
     * Private constructor: the class only holds a constant.
     */
    private ViewTreeIds() {
    }

    @IdRes
    public static final int view_tree_view_model_store_owner = 2131363261;
}
