package com.norrevik.fabipda.customview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.norrevik.fabipda.util.MoneyFormat;

/**
 * Regroups an amount while it is typed, e.g. "12000" shows as "12,000". The text stays readable
 * by MoneyFormat.parseCurrency. A decimal part being typed (ending in the separator or a zero
 * after it) is left as typed until the next digit.
 */
public class MoneyTextWatcher implements TextWatcher {

    private final EditText editText;

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String separator = MoneyFormat.decimalSeparator();
        if (text.isEmpty() || text.endsWith(separator) || (text.contains(separator) && text.endsWith("0"))) {
            return;
        }
        String formatted = MoneyFormat.formatPrecise(MoneyFormat.parseCurrency(text));
        if (formatted.equals(text)) {
            return;
        }
        editText.removeTextChangedListener(this);
        editText.setText(formatted);
        editText.setSelection(formatted.length());
        editText.addTextChangedListener(this);
    }
}
