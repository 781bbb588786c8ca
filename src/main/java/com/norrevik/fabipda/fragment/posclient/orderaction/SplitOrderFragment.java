/*
 * Shows a dialog that moves chosen quantities of sale lines into a separate list for a split
 * order. newInstance keeps the caller's own detail objects, not copies, and setupSplitList sets
 * each split quantity to the full quantity before SaleDetailHeaderAdapter shows them. On confirm,
 * splitSelectedDetails checks that both a split part and a remaining part will exist. It then
 * builds copies with new ids for the split side, shrinks or removes the originals and passes both
 * lists to SplitListener.onSplit. Because the originals are edited in place, the caller's objects
 * change too.
 */
package com.norrevik.fabipda.fragment.posclient.orderaction;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.SaleDetailHeaderAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

public class SplitOrderFragment extends BaseDialog {

	private ImageView closeButton21;
	private TextView headerText23;
	private RecyclerView itemList;
	private View rootView25;

	/**
	 * Holds the same DmSaleDetail objects that the caller passed in. Lines that are fully split
	 * are removed from this list, not from the caller's list.
	 */
	private ArrayList saleDetails = new ArrayList();
	private ArrayList splitDetails = new ArrayList();
	private SaleDetailHeaderAdapter splitAdapter;
	
	private LocalApiManager localServer;
	private SplitListener splitListener;


	public static SplitOrderFragment newInstance(ArrayList list, SplitListener listener) {
		
		SplitOrderFragment fragment = new SplitOrderFragment();
		fragment.saleDetails.addAll(list);
		fragment.splitListener = listener;
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView25 = inflater.inflate(getLayoutId(), null);
		headerText23 = rootView25.findViewById(R.id.header_text);
		closeButton21 = rootView25.findViewById(R.id.btn_icon1);
		moreButton = rootView25.findViewById(R.id.add_item);
		rootView = rootView25.findViewById(R.id.parent);
		attachTouchListeners(rootView);

		itemList = rootView25.findViewById(R.id.list_item);
		itemList.setLayoutManager(new LinearLayoutManager(activity));
		return rootView25;
	}

	protected int getLayoutId()
	{
		return R.layout.fragment_split_order;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		setupTitle();
		setupClickListeners();
		setupSplitList();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		localServer = App.getInstance().getLocalServerApi();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Utilities.hideKeyboard(rootView25, activity);
	}

	private void setupSplitList() {
		
		for(Object d : saleDetails) {

            DmSaleDetail detail = (DmSaleDetail)d;
			// The split quantity defaults to the whole line. Whether a line is moved at all
			// depends on isSplitOrder().
			detail.setSplitQuantity(detail.getQuantity());
		}
		
		splitAdapter = new SaleDetailHeaderAdapter(activity, saleDetails, detail -> onDetailClicked((DmSaleDetail)detail));
		itemList.setAdapter(splitAdapter);
		splitAdapter.notifyDataSetChanged();
	}

	private static void onDetailClicked(DmSaleDetail detail) {}

    private void setupClickListeners() {

        closeButton21.setOnClickListener(v -> onCloseClicked(v));
        moreButton.setOnClickListener(v -> onSplitConfirmClicked(v));
    }

    private void setupTitle() {
		headerText23.setText(App.getInstance().getResourceText(R.string.tach_don));
	}

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onSplitConfirmClicked(View v) {
        splitSelectedDetails();
    }

	/**
	 * Example: a flagged line with quantity 5 and split 2 yields a new copy with quantity 2 and
	 * leaves the original at quantity 3. With split 5, the original is removed. A single flagged
	 * line split in full, with no other lines, fails the first check, because nothing would
	 * remain.
	 */
	private void splitSelectedDetails() {
		
		splitDetails.clear();
		boolean anyRemaining = false;
		boolean anySplit = false;
		// anySplit needs at least one flagged line. anyRemaining needs either an unflagged line or
		// a flagged line with quantity left over.
		for (Object o : saleDetails) {
			DmSaleDetail check = (DmSaleDetail) o;
			if (!check.isSplitOrder()) {
				anyRemaining = true;
			} else {
				anySplit = true;
				if (check.getQuantity() - check.getSplitQuantity() > 0) {
					anyRemaining = true;
				}
			}
		}
		if (!anyRemaining || !anySplit) {
			ToastUtils.showResourceToast(App.getInstance(), R.string.slip_un_valid);
			return;
		}

		for (int i = 0; i < saleDetails.size(); i++) {
			
			DmSaleDetail detail = (DmSaleDetail) saleDetails.get(i);
			DmSaleDetail d = null;

			if(detail.isSplitOrder()) {
			
				d = SaleHelper.copyDetail(detail);
				// The copy gets a new sale-detail id so it is a distinct line from the original it
				// came from.
				d.generateSaleDetailId();
				d.setQuantity(detail.getSplitQuantity());
				d.updateItemAmounts();
				d.recalculateTotals();
				splitDetails.add(d);

				double rs = detail.getQuantity() - detail.getSplitQuantity();
				
				if(rs > 0) {
					detail.setQuantity(rs);
					detail.updateItemAmounts();
				} else {
					saleDetails.remove(detail);
					// Stepping i back makes the loop visit the element that shifted into slot i
					// after the removal, so that element is not skipped.
					i--;
				}
			}
		}

		// Both sides must end up non-empty. The check at the top already rejects this before any
		// line is changed.
		if(saleDetails.size() == 0 || splitDetails.size() == 0) {
			ToastUtils.showResourceToast(App.getInstance(), R.string.slip_un_valid);
			return;
		}

        // Passes the shrunken remaining list and the new split list, then closes the dialog.
        splitListener.onSplit(saleDetails, splitDetails);
		dismiss();
	}

	public interface SplitListener {
	    void onSplit(ArrayList remainingDetails, ArrayList splitDetails);
	}
}
