package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemPriceViewHolder;
import app.device.DeviceConfig;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.item.ItemListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.SectionedGridAdapter;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.fragment.order.ToppingSelectFragment;
import com.norrevik.fabipda.model.customization.CustomizationOptions;
import com.norrevik.fabipda.model.item.DmSectionItemType;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.SaleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog hiển thị danh sách các mục menu có thể thêm vào đơn hàng
 * Hỗ trợ phân loại theo danh mục, tùy biến item, và chọn nhiều item
 */
public class AddItemDialog extends BaseDialog {

    public interface ItemsSelectListener {
        void onItemsSelected(ArrayList details);
    }

    /**
     * This is read when the class loads, so App.getInstance() must already return the application
     * instance by then.
     */
    private static final String logTag = App.getInstance().getClass().getName();

    // ── Views ──────────────────────────────────────────────────────────────
    private RecyclerView itemList;
    private TextView headerText5;
    private View cartBar;
    private TextView cartCountText;
    private View cartView;

    // ── Data ───────────────────────────────────────────────────────────────
    protected ItemDatabase localDatabase;
    protected ItemListAdapter itemAdapter;
    /**
     * Shared with itemAdapter, so loadItems clears and refills it in place rather than replacing
     * it.
     */
    protected ArrayList items = new ArrayList<>();
    private ArrayList categories = new ArrayList();

    /**
     * Danh sách các chi tiết đơn hàng được chọn
     */
    private ArrayList cartDetails = new ArrayList();
    private ItemsSelectListener listener;

