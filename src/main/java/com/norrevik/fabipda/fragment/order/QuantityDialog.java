/*
 * Abstract quick-quantity dialog: the user types a number on the on-screen keyboard, picks add or
 * subtract, and confirms. The subclass receives the number and the choice through onConfirm, just
 * before the dialog closes. The (Context, double) constructor sets the layout, stores the current
 * quantity and wires the views through initViews. The header shows that quantity unless
 * getHeaderText returns non-null. Unparseable input is treated as 0.
 */
package com.norrevik.fabipda.fragment.order;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.customview.NumberKeyboard;

public abstract class QuantityDialog extends Dialog implements View.OnClickListener {

    private TextView headerText;
    private ImageView iconButton;
    private TextView addItemButton;
    private TextView addButton;
    private TextView subButton;
    private EditText contentEdit; // just number for add | sub

    protected NumberKeyboard numberKeyboard;

    /**
     * Cleared on the first key press, so the first digit replaces the field's initial text instead
     * of being appended to it.
     */
    private boolean firstInput = true;
    private Context context;

    /**
     * Starts true, so add is highlighted and reported unless subtract is tapped.
     */
    private boolean addSelected = true;
    private double originalQuantity;

    /**
     * Returns 0 for empty or non-numeric text such as "" or ".", so confirming without typing
     * reports 0.
     */
    private double getEnteredQuantity() {
        try {
            return Double.parseDouble(contentEdit.getText().toString());
        } catch (Exception ex) {
            return 0d;
        }
    }

    public QuantityDialog(Context context, double originalQuantity) {
        super(context, R.style.style_dialog2);
        // The no-title feature is requested before setContentView, as Window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_quick_quantity);
        this.context = context;
        this.originalQuantity = originalQuantity;
        // Runs last because it needs the content view set and originalQuantity stored.
        initViews();
    }

    /**
     * Called before dismiss with the entered value and the add flag, e.g. typing 3 with subtract
     * selected gives onConfirm(3.0, false).
     */
    public abstract void onConfirm(double newQuantity, boolean add);

    private void initViews() {
        numberKeyboard = new NumberKeyboard(findViewById(R.id.number_keyboard));
        headerText = findViewById(R.id.header_text);
        iconButton = findViewById(R.id.btn_icon1);
        addItemButton = findViewById(R.id.add_item);
        contentEdit = findViewById(R.id.content);

        ((TextView)findViewById(R.id.header_text)).setText(getContext().getString(R.string.quantity_change) + " (" + originalQuantity + ")");

        iconButton.setOnClickListener(this);
        addButton = findViewById(R.id.add);
        subButton = findViewById(R.id.sub);
        addItemButton.setOnClickListener(this);
        addButton.setOnClickListener(this::selectAdd);
        subButton.setOnClickListener(this::selectSub);
        // getHeaderText is called inside the base constructor, before a subclass's own fields are
        // assigned.
        if (getHeaderText() != null) {
            headerText.setText(getHeaderText());
        }

        contentEdit.setInputType(InputType.TYPE_NULL); // hide soft keyboard
        numberKeyboard.setOnKeyListener(this::onKeyboardInput);
        // Applies the initial add highlight.
        updateSelection();
    }

    private void updateSelection() {
        // The selected button gets white text on the primary color, and the other gets dark text
        // on a transparent background.
        if (addSelected) {
            subButton.setTextColor(this.getContext().getResources().getColor(R.color.black_title));
            subButton.setBackgroundColor(Color.TRANSPARENT);

            addButton.setTextColor(this.getContext().getResources().getColor(R.color.white));
            addButton.setBackgroundColor(this.getContext().getResources().getColor(R.color.colorPrimary));
        } else {
            addButton.setTextColor(this.getContext().getResources().getColor(R.color.black_title));
            addButton.setBackgroundColor(Color.TRANSPARENT);

            subButton.setTextColor(this.getContext().getResources().getColor(R.color.white));
            subButton.setBackgroundColor(this.getContext().getResources().getColor(R.color.colorPrimary));
        }
    }

    private void selectAdd(View view) {
        addSelected = true;
        updateSelection();
    }

    private void selectSub(View view) {
        addSelected = false;
        updateSelection();
    }

    private void onKeyboardInput(int code) {
        // Key presses are dropped while the field is not focusable.
        if (contentEdit.isFocusable()) {
            if (firstInput) {
                firstInput = false;
                contentEdit.setText("");
            }
            numberKeyboard.handleKey(contentEdit, code);
        }
    }

    public abstract String getHeaderText();

    /**
     * Click listener
     */
    @Override
    public void onClick(View v) {
        // Clicks from views with other ids are ignored.
        switch (v.getId()) {
            case R.id.btn_icon1:
                this.dismiss();
                break;
            case R.id.add_item: // button add
                onConfirm(getEnteredQuantity(), addSelected);
                this.dismiss();
                break;
        }
    }

    /**
     * Unlike the (Context, double) constructor, this one and the next neither set the layout nor
     * call initViews, so the view fields stay null.
     */
    public QuantityDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected QuantityDialog(Context context, boolean cancelable,
                           OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
