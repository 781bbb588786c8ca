/*
 * Shows a web page in a WebView with a toolbar that displays the page title, a loading bar and a
 * close button. Links open inside the same view, and the back key steps back through page history
 * before it reaches the activity. Menu items are built in onCreate from the URL. onCreateView
 * creates the WebView, destroying any earlier one. The WebView is paused and resumed with the
 * fragment and destroyed in onDestroy.
 */
package com.norrevik.fabipda.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.dialog.fragment.OverflowMenuPopup;
import com.norrevik.fabipda.model.MenuItem2;

import listener.ItemSelectListener;

import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends BaseFragment implements ItemSelectListener {

	/**
	 * Used when the no-argument constructor runs; the framework calls that constructor when it
	 * re-creates a fragment, so a re-created instance loads this value instead of the URL passed
	 * to newInstance.
	 */
	private String url = "homepage.example";
	private WebView webView;
	private View toolbar;
	private View moreButton;
	private View closeButton;
	private TextView titleText;
	private ProgressBar progressBar;
	private boolean isPageLoaded;
	ArrayList menuItems;

	/**
	 * Item ids 1 (share) and 2 (copy) are what onMenuItemClick receives. The copy item stores the
	 * URL as it was when onCreate ran.
	 */
	private void initMenuItems() {
		menuItems = new ArrayList<>();

		MenuItem2 shareItem = new MenuItem2();
		shareItem.setId(1);
		shareItem.setTitle(activity.getString(R.string.web_pop_sharelink));
		menuItems.add(shareItem);

		MenuItem2 single = new MenuItem2();
		single.setId(2);
		single.setTag(url);
		single.setTitle(activity.getString(R.string.web_pop_copylink));
		menuItems.add(single);
	}

	public static WebViewFragment newInstance(String url) {
		return  new WebViewFragment(url);
	}

	@SuppressLint("ValidFragment")
	public WebViewFragment(String url) {
		this.url = url;
	}

	@SuppressLint("ValidFragment")
	public WebViewFragment() {
	}

	private class LinkWebViewClient extends android.webkit.WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading in the same view keeps link navigation inside this
			// WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

	}

	private void setupToolbar(View v) {
		toolbar = v.findViewById(R.id.ab_webview);
		moreButton = toolbar.findViewById(R.id.ab_more_btn);
		closeButton = toolbar.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
		titleText = (TextView) toolbar.findViewById(R.id.ab_title);
		progressBar = (ProgressBar) toolbar.findViewById(R.id.loading);
		// The overflow button starts hidden, so the popup below only opens if the button is made
		// visible.
		moreButton.setVisibility(View.GONE);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OverflowMenuPopup menu = OverflowMenuPopup
						.create(activity, webView, WebViewFragment.this, menuItems);
				menu.show();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webview, null);

		// When the view is rebuilt, the previous WebView is destroyed before the field points at
		// the new one.
		if (webView != null) {
			webView.destroy();
		}

		webView = (WebView) v.findViewById(R.id.webview);
		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key first steps back through page history, one page per press: both its
				// down and up events are consumed, and the up event goes back. On the first page it
				// is not consumed.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						webView.goBack();
					}
					return true;
				}
				return false;
			}
		});

		webView.setWebViewClient(new LinkWebViewClient());
		webView.loadUrl(url);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);

				progressBar.setProgress(progress);

				String title = view.getTitle();
				// An empty page title falls back to the current URL.
				if ("".equals(title))
					title = view.getUrl();
				titleText.setText(title);

				// The bar is hidden once progress reaches 95; for example, 94 keeps it visible and
				// 95 hides it.
				progressBar.setVisibility(progress < 95 ? View.VISIBLE : View.INVISIBLE);
			}
		});

		isPageLoaded = true;
		webView.getSettings().setJavaScriptEnabled(true);

		setupToolbar(v);

		return v;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// Setting the field to null means a later onCreateView finds no old WebView to
			// destroy.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		isPageLoaded = false;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView pauses after the fragment and resumes before it in onResume, so it is active
		// only while the fragment is resumed.
		webView.onPause();
	}

	@Override
	public void onResume() {
		webView.onResume();
		super.onResume();
	}

	@Override
	public void onMenuItemClick(int position, int itemId) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMenuItems();
	}
}
