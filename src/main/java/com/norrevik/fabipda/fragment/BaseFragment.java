/*
 * Provides a base for the app's fragments, which inflate whatever layout id a subclass returns
 * from getLayoutId. When the fragment attaches, onAttach stores the host as a BaseActivity,
 * creates a PrefsHelper on it, takes two shared helpers from the App instance and applies the app
 * locale, so these fields are usable from then on. A single KProgressHUD field holds the current
 * spinner: each show call dismisses the previous one first, and dismissProgress closes it.
 * Day-boundary helpers return today's date with the time set to the first or last second.
 */
package com.norrevik.fabipda.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.DataHelper;
import com.norrevik.fabipda.bussiness.ImageLoader;
import com.norrevik.fabipda.util.PrefsHelper;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Calendar;
import java.util.Date;

public class BaseFragment extends Fragment  {
	protected PrefsHelper prefs;
	protected KProgressHUD progressHud;

	protected BaseActivity activity;
	protected final String tag = getClass().getSimpleName();
	protected Handler handler = new Handler();
	protected ImageLoader userManager;
	protected DataHelper dataManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflates with a null parent, so the layout's root does not get layout_ attributes
		// resolved against the container, and the view is not attached here.
		return inflater.inflate(getLayoutId(), null);
	}

	public void dismissProgress() {
		// The null and isShowing checks make this a no-op when no spinner exists or it is already
		// gone.
		if (progressHud != null && progressHud.isShowing()) {
			progressHud.dismiss();
		}
	}

	public Date getEndOfDay() {
		// Only hour, minute and second are changed, so the date and the millisecond field come
		// from the current instant in the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		return calendar.getTime();
	}

	public Date getStartOfDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar.getTime();
	}

	/**
	 * Subclasses override this to pick their own layout, and onCreateView uses whatever it
	 * returns.
	 */
	protected int getLayoutId() {
		return R.layout.fragment_foodbook;
	}

	public void leaveScreen() {
		activity.navigateBack();
	}

	public void showProgress(Activity activity) {

		// Dismissing first keeps at most one spinner on screen, since the field is about to be
		// overwritten and an older HUD would otherwise be left showing with no reference to it.
		dismissProgress();

		progressHud = KProgressHUD.create(activity)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setDimAmount(0.5f);

		progressHud.show();
	}

	public void showProgressCancelable(Activity activity, boolean cancelable) {

		dismissProgress();

		progressHud = KProgressHUD.create(activity)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setDimAmount(0.5f);

		// Same spinner as showProgress, except that the caller decides whether the user can cancel
		// it.
		progressHud.setCancellable(cancelable);
		progressHud.show();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException if the host activity is not a BaseActivity, and
		// leaveScreen depends on this field.
		this.activity = (BaseActivity) activity;
		prefs = new PrefsHelper(this.activity);

		App application = (App) this.activity.getApplication();
		userManager = application.getStoreBussiness();
		dataManager = application.getOrderBussiness();

		App.getInstance().applyLocaleTo(getContext());
	}

}
