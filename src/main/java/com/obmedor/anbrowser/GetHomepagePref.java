/*
 * Lets the user edit the homepage address in a dialog and stores it as this preference's string
 * value. Each time the dialog opens, getView builds a fresh edit box prefilled from the summary,
 * so the summary doubles as the current value. On OK the text is normalized, persisted and shown
 * as the new summary, and on cancel nothing changes.
 */
package com.obmedor.anbrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

// custom preference for the homepage
public class GetHomepagePref extends DialogPreference {
    /**
     * Replaced each time the dialog is built; onDialogClosed reads whichever box was built last.
     */
    private EditText mHomepage;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // show an edit box holding the current homepage
        builder.setView(getView());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String url = mHomepage.getText().toString();
            if (TextUtils.isEmpty(url)) {
                url = AnSettings.getDefaultHomePage();
            } else {
                // The scheme is checked on a lower-case copy, so the url keeps the case the user
                // typed.
                String lower = url.toLowerCase();
                if (!lower.startsWith("http")) {
                    url = "http://" + url;
                }
            }
            setSummary(url);
            persistString(url);
            notifyChanged();
        }
    }

    public GetHomepagePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GetHomepagePref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The margins are in pixels; the box is multi-line so that long addresses wrap.
     */
    private View getView() {
        LinearLayout hLayout = new LinearLayout(getContext());
        mHomepage = new EditText(getContext());
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        hLayout.setLayoutParams(parentParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.CENTER_HORIZONTAL;
        params.leftMargin = 20;
        params.rightMargin = 20;
        mHomepage.setLayoutParams(params);
        mHomepage.setSingleLine(false);
        mHomepage.setSelected(true);
        mHomepage.setTextColor(Color.BLACK);
        mHomepage.setText(getSummary());
        hLayout.addView(mHomepage);
        
        return hLayout;
    }
}
