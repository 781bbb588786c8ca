/*
 * Shows the stored areas in a RecyclerView with a header and a create button. onCreate gets the
 * data source, onCreateView looks up the views and gives the list a linear layout manager, and
 * onActivityCreated then wires listeners, styles the header, attaches the adapter and loads the
 * data. The areas list is shared with the adapter, so loading refills it in place, and initAdapter
 * has to run before loadAreas, which notifies that adapter.
 */
package app.ui.area;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ActivityTableAdapter;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.model.table.AreaInfo;

import java.util.ArrayList;

public class AreaManageFragment extends BaseFragment {
  private View headerLayout;
  private ImageView iconButton;
  private TextView headerText;
  private TextView createAreaButton;
  private RecyclerView recyclerView;
  private ActivityTableAdapter areaAdapter;
  /**
   * The adapter keeps this same list, so it must be cleared and refilled rather than replaced with
   * a new list.
   */
  private ArrayList areas = new ArrayList();
  private AreaDataSource areaDatabase;

  private void initAdapter() {
    areaAdapter = new ActivityTableAdapter(activity, areas, (areaInfo) -> {
      onAreaSelected(areaInfo);
    });
    recyclerView.setAdapter(areaAdapter);
    areaAdapter.notifyDataSetChanged();
  }

  private void initListeners() {
    // With the app flag on, the back icon is hidden; otherwise it is shown and goes back through
    // the activity.
    if (App.getInstance().isEnabled()) {
      iconButton.setVisibility(View.GONE);
    } else {
      iconButton.setVisibility(View.VISIBLE);
      iconButton.setOnClickListener(AreaManageFragment.this::onBackClicked);
    }
    createAreaButton.setOnClickListener(AreaManageFragment::onCreateAreaClicked);
  }

  private static void onCreateAreaClicked(View view) {
  }

  private static void onAreaSelected(AreaInfo areaInfo) {
  }

  private void initHeader() {
    headerText.setText(activity.getString(R.string.area_manage));
    // Header colors and centering change only when the flag is on; otherwise the layout's own
    // styling stays.
    if (App.getInstance().isEnabled()) {
      headerLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_bar));
      headerText.setTextColor(getResources().getColor(R.color.white));
      headerText.setGravity(Gravity.CENTER);
    }
  }

  private void onBackClicked(View view) {
    activity.onBackPressed();
  }

  private void loadAreas() {
    // Clearing first means each reload, including one after the view is recreated for a retained
    // instance, shows the database contents once with no duplicates.
    areas.clear();
    ArrayList listAreaInfo = areaDatabase.getAllAreas();
    areas.addAll(listAreaInfo);
    areaAdapter.notifyDataSetChanged();
  }

  public static AreaManageFragment newInstance() {
    return new AreaManageFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View v = super.onCreateView(inflater, container, savedInstanceState);
    iconButton = (ImageView) v.findViewById(R.id.btn_icon1);
    headerText = (TextView) v.findViewById(R.id.header_text);
    headerLayout = v.findViewById(R.id.headerLayout);
    createAreaButton = (TextView) v.findViewById(R.id.create_area);
    recyclerView = (RecyclerView) v.findViewById(R.id.listRecyle);
    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    return v;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_area_manage;
  }



  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initListeners();
    initHeader();
    initAdapter();
    loadAreas();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // A retained instance keeps its fields across configuration changes and is not created again,
    // so this runs once while onActivityCreated can run again.
    setRetainInstance(true);
    areaDatabase = AreaDataSource.getInstance(activity);
  }

}