    // =========================================================================
    // Fragment lifecycle
    // =========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), null);
        itemList = view.findViewById(R.id.listRecyle);
        // Items are laid out three per row.
        itemList.setLayoutManager(new GridLayoutManager(activity, 3));
        moreButton = view.findViewById(R.id.add_item);
        closeButton = view.findViewById(R.id.btn_icon1);
        headerText5 = view.findViewById(R.id.header_text);
        cartBar = view.findViewById(R.id.relativeLayout_cart);
        cartCountText = view.findViewById(R.id.count_cart);
        cartView = view.findViewById(R.id.view_cart);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs only when a dialog exists, and sizes its window to the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadCategories creates itemAdapter, which loadItems uses, so this order must stay.
        // localDatabase is assigned earlier, in y0.
        loadCategories();
        loadItems();
        setupListeners();
    }

    /**
     * Khởi tạo các biến, lấy lớp cơ sở dữ liệu
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localDatabase = ItemDatabase.getInstance(activity);
    }

    // =========================================================================
    // Setup
    // =========================================================================

    /**
     * Load và hiển thị danh mục các mục menu trong grid
     * Sử dụng SectionedGridAdapter để phân loại theo danh mục
     */
    private void loadCategories() {
        List sections = new ArrayList<>();
        ArrayList categoryList = DmSectionItemType.loadAllSections(activity);
        categories.clear();
        categories.addAll(categoryList);
        DebugLog.log(logTag, "List categorys: " + categories.size());
        for (DmSectionItemType category : (ArrayList<DmSectionItemType>) categoryList) {
            sections.add(new SectionedGridAdapter.GridSection(category.getIndex(), category.getName()));
        }
        itemAdapter = new ItemListAdapter(activity, items, "10000172");
        // The array is sized to the list, so toArray fills it instead of allocating a new one.
        SectionedGridAdapter.GridSection[] sectionArray = new SectionedGridAdapter.GridSection[sections.size()];
        SectionedGridAdapter sectionAdapter = new SectionedGridAdapter(getActivity(),
                R.layout.section, R.id.section_text, itemList, itemAdapter);
        sectionAdapter.setSections((SectionedGridAdapter.GridSection[]) sections.toArray(sectionArray));
        // Blocked items go through the same path as normal clicks, so they are added to the cart
        // too.
        itemAdapter.setListener(new ItemPriceViewHolder.OnItemActionListener() {
            @Override
            public void onItemClick(MenuItem2 menuItem) {
                onItemSelected(menuItem);
            }

            @Override
            public void onItemBlocked(MenuItem2 menuItem) {
                onItemSelected(menuItem);
            }
        });
        itemList.setAdapter(sectionAdapter);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Load danh sách các item từ database theo cấu hình thiết bị
     */
    protected void loadItems() {
        items.clear();
        DeviceConfig config = App.getInstance().getConfigManager().getDeviceConfig();
        // A null result leaves the list empty.
        ArrayList menuItems = localDatabase.getAllItems(config.getItemFilter());
        if (menuItems != null) {
            items.addAll(menuItems);
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ràng buộc sự kiện nút xác nhận
     */
    private void setupListeners() {
        cartView.setOnClickListener(view -> onConfirmClicked(view));
    }

    /**
     * Gọi callback và đóng dialog khi người dùng xác nhận chọn items
     */
    private void onConfirmClicked(View v) {
        // Passes the live cartDetails list, not a copy.
        if (listener != null)
            listener.onItemsSelected(cartDetails);
        dismiss();
    }

    // =========================================================================
    // Actions
    // =========================================================================

    /**
     * Xử lý khi người dùng chọn một item
     * - Hiển thị dialog tùy biến nếu item có customization options
     * - Ngược lại tăng số lượng của chi tiết cuối cùng nếu trùng item, hoặc tạo chi tiết mới
     * 
     * @param menuItem Item được người dùng chọn
     */
    private void onItemSelected(MenuItem2 menuItem) {
        CustomizationOptions customization = menuItem.getCustomization();
        if (customization != null && customization.getOptions() != null)
            showCustomization(menuItem);
        else
            incrementItem(menuItem);
        // For items with options, the detail arrives later through addDetail, which refreshes the
        // cart bar itself. The bar is only ever shown here, never hidden.
        if (cartDetails.size() > 0) {
            cartBar.setVisibility(View.VISIBLE);
            cartCountText.setText("" + sumQuantity(cartDetails));
        }
    }

    /**
     * Counts total units rather than lines, so details with quantities 2 and 1 give 3.
     */
    private int sumQuantity(ArrayList cartDetails) {
        int sum = 0;
        for (DmSaleDetail detail : (ArrayList<DmSaleDetail>) cartDetails)
            sum += detail.getQuantity();
        return sum;
    }

    /**
     * Trả về chi tiết đơn hàng cuối cùng nếu nó có cùng mã item
     *
     * @param itemId Mã của item
     * @return Chi tiết đơn hàng nếu tìm thấy, null nếu không
     */
    private DmSaleDetail findLastDetail(String itemId) {
        if (cartDetails.size() > 0) {
            DmSaleDetail lastDetail = (DmSaleDetail) cartDetails.get(cartDetails.size() - 1);
            // Only the most recent detail is merged, and only when it has no toppings. Picking A,
            // B, A gives three details, while A, A gives one detail with quantity 2.
            if (!lastDetail.getItemId().equals(itemId) || lastDetail.getToppingCount() != 0)
                return null;
            else
                return lastDetail;
        }
        return null;
    }

    // =========================================================================
    // Factory
    // =========================================================================

    public static AddItemDialog newInstance(ItemsSelectListener listener) {
        AddItemDialog dialog = new AddItemDialog();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Thêm một chi tiết vào danh sách items được chọn
     */
    private void addDetail(DmSaleDetail detail) {
        cartDetails.add(detail);
        // Always true right after the add.
        if (cartDetails.size() > 0) {
            cartBar.setVisibility(View.VISIBLE);
            cartCountText.setText("" + sumQuantity(cartDetails));
        }
    }

    /**
     * Hiển thị dialog tùy biến item
     */
    private void showCustomization(MenuItem2 menuItem) {
        // The same literal "10000172" is also passed to ItemListAdapter and to createDetail.
        ToppingSelectFragment.newInstance(menuItem, "10000172",
                detail -> addDetail(detail)).show(activity.getSupportFragmentManager(), logTag);
    }

    /**
     * Thêm hoặc tăng số lượng của item vào danh sách chi tiết
     * 
     * @param menuItem Item được người dùng chọn
     */
    private void incrementItem(MenuItem2 menuItem) {
        DmSaleDetail detail = findLastDetail(menuItem.getItemId());
        if (detail == null)
            detail = createDetail(menuItem);
        // A reused detail is already in the list, so it is not added twice. A new detail starts at
        // 0, and the increment below brings it to 1.
        addDetailIfAbsent(detail);
        detail.setQuantity(detail.getQuantity() + 1);
    }

    /**
     * Tạo chi tiết đơn hàng mới từ một item
     * 
     * @param menuItem Item để tạo chi tiết
     * @return Chi tiết đơn hàng mới
     */
    public DmSaleDetail createDetail(MenuItem2 menuItem) {
        DmSaleDetail detail = SaleHelper.createDetailForItem(menuItem, "10000172");
        // Starts at 0 because incrementItem adds 1 right after, so callers elsewhere receive a
        // detail with quantity 0.
        detail.setQuantity(0);  // Default quantity: 0
        return detail;
    }

    private void addDetailIfAbsent(DmSaleDetail detail) {
        if (cartDetails.indexOf(detail) == -1) {
            cartDetails.add(detail);
        }
    }

    /** Trả về layout resource cho dialog */
    protected int getLayoutResId() {
        return R.layout.dialog_add_item_fragment;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is attached to the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
