/*
 * Dialogs shown through a fragment manager.
 */
package al.logic.android.mcore;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class Dialogs {

	/**
	 * A question with Yes and No buttons; a label id of 0 keeps the default Yes or No.
	 */
	public static class YesNoDialog extends DialogFragment {

		public int titleId;
		public int messageId;
		public int yesId;
		public int noId;
		public DialogInterface.OnClickListener yesListener;
		public DialogInterface.OnClickListener noListener;

		public static YesNoDialog showDialog(FragmentManager manager, int titleId, int messageId, int yesId, int noId,
				DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
			YesNoDialog dialog = new YesNoDialog();
			dialog.titleId = titleId;
			dialog.messageId = messageId;
			dialog.yesId = yesId == 0 ? android.R.string.yes : yesId;
			dialog.noId = noId == 0 ? android.R.string.no : noId;
			dialog.yesListener = yesListener;
			dialog.noListener = noListener;
			// keeps the ids and listeners when the activity is recreated
			dialog.setRetainInstance(true);
			dialog.show(manager, "YesNoDialog");
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setTitle(titleId).setMessage(messageId)
					.setPositiveButton(yesId, yesListener).setNegativeButton(noId, noListener).create();
		}
	}
}
