/*
 * Serves as a base for list screens. onCreateView finds a RecyclerView and gives it a vertical
 * LinearLayoutManager, then finds the error text, loading bar and root view. If the layout has a
 * SwipeRefreshLayout, it wires that to this class's onRefresh with a red spinner. The isLoading
 * and page fields hold paging state for subclasses; nothing here changes them.
 */
package com.norrevik.fabipda.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrevik.fabipda.R;

public class ListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected ProgressBar loadingBar;
	protected TextView errorText;
	protected View layoutRoot;
	/**
	 * Starts false and page starts at 1; subclasses are expected to update both while they load
	 * pages.
	 */
	protected boolean isLoading = false;
	protected int page = 1;
	protected SwipeRefreshLayout swipeRefresh;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The recycler view is required, because it is used without a null check, while the swipe
		// layout below is optional.
		recyclerView = (RecyclerView) v.findViewById(R.id.listRecyle);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);

		errorText = (TextView) v.findViewById(R.id.error);
		loadingBar = (ProgressBar) v.findViewById(R.id.loading);
		layoutRoot = v.findViewById(R.id.layout_root);

		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refesh);
		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeResources(R.color.red);
		}
		return v;
	}

	@Override
	protected int getLayoutId() {
		 // Default layout for subclasses that do not override it.
		 return R.layout.fragment_history_shift;
	}

	/**
	 * Pulling to refresh does nothing here; subclasses override this to reload, and they decide
	 * when to stop the spinner.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
