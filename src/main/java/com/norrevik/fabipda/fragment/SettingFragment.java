/*
 * Settings screen that shows this device's configuration, lets the user change it, and pushes each
 * change to the server. onCreate loads the shared DeviceConfig and store settings, onCreateView
 * looks up the widgets, and onViewCreated fills them from the config before attaching listeners.
 * Most handlers change posConfig in place and call saveConfig, which sends the whole device record
 * with updateDevice. On success, onConfigSaved stores the response, reinitialises the device,
 * requests a sync and rebinds the screen. Flags set before a save decide whether that rebind
 * schedules a delayed tab refresh, reloads the activity, or exits the process.
 */
package com.norrevik.fabipda.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SoundManager;
import com.norrevik.fabipda.fragment.dialog.CheckConnectionDialog;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.LanguageUtils;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import broadcast.BroadcastActions;
import app.response.RestDmItemResponse;

public class SettingFragment extends BaseFragment {
    /**
     * Device configuration taken from the app's current device in onCreate. Every handler edits
     * this single object, and saveConfig sends all of it, so an edit that has not been saved yet
     * (for example a column radio) goes out with the next save from any other control.
     */
    private DeviceConfig posConfig;

    private TextView saveIpButton;
    private EditText ipServerEdit;
    private TextView deviceTypeText;
    private View clientLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout tableConfigLayout;
    private RelativeLayout menuConfigLayout;
    private TextView headerText;
    private ImageView backIcon;
    private RadioButton tableRadio3, tableRadio4, tableRadio5, tableRadio6, tableRadio7, tableRadio8;
    private RadioButton menuRadio3, menuRadio4, menuRadio5, menuRadio6, kdsRadio0, kdsRadio1, kdsRadio2;
    private RadioButton voice1Radio, voice2Radio, offVoiceRadio, typeRadio0, typeRadio1;
    private TextView saveTableButton, saveMenuButton, vatText, changeLangText;
    private TextView tableConfigTitle, menuConfigTitle;
    private ImageView addItemIcon, statusIcon;
    private SwitchCompat orderTimeSwitch, customerInBillSwitch, confirmItemDoneSwitch, displayUnitSwitch, configOrderSwitch, showCateSwitch,
            o2oSwitch, checkInPhoneSwitch, inputDecimalSwitch, lanOrNetSwitch, uiPhoneSwitch, displayItemNotDoneSwitch, displayNoteSwitch;
    private SimpleDraweeView langImage;
    private View showCateView, cateLine, langLayout;
    /**
     * Store settings read in onCreate. They supply the VAT value, the active status icon and the
     * connection type that hides the LAN/Internet row.
     */
    private StoreSettings shopInfo;
    private PosStore shopStore;
    private RelativeLayout vatLayout;
    /**
     * Set by the KDS and o2o handlers before their save completes, so the bindSettings call in
     * onConfigSaved sees it and schedules the delayed sync refresh.
     */
    private boolean isRefreshTab = false;
    /**
     * When true, bindSettings stores ACTIVE_FOODBOOK from the config in prefs and schedules the
     * same delayed refresh as isRefreshTab.
     */
    private boolean isRefreshFoodBook = false;
    /**
     * Set by the phone-UI toggle. onConfigSaved reads it after a successful save, reloads the
     * activity and clears it, so only that one save triggers a reload.
     */
    private boolean isRestart = false;

    /**
     * set icon trạng thái
     */
    private void setStatusGreen() {
        statusIcon.setImageResource(R.drawable.ic_circle_green);
    }

    private void setStatusGray() {
        statusIcon.setImageResource(R.drawable.ic_circle_gray);
    }

    /**
     * chọn ngôn ngữ
     */
    private void bindLanguage() {

        // Language indexes 0 to 3 match the popup item ids in showLanguagePopup. Any index other
        // than 0, 1 or 2 falls through to the last flag image.
        langLayout.setOnClickListener(this::onLanguageClick);
        // change language image
        if (LanguageUtils.getSavedLanguageIndex() == 0) {
            langImage.setActualImageResource(R.drawable.vn);
        } else if (LanguageUtils.getSavedLanguageIndex() == 1) {
            langImage.setActualImageResource(R.drawable.en);
        } else if (LanguageUtils.getSavedLanguageIndex() == 2) {
            langImage.setActualImageResource(R.drawable.ko);
        } else {
             langImage.setActualImageResource(R.drawable.cn);
        }
        changeLangText.setText(R.string.lang_next);
    }

