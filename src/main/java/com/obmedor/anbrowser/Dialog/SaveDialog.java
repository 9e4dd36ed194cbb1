/*
 * A two-button dialog whose title and message come from setText, where both buttons only dismiss
 * it. setText must be called before the dialog is first shown, because onCreate copies the stored
 * texts into the layout once.
 */
package com.obmedor.anbrowser.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obmedor.anbrowser.R;

public class SaveDialog extends Dialog {
	private CharSequence dlgMessage;
	private CharSequence dlgTitle;

	public SaveDialog(Context context) {
		super(context);
	}

	public SaveDialog(Context context, int theme) {
		super(context, theme);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.save_dialog);

		TextView dlg_message = (TextView) this.findViewById(R.id.dlg_message);
		dlg_message.setText(this.dlgMessage);

		TextView dlg_title = (TextView) this.findViewById(R.id.dlg_title);
		dlg_title.setText(this.dlgTitle);

		Button dlg_ok = (Button) this.findViewById(R.id.dlg_ok);
		dlg_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		Button dlg_cancel = (Button) this.findViewById(R.id.dlg_cancel);
		dlg_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Only stores the texts; a call made after onCreate does not update the views.
	 */
	public void setText(CharSequence title, CharSequence message) {
		this.dlgTitle = title;
		this.dlgMessage = message;
	}
}
