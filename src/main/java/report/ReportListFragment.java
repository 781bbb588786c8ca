package report;

import androidx.fragment.app.Fragment;

/**
 * Screen of CateActivity's TYPE 4 (showTransactions). No launcher opens that type, so it holds only
 * what CateActivity calls.
 */
public class ReportListFragment extends Fragment {

    public static ReportListFragment newInstance() {
        return new ReportListFragment();
    }
}
