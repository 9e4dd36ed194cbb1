/*
 * Shows an exit confirmation with two checkboxes preset from the stored auto-clear settings, then
 * reports the user's choice through OnExitEvent. On OK it updates the shared settings' first-run
 * and change flags before calling onOk; either button then dismisses the dialog.
 */
package com.obmedor.anbrowser.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.obmedor.anbrowser.AnSettings;
import com.obmedor.anbrowser.R;

public class ExitDialog extends Dialog implements View.OnClickListener {
	private OnExitEvent listener;
	private CheckBox clearHisBox;
	private CheckBox clearCacheBox;

	public interface OnExitEvent {
		void onMinimize();

		void onOk(boolean clearCache, boolean clearHistory, boolean saveSession);

		void onCancel();
	}

	public ExitDialog(Context context, OnExitEvent ev) {
		super(context, R.style.simpleDialog);
		listener = ev;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnSettings set = AnSettings.getInstance(null, 0);
		setContentView(R.layout.exit_dialog);
		clearHisBox = (CheckBox) findViewById(R.id.clear_histroy);
		clearCacheBox = (CheckBox) findViewById(R.id.clear_cache);
		// The boxes start from the stored auto-clear values, so onClick can tell whether the user
		// changed either one.
		clearHisBox.setChecked(set.autoClearHis);
		clearCacheBox.setChecked(set.autoClearCache);
		Button okBtn = (Button) findViewById(R.id.ok);
		okBtn.setOnClickListener(this);
		okBtn.setTextColor(Color.WHITE);
		Button cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(this);
		cancelBtn.setTextColor(Color.WHITE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			boolean clearCache = clearCacheBox.isChecked();
			boolean clearHis = clearHisBox.isChecked();
			AnSettings settings = AnSettings.getInstance(null, 0);
			// The first confirmed exit always marks the settings changed; later ones mark them
			// only when a box differs from its stored value, and bChange is never cleared here.
			if (settings.firstRun) {
				settings.firstRun = false;
				settings.bChange = true;
			} else {
				if (!settings.bChange) {
					if ((clearCache != settings.autoClearCache)
							|| (clearHis != settings.autoClearHis)) {
						settings.bChange = true;
					}
				}
			}
			// saveSession is always passed as false from this dialog.
			listener.onOk(clearCache, clearHis, false);
			break;
		case R.id.cancel:
			listener.onCancel();
			break;
		default:
			// Clicks from any other view return before dismiss, so the dialog stays open.
			return;
		}
		try {
			this.dismiss();
		} catch (Exception e) {
		}

	}
}
