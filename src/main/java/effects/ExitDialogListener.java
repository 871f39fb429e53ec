/*
 * Handles the exit dialog's buttons. The positive button finishes the activity obtained from the
 * owning smap, and any other button does nothing.
 */
package effects;

import android.app.Activity;
import android.content.DialogInterface;

import com.vellafen.dragonballtap.apk.smap;

public class ExitDialogListener implements DialogInterface.OnClickListener {
	final smap owner;

	ExitDialogListener(smap context) {
		owner = context;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_POSITIVE == which) {
			((Activity) smap.getContext(owner)).finish();
		}
	}
}