    /**
     * set listener = xử lý callback cho tất cả các component của setting
     */
    private void bindListeners() {
        // The back arrow is shown and wired only in phone UI mode. Otherwise it is hidden and gets
        // no click handler.
        if (!posConfig.isUiPhone()) {
            backIcon.setVisibility(View.GONE);
        } else {
            backIcon.setVisibility(View.VISIBLE);
            // back button
            backIcon.setOnClickListener(v -> {
                onBackClick(v);
            });
        }
        // Save ip server
        saveIpButton.setOnClickListener(v -> {
            onSaveIpClick(v);
        });
        // The VAT value gets a handler that does nothing, so tapping it changes no setting.
        vatText.setOnClickListener(v -> {
            onEmptyClick(v);
        });
        // save table config
        saveTableButton.setOnClickListener(v -> {
            onSaveTableClick(v);
        });
        // chọn số cột bàn
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
            onTableRadioChecked(buttonView, isChecked);
        };
        tableRadio3.setOnCheckedChangeListener(onCheckedChangeListener);
        tableRadio4.setOnCheckedChangeListener(onCheckedChangeListener);
        tableRadio5.setOnCheckedChangeListener(onCheckedChangeListener);
        tableRadio6.setOnCheckedChangeListener(onCheckedChangeListener);
        tableRadio7.setOnCheckedChangeListener(onCheckedChangeListener);
        tableRadio8.setOnCheckedChangeListener(onCheckedChangeListener);
        // chọn item add
        addItemIcon.setOnClickListener(v -> {
            onAddItemClick(v);
        });
        // chọn loại KDS
        CompoundButton.OnCheckedChangeListener onCheckedChangeListenerKds = (buttonView, isChecked) -> {
            onKdsChecked(buttonView, isChecked);
        };
        kdsRadio0.setOnCheckedChangeListener(onCheckedChangeListenerKds);
        kdsRadio1.setOnCheckedChangeListener(onCheckedChangeListenerKds);
        kdsRadio2.setOnCheckedChangeListener(onCheckedChangeListenerKds);
        // chọn số cột menu
        CompoundButton.OnCheckedChangeListener typeMenuListener = (buttonView, isChecked) -> {
            onMenuRadioChecked(buttonView, isChecked);
        };
        menuRadio3.setOnCheckedChangeListener(typeMenuListener);
        menuRadio4.setOnCheckedChangeListener(typeMenuListener);
        menuRadio5.setOnCheckedChangeListener(typeMenuListener);
        menuRadio6.setOnCheckedChangeListener(typeMenuListener);
        saveMenuButton.setOnClickListener(v -> {
            onSaveMenuClick(v);
        });
        // chọn loại menu
        CompoundButton.OnCheckedChangeListener menuTypeListener = (buttonView, isChecked) -> {
            onMenuTypeChecked(buttonView, isChecked);
        };
        typeRadio0.setOnCheckedChangeListener(menuTypeListener);
        typeRadio1.setOnCheckedChangeListener(menuTypeListener);
        // chọn thông báo khi có o2o
        CompoundButton.OnCheckedChangeListener voiceListener = (buttonView, isChecked) -> {
            onVoiceChecked(buttonView, isChecked);
        };
        offVoiceRadio.setOnCheckedChangeListener(voiceListener);
        voice1Radio.setOnCheckedChangeListener(voiceListener);
        voice2Radio.setOnCheckedChangeListener(voiceListener);

    }

    /**
     * set lại header
     */
    private void bindHeader() {
        // The header's add icon is reused as an overflow button that opens showAddMenu.
        addItemIcon.setImageResource(R.drawable.three_dot);
        headerText.setText(activity.getString(R.string.shop_setup));
        // The white-on-bar header style is applied only when the app reports isEnabled. Otherwise
        // the layout's default look stays.
        if (App.getInstance().isEnabled()) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_bar));
            headerText.setTextColor(getResources().getColor(R.color.white));
            headerText.setGravity(Gravity.CENTER);
            backIcon.setImageResource(R.drawable.back_white);
        }
        // Shows the store VAT followed by " %", so a VAT of 10 is displayed as "10 %".
        vatText.setText(shopInfo.getVat() + " %");
    }

    /**
     * set lại toàn bộ cấu hình theo posconfig. Cấu hình trên màn hình
     */
    private void bindSettings() {
        // loại menu
        int screenDisplay = posConfig.getMenuType();
        // Only menu types 0 and 1 select a radio. Any other value leaves both unchecked.
        if (screenDisplay == 0) {
            typeRadio0.setChecked(true);
        } else if (screenDisplay == 1) {
            typeRadio1.setChecked(true);
        }
        // có ẩn menu hay không
        if (posConfig.isUiPhone() && posConfig.isCateMenuType()) {
            cateLine.setVisibility(View.VISIBLE);
            showCateView.setVisibility(View.VISIBLE);
        } else {
            cateLine.setVisibility(View.GONE);
            showCateView.setVisibility(View.GONE);
        }

        // trạng thái device
        if (shopInfo.isActive()) {
            setStatusGreen();
        } else {
            setStatusGray();
        }
        if (posConfig.isUiPhone()) {
            menuConfigLayout.setVisibility(View.VISIBLE);
            menuConfigTitle.setVisibility(View.VISIBLE);
        } else {
            menuConfigLayout.setVisibility(View.GONE);
            menuConfigTitle.setVisibility(View.GONE);
        }
        // làm mới tab sau 3 giây
        if (isRefreshTab) {
            showProgress(activity);
            handler.removeCallbacks(refreshTaskRunnable);
            handler.postDelayed(refreshTaskRunnable, 3000);
        }
        // Each switch is set to its saved value before its listener is attached, so filling the
        // screen does not call saveConfig. On later rebinds, setChecked with an unchanged value
        // does not notify the listener that is already attached.
        orderTimeSwitch.setChecked(posConfig.isShowOrderTime());
        orderTimeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onOrderTimeChecked(buttonView, isChecked);
        });
        customerInBillSwitch.setChecked(posConfig.isCustomerInBill());
        customerInBillSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onCustomerInBillChecked(buttonView, isChecked);
        });

        confirmItemDoneSwitch.setChecked(posConfig.isConfirmItemDone());
        confirmItemDoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onConfirmItemDoneChecked(buttonView, isChecked);
        });

        displayUnitSwitch.setChecked(posConfig.isDisplayUnitInCart());
        displayUnitSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onDisplayUnitChecked(buttonView, isChecked);
        });

        displayItemNotDoneSwitch.setChecked(posConfig.isDisplayItemNotDone());
        displayItemNotDoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onDisplayItemNotDoneChecked(buttonView, isChecked);
        });

        inputDecimalSwitch.setChecked(posConfig.isInputDecimal());
        inputDecimalSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onInputDecimalChecked(buttonView, isChecked);
        });

        configOrderSwitch.setChecked(posConfig.isConfigOrder());
        configOrderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onConfigOrderChecked(buttonView, isChecked);
        });

        displayNoteSwitch.setChecked(posConfig.isDisplayNote());
        displayNoteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onDisplayNoteChecked(buttonView, isChecked);
        });

        // Check-in-phone and LAN/Internet are stored as ints. Their switches are on only when the
        // value is exactly 1.
        checkInPhoneSwitch.setChecked(posConfig.getCheckInPhone() == 1);
        checkInPhoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onCheckInPhoneChecked(buttonView, isChecked);
        });

        lanOrNetSwitch.setChecked(posConfig.getLanOrNet() == 1);
        lanOrNetSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onLanOrNetChecked(buttonView, isChecked);
        });

        uiPhoneSwitch.setChecked(posConfig.isUiPhone());
        uiPhoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onUiPhoneChecked(buttonView, isChecked);
        });

        o2oSwitch.setChecked(posConfig.isO2o());
        o2oSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onO2oChecked(buttonView, isChecked);
        });

        showCateSwitch.setChecked(posConfig.isShowCate());
        showCateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onShowCateChecked(buttonView, isChecked);
        });
        if (isRefreshFoodBook) {
            prefs.put("ACTIVE_FOODBOOK", posConfig.getActiveFoodbook());
            showProgress(activity);
            handler.removeCallbacks(refreshTaskRunnable);
            handler.postDelayed(refreshTaskRunnable, 3000);
        }
        // vùng set cho server
        clientLayout.setVisibility(View.VISIBLE);
        deviceTypeText.setText(App.getInstance().getResourceText(R.string.type_client));
        if (!TextUtils.isEmpty(posConfig.getIpServer())) {
            ipServerEdit.setText(posConfig.getIpServer());
        }

        // kds type
        int kdsType = posConfig.getKdsType();
        // Only KDS types 0, 1 and 2 map to a radio. Table columns map only for 3 to 8 and menu
        // columns only for 3 to 6, and any other value leaves its group unchecked.
        if (kdsType == 0) {
            kdsRadio0.setChecked(true);
        } else if (kdsType == 1) {
            kdsRadio1.setChecked(true);
        } else if (kdsType == 2) {
            kdsRadio2.setChecked(true);
        }
        // column table config
        int columnConfig = posConfig.getColumnTable();
        if (columnConfig == 5) {
            tableRadio5.setChecked(true);
        } else if (columnConfig == 6) {
            tableRadio6.setChecked(true);
        } else if (columnConfig == 7) {
            tableRadio7.setChecked(true);
        } else if (columnConfig == 8) {
            tableRadio8.setChecked(true);
        } else if (columnConfig == 3) {
            tableRadio3.setChecked(true);
        } else if (columnConfig == 4) {
            tableRadio4.setChecked(true);
        }
        // column menu config
        int columnMenu = posConfig.getColumnMenu();
        if (columnMenu == 3) {
            menuRadio3.setChecked(true);
        } else if (columnMenu == 4) {
            menuRadio4.setChecked(true);
        } else if (columnMenu == 5) {
            menuRadio5.setChecked(true);
        } else if (columnMenu == 6) {
            menuRadio6.setChecked(true);
        }
        // o2o voice
        int o2oVoice = posConfig.getConfigVoiceOrderO2o();
        // Voice setting 0 selects the first sound, 1 the second and 2 turns sound off. setO2oVoice
        // in onVoiceChecked writes the same mapping back.
        if (o2oVoice == 0) {
            voice1Radio.setChecked(true);
        } else if (o2oVoice == 1) {
            voice2Radio.setChecked(true);
        } else if (o2oVoice == 2) {
            offVoiceRadio.setChecked(true);
        }
    }

    private void onLanguageClick(View v) {
        showLanguagePopup();
    }

    /**
     * xử lý callback khi chọn số cột menu
     *
     * @param buttonView
     * @param isChecked
     */
    private void onMenuRadioChecked(CompoundButton buttonView, boolean isChecked) {
        // Acts only on the newly checked button. An unchecking callback is ignored, and nothing is
        // saved until saveMenuButton is pressed.
        if (isChecked) {
            int id = buttonView.getId();
            if (id == R.id.radio_menu_3) {
                posConfig.setColumnMenu(3);
            } else if (id == R.id.radio_menu_4) {
                posConfig.setColumnMenu(4);
            } else if (id == R.id.radio_menu_5) {
                posConfig.setColumnMenu(5);
            } else if (id == R.id.radio_menu_6) {
                posConfig.setColumnMenu(6);
            }
        }
    }

    private void onSaveMenuClick(View v) {
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback khi chọn loại menu
     *
     * @param buttonView
     * @param isChecked
     */
    private void onMenuTypeChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            int id = buttonView.getId();
            // Type 0 shows the show-category toggle. Type 1 hides it and forces showCate on, so
            // category display cannot stay off in that mode. An unknown id returns before saving.
            if (id == R.id.type_menu_0) {
                showCateView.setVisibility(View.VISIBLE);
                cateLine.setVisibility(View.VISIBLE);
                posConfig.setMenuType(0);
            } else if (id == R.id.type_menu_1) {
                cateLine.setVisibility(View.GONE);
                showCateView.setVisibility(View.GONE);
                posConfig.setShowCate(true);
                posConfig.setMenuType(1);
            } else {
                return;
            }
            saveConfig(posConfig, false);
        }
    }

    /**
     * xử lý callback khi chọn thông báo o2o
     *
     * @param buttonView
     * @param isChecked
     */
    private void onVoiceChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            int id = buttonView.getId();
            // Plays a preview of the chosen sound before saving. Choosing off plays nothing.
            if (id == R.id.voice_1_o2o) {
                posConfig.setO2oVoice(0);
                App.getInstance().getSyncBussiness().playSound(R.raw.yeucau);
            } else if (id == R.id.voice_2_o2o) {
                posConfig.setO2oVoice(1);
                App.getInstance().getSyncBussiness().playSound(R.raw.sound_03_cuckooc_clock);
            } else if (id == R.id.off_voice_o2o) {
                posConfig.setO2oVoice(2);
            } else {
                return;
            }
            saveConfig(posConfig, false);
        }
    }

    /**
     * xử lý callback click back
     *
     * @param v
     */
    private void onBackClick(View v) {
        activity.onBackPressed();
    }

    /**
     * xử lý callback khi save ip server
     *
     * @param v
     */
    private void onSaveIpClick(View v) {
        String ipAddress = ipServerEdit.getText().toString();
        // Only emptiness is checked, so any non-empty text is stored as the server address. When
        // the field is empty, a toast joins the ip_server and not_empty strings and nothing is
        // saved.
        if (TextUtils.isEmpty(ipAddress)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.ip_server) + " " + App.getInstance().getResourceText(R.string.not_empty));
            return;
        }
        posConfig.setIpServer(ipAddress);
        saveConfig(posConfig, false);
    }

    /**
     * không xử lý gì
     *
     * @param v
     */
    private static void onEmptyClick(View v) {
        return;
    }

    /**
     * xử lý callback khi save cấu hình
     *
     * @param v
     */
    private void onSaveTableClick(View v) {
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback khi chọn số cột bàn
     *
     * @param buttonView
     * @param isChecked
     */
    private void onTableRadioChecked(CompoundButton buttonView, boolean isChecked) {
        // Stores the column count that matches the checked radio id, for example radio_5 gives 5.
        // It does not save; saveTableButton sends it.
        if (isChecked) {
            int id = buttonView.getId();
            String textValue = String.valueOf(buttonView.getText());
            if (id == R.id.radio_5) {
                posConfig.setColumnTable(5);
            } else if (id == R.id.radio_6) {
                posConfig.setColumnTable(6);
            } else if (id == R.id.radio_7) {
                posConfig.setColumnTable(7);
            } else if (id == R.id.radio_8) {
                posConfig.setColumnTable(8);
            } else if (id == R.id.radio_3) {
                posConfig.setColumnTable(3);
            } else if (id == R.id.radio_4) {
                posConfig.setColumnTable(4);
            }
        }
    }

    /**
     * xử lý callback onClick Add item
     *
     * @param v
     */
    private void onAddItemClick(View v) {
        showAddMenu();
    }

    /**
     * xử lý callback khi chọn loại kds
     *
     * @param buttonView
     * @param isChecked
     */
    private void onKdsChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            int id = buttonView.getId();
            if (id == R.id.type_kds0) {
                posConfig.setKdsType(0);
            } else if (id == R.id.type_kds1) {
                posConfig.setKdsType(1);
            } else if (id == R.id.type_kds2) {
                posConfig.setKdsType(2);
            } else {
                return;
            }
            // The flag is set after the request starts but before its asynchronous success
            // callback runs, so the rebind in onConfigSaved still sees it.
            saveConfig(posConfig, false);
            isRefreshTab = true;
        }
    }

    /**
     * xử lý callback cấu hình thời gian order
     *
     * @param buttonView
     * @param isChecked
     */
    private void onOrderTimeChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setShowOrderTime(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback Hiển thị tên khách hàng trong hóa đơn
     *
     * @param buttonView
     * @param isChecked
     */
    private void onCustomerInBillChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setCustomerInBill(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback Yêu cầu xác nhận khi bấm done
     *
     * @param buttonView
     * @param isChecked
     */
    private void onConfirmItemDoneChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setConfirmItemDone(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback Hiển thị đơn vị trong giỏ hàng
     *
     * @param buttonView
     * @param isChecked
     */
    private void onDisplayUnitChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setDisplayUnitInCart(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback
     * Hiển thị danh sách món chưa bấm done
     *
     * @param buttonView
     * @param isChecked
     */
    private void onDisplayItemNotDoneChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setDisplayItemNotDone(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback Cho phép nhập số thập phân
     *
     * @param buttonView
     * @param isChecked
     */
    private void onInputDecimalChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setInputDecimal(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback Cho phép cấu hình order
     *
     * @param buttonView
     * @param isChecked
     */
    private void onConfigOrderChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setConfigOrder(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback Cho phép hiển thị note
     *
     * @param buttonView
     * @param isChecked
     */
    private void onDisplayNoteChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setDisplayNote(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback check in phone
     *
     * @param buttonView
     * @param isChecked
     */
    private void onCheckInPhoneChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setCheckInPhone(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * lưu cấu hình rồi thoát ứng dụng
     */
    private void refreshAfterRestart() {
        saveConfig(posConfig, true);
    }

    /**
     * Khởi động lại phần mềm
     *
     * @param buttonView
     * @param isChecked
     */
    private void onLanOrNetChecked(CompoundButton buttonView, boolean isChecked) {
        // The change is not saved right away. A restart toast appears, and after 1000 ms
        // refreshAfterRestart saves with needReload true, so a successful save finishes the
        // activity and exits the process.
        posConfig.setLanOrNet(isChecked ? 1 : 0);
        posConfig.setLanOrNet(isChecked ? 1 : 0);
        ToastUtils.showToast(R.string.restart_manual);
        handler.postDelayed(() -> refreshAfterRestart(), 1000);
    }

    /**
     * xử lý callback
     * giao diện phone
     *
     * @param buttonView
     * @param isChecked
     */
    private void onUiPhoneChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setUiPhone(isChecked);
        // isRestart must be set before saveConfig, because onConfigSaved reads it to reload the
        // activity for the new UI mode.
        isRestart = true;
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback
     * bật o2o
     *
     * @param buttonView
     * @param isChecked
     */
    private void onO2oChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setO2o(isChecked);
        // Turning o2o on or off also schedules the delayed sync refresh after the save succeeds.
        isRefreshTab = true;
        saveConfig(posConfig, false);
    }

    /**
     * xử lý callback
     * Hiển thị cate item
     *
     * @param buttonView
     * @param isChecked
     */
    private void onShowCateChecked(CompoundButton buttonView, boolean isChecked) {
        posConfig.setShowCate(isChecked);
        saveConfig(posConfig, false);
    }

    /**
     * xử lý sync khi save cấu hình
     */
    private void onSyncRefresh() {
        // Runs 3000 ms after bindSettings scheduled it. It closes the progress dialog opened
        // there, starts the sync service and broadcasts a REFRESH_TAB refresh.
        dismissProgress();
        SynService.startSyncService(activity);
        Utilities.broadcastValue(BroadcastActions.ACTION_REFRESH, "REFRESH_TAB");
    }

    private boolean onLanguageMenuItem(MenuItem item) {
        // Item ids come from showLanguagePopup. Ids 0 to 2 are saved as they are, and any other id
        // is saved as language 3 before the activity reloads to apply it.
        if (item.getItemId() == 0) {
            LanguageUtils.saveLanguage(0);
        } else if (item.getItemId() == 1) {
            LanguageUtils.saveLanguage(1);
        } else if (item.getItemId() == 2) {
            LanguageUtils.saveLanguage(2);
        } else {
            LanguageUtils.saveLanguage(3);
        }

        activity.reload();
        return false;
    }

    private boolean onActionMenuItem(MenuItem item) {
        // Item id 1, the second entry of showAddMenu, launches CateActivity through launchType8.
        // Every other id, in practice the connection-check entry, opens CheckConnectionDialog.
        if (item.getItemId() == 1) {
            CateActivity.launchType8(activity);
        } else {
            showOptionDialog();
        }
        return false;
    }

    /**
     * Steps run in this order: the returned device data is persisted, the device is reinitialised,
     * a full sync is requested, and the screen is rebound, which may schedule the delayed refresh.
     * If isRestart is set the activity reloads. If needReload is true the activity finishes and
     * System.exit(1) ends the process.
     */
    private void onConfigSaved(boolean needReload, RestDmItemResponse res) {
        dismissProgress();
        ToastUtils.showTextToast(getContext(), "" + getResources().getString(R.string.success));
        res.getData().save(App.getInstance());
        App.getInstance().initDevice();
        Utilities.requestFullSync(activity);
        bindSettings();
        Utilities.broadcastRefresh();
        if (isRestart){
            activity.reload();
            isRestart = false;
        }
        if (needReload) {
            activity.finish();
            System.exit(1);
        }
    }

    /**
     * On failure only the progress dialog and a message are handled. posConfig and the widgets
     * keep the user's unsaved change, which the next successful save will send.
     */
    private void onSaveError(ApiException error) {
        dismissProgress();
        ToastUtils.showTextToast(getContext(), "" + error.getMessage());
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * A single Runnable instance, so handler.removeCallbacks in bindSettings can cancel a refresh
     * that is still pending.
     */
    private Runnable refreshTaskRunnable = () -> onSyncRefresh();

    private void showOptionDialog() {
        CheckConnectionDialog.newInstance().show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Show lựa chọn ngôn ngữ
     */
    private void showLanguagePopup() {
        // Each item's id equals the language index that onLanguageMenuItem saves and bindLanguage
        // reads back.
        PopupMenu popup = new PopupMenu(activity, langLayout, Gravity.TOP);
        popup.getMenu().add(0, 0, 0, "Vietnamese");
        popup.getMenu().add(1, 1, 1, "English");
        popup.getMenu().add(2, 2, 2, "Korean");
        popup.getMenu().add(3, 3, 3, "China");
        popup.setOnMenuItemClickListener(this::onLanguageMenuItem);
        popup.show();
    }

    private void showAddMenu() {
        PopupMenu popup = new PopupMenu(activity, addItemIcon, Gravity.BOTTOM);
        popup.getMenu().add(0, 0, 0, App.getInstance().getResourceText(R.string.checking_connection));
        popup.getMenu().add(1, 1, 1, App.getInstance().getResourceText(R.string.delete_device_code));
        popup.setOnMenuItemClickListener(this::onActionMenuItem);
        popup.show();
    }

    /**
     * save cấu hình
     *
     * @param config
     */
    private void saveConfig(DeviceConfig config, boolean needReload) {
        // Shows progress, attaches the config to the app's current DeviceInfo as extra data and
        // sends the whole device through updateDevice. The success path casts the response to
        // RestDmItemResponse. needReload is passed on unchanged so that only the LAN/Internet path
        // ends the process.
        showProgress(activity);
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        deviceInfo.setExtraData(config);
        new ApiRequest().execute(App.getInstance().getCustomerApi().updateDevice(deviceInfo),
                response -> onConfigSaved(needReload, (RestDmItemResponse) response), this::onSaveError);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        vatText = rootView.findViewById(R.id.value_vat);
        kdsRadio0 = rootView.findViewById(R.id.type_kds0);
        kdsRadio1 = rootView.findViewById(R.id.type_kds1);
        kdsRadio2 = rootView.findViewById(R.id.type_kds2);
        backIcon = rootView.findViewById(R.id.btn_icon1);
        headerText = rootView.findViewById(R.id.header_text);
        headerLayout = rootView.findViewById(R.id.relativeLayout_header);
        vatLayout = rootView.findViewById(R.id.vat);
        deviceTypeText = rootView.findViewById(R.id.type_device);
        saveIpButton = rootView.findViewById(R.id.save_ip_server);
        ipServerEdit = rootView.findViewById(R.id.ip_server);
        clientLayout = rootView.findViewById(R.id.layout_client);
        tableRadio3 = rootView.findViewById(R.id.radio_3);
        tableRadio4 = rootView.findViewById(R.id.radio_4);
        tableRadio5 = rootView.findViewById(R.id.radio_5);
        tableRadio6 = rootView.findViewById(R.id.radio_6);
        tableRadio7 = rootView.findViewById(R.id.radio_7);
        tableRadio8 = rootView.findViewById(R.id.radio_8);
        saveTableButton = rootView.findViewById(R.id.save_table_config);
        tableConfigLayout = rootView.findViewById(R.id.layout_table_config);
        tableConfigTitle = rootView.findViewById(R.id.title_table_config);
        menuConfigTitle = rootView.findViewById(R.id.title_menu_config);
        menuConfigLayout = rootView.findViewById(R.id.layout_menu_config);
        statusIcon = rootView.findViewById(R.id.status);
        o2oSwitch = rootView.findViewById(R.id.switch_o2o);
        inputDecimalSwitch = rootView.findViewById(R.id.switch_input_decimal);
        orderTimeSwitch = rootView.findViewById(R.id.switch_config_order_time);
        checkInPhoneSwitch = rootView.findViewById(R.id.switch_check_in_phone);
        uiPhoneSwitch = rootView.findViewById(R.id.switch_ui_phone);
        displayNoteSwitch = rootView.findViewById(R.id.switch_display_note);
        customerInBillSwitch = rootView.findViewById(R.id.switch_customer_inbill);
        displayUnitSwitch = rootView.findViewById(R.id.switch_display_unit_in_cart);
        configOrderSwitch = rootView.findViewById(R.id.switch_config_order);
        addItemIcon = rootView.findViewById(R.id.add_item);
        addItemIcon.setVisibility(View.VISIBLE);
        confirmItemDoneSwitch = rootView.findViewById(R.id.switch_enable_confirm_item_done);
        lanOrNetSwitch = rootView.findViewById(R.id.switch_lan_or_net);
        saveMenuButton = rootView.findViewById(R.id.save_menu_config);
        menuRadio3 = rootView.findViewById(R.id.radio_menu_3);
        menuRadio4 = rootView.findViewById(R.id.radio_menu_4);
        menuRadio5 = rootView.findViewById(R.id.radio_menu_5);
        menuRadio6 = rootView.findViewById(R.id.radio_menu_6);
        showCateSwitch = rootView.findViewById(R.id.switch_show_cate);
        showCateView = rootView.findViewById(R.id.show_cate);
        cateLine = rootView.findViewById(R.id.line_cate);
        langLayout = rootView.findViewById(R.id.ln_lang);
        changeLangText = rootView.findViewById(R.id.change_lang);
        langImage = rootView.findViewById(R.id.img_lang);
        voice1Radio = rootView.findViewById(R.id.voice_1_o2o);
        voice2Radio = rootView.findViewById(R.id.voice_2_o2o);
        offVoiceRadio = rootView.findViewById(R.id.off_voice_o2o);
        displayItemNotDoneSwitch = rootView.findViewById(R.id.switch_display_item_not_done);
        typeRadio0 = rootView.findViewById(R.id.type_menu_0);
        typeRadio1 = rootView.findViewById(R.id.type_menu_1);
        // loại kết nối = 0 thì ẩn lan or net
        if (shopInfo.getConnectionType() == 0) {
            rootView.findViewById(R.id.lan_or_net).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindSettings runs before bindListeners, so the setChecked calls on the radios fire
        // before any radio listener exists and cause no server save.
        bindSettings();
        bindHeader();
        bindListeners();
        bindLanguage();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the config and store data that every later step uses. This must happen before
        // onCreateView reads shopInfo.
        posConfig = App.getInstance().getDevice().getExtraData();
        shopStore = App.getInstance().getDataStore();
        shopInfo = shopStore.getStoreSettings();
    }

}
