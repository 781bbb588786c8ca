package menu;

import androidx.fragment.app.Fragment;

/**
 * Screen of CateActivity's TYPE 2 (showReceipt). No launcher opens that type, so it holds only what
 * CateActivity calls.
 */
public class FrameMenuFragment extends Fragment {

    public static FrameMenuFragment newInstance() {
        return new FrameMenuFragment();
    }
}
