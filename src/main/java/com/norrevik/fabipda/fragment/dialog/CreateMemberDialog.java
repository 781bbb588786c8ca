/*
 * Collects a new member's name, phone, birthday and gender in a dialog and sends them to the
 * server as a CustomerProfile through the order API service. Fields are checked in order, with a
 * toast for the first one that fails, and the phone is normalized before sending. While the
 * request runs the shared progress indicator shows. On success the listener gets the phone text
 * and the dialog closes; on failure a network error toast appears and the dialog stays open.
 * onCreate sets up the API service and device configuration that saving and onStart rely on.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.SingleDatePickerDialog;
import com.norrevik.fabipda.model.CustomerProfile;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosCheckInApi;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;
import app.device.DeviceInfo;

import app.response.RestStringResponse;

import java.text.ParseException;
import java.util.Date;

public class CreateMemberDialog extends BaseDialog {
    private TextView genderText;
    private View infoContainer;
    private EditText nameInput;
    private EditText phoneInput;
    private TextView birthdayText;
    private CreateMemberDialog.OnPhoneSavedListener phoneListener;
    protected TextView addButton;
    protected View backButton;
    private TextView titleText;
    /**
     * Holds the ISO date-time text produced by showDatePicker, while birthdayText shows the picked
     * day-month-year text.
     */
    private String birthday;
    /**
     * Defaults to 0, the same id as the female menu item, until a gender is picked.
     */
    private int genderCode;
    private PosCheckInApi apiService;
    /**
     * The phone given to newInstance, copied into the phone field when the views are bound.
     */
    private String initialPhone;
    private DeviceConfig deviceConfig;

    /**
     * Checks stop at the first failure: empty name, empty phone, a phone rejected by isValidPhone,
     * no birthday picked, then empty gender text. Each failure shows a toast and sends nothing.
     */
    private void submitMember() {
        String name = nameInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String gender = genderText.getText().toString();

        if (TextUtils.isEmpty(name)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.name) + " " + App.getInstance().getResourceText(R.string.not_empty));
            return;
        }

        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.phone_number) + " " + App.getInstance().getResourceText(R.string.not_empty));
            return;
        }
        if (!Utilities.isValidPhone(phone)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.phone_number) + " " + App.getInstance().getResourceText(R.string.not_valid));
            return;
        }

        if (TextUtils.isEmpty(birthday)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.birthday) + " " + App.getInstance().getResourceText(R.string.not_empty));
            return;
        }

        // The gender check reads the displayed text, while the profile takes the separate
        // genderCode.
        if (TextUtils.isEmpty(gender)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.gender) + " " + App.getInstance().getResourceText(R.string.not_empty));
            return;
        }
        DeviceInfo house = App.getInstance().getDevice();
        CustomerProfile customerProfile = new CustomerProfile();
        customerProfile.setName(name);
        // Only the profile gets the normalized number; the field text stays as typed.
        customerProfile.setPhoneNumber(Utilities.normalizePhoneNumber(phone));
        customerProfile.setBirthday(birthday);
        customerProfile.setGender(genderCode);
        // The profile is tied to the brand id of the current device.
        customerProfile.setPosParent(house.getBrandId());
        saveMember(customerProfile);
    }

    private void saveMember(final CustomerProfile profile) {
        BaseDialog.showProgress(activity);
        // Both callbacks hide the progress indicator shown just before; the success response body
        // is not read.
        new ApiRequest().execute(apiService.updateMember(profile), response -> onSaveSuccess((RestStringResponse) response), exception -> onSaveError(exception));
    }

    private void bindViews(View view) {
        infoContainer = view.findViewById(R.id.info_user);
        nameInput = (EditText) view.findViewById(R.id.customer_name);
        phoneInput = (EditText) view.findViewById(R.id.customer_phone);
        birthdayText = (TextView) view.findViewById(R.id.customer_birthday);
        genderText = (TextView) view.findViewById(R.id.customer_sex);
        addButton = (TextView) view.findViewById(R.id.add_item);
        backButton = view.findViewById(R.id.btn_icon1);
        titleText = (TextView) view.findViewById(R.id.header_text);
        addButton.setText(App.getInstance().getResourceText(R.string.add));
        titleText.setText(R.string.create_membership);
        backButton.setOnClickListener(view1 ->  onBackClicked(view1));
        addButton.setOnClickListener(view1 -> onAddClicked(view1));
        genderText.setOnClickListener(view1 -> onGenderClicked(view1));
        birthdayText.setOnClickListener(view1 -> onBirthdayClicked(view1));
        phoneInput.setText(initialPhone);
    }

    private void onSaveSuccess(RestStringResponse responseMessage) {
        BaseDialog.hideProgress();
        // The listener receives the phone as typed in the field, not the normalized form sent to
        // the server.
        String phone = phoneInput.getText().toString();
        if (phoneListener != null) {
            phoneListener.onPhoneSaved(phone);
        }
        dismiss();
    }

    private void onSaveError(ApiException exception) {
        BaseDialog.hideProgress();
        // The dialog stays open after an error, keeping the entered values for another try.
        String error = activity.getString(R.string.error_network) + "\n" + exception.getMessage();
        ToastUtils.showTextToast(activity, error);
    }

    private void onBackClicked(View view) {
        dismiss();
    }

    private void onAddClicked(View view) {
        submitMember();
    }

    private void onGenderClicked(View view) {
        showGenderMenu();
    }

    private void onBirthdayClicked(View view) {
        showDatePicker(birthdayText);
    }

    private boolean onGenderSelected(MenuItem item) {
        genderText.setText(item.getTitle());
        genderCode = item.getItemId();
        return false;
    }

    public static CreateMemberDialog newInstance(String phone, CreateMemberDialog.OnPhoneSavedListener listener) {
        CreateMemberDialog fragment = new CreateMemberDialog();
        fragment.phoneListener = listener;
        fragment.initialPhone = phone;
        return fragment;
    }

    private void showGenderMenu() {
        PopupMenu popupMenu = new PopupMenu(activity, genderText, Gravity.TOP);
        // Female takes Menu.NONE, so its item id, and the genderCode it sets, is 0.
        popupMenu.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, App.getInstance().getResourceText(R.string.female));
        // Male uses Menu.NONE + 1, which gives it id 1 and places it after female.
        popupMenu.getMenu().add(Menu.NONE + 1, Menu.NONE + 1, Menu.NONE + 1, App.getInstance().getResourceText(R.string.male));
        popupMenu.setOnMenuItemClickListener(item -> onGenderSelected(item));
        popupMenu.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), null);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {

            // Phone layouts span the full width; other devices wrap the content in both
            // directions.
            boolean isPhone = deviceConfig.isEnableUiPhone();
            Window window = dialog.getWindow();
            if (isPhone) {
                window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    protected int getLayoutId() {
        return R.layout.fragment_create_member;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Like the scanner dialog, this replaces the base's animation and background with a
        // translucent dark one, and a touch outside cancels the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void showDatePicker(final TextView txtDate) {
        new SingleDatePickerDialog(activity) {
            @Override
            public void onDateConfirmed(final String dateMilis) {
                // The picker's text is shown as is and parsed as a day-month-year date with
                // dashes, then formatted again as an ISO date-time for the request.
                txtDate.setText(dateMilis);
                Date date = null;
                try {
                    date = DateUtils.dmyDashFormat.parse(dateMilis);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String iso = DateUtils.isoDateTimeSecondsFormat.format(date);
                CreateMemberDialog.this.birthday = iso;
            }
        }.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are set before the view exists, since onStart reads deviceConfig and saveMember
        // uses apiService.
        deviceConfig = DeviceConfig.getInstance();
        apiService = App.getInstance().getOrderApi();
    }

    public interface OnPhoneSavedListener {
        void onPhoneSaved(String phone);
    }
}
