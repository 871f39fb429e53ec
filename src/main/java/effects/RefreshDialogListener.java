/*
 * On the positive button, tells the owner's item adapter that its data changed so the list
 * redraws. Other buttons are ignored.
 */
package effects;

import android.content.DialogInterface;

import com.vellafen.dragonballtap.apk.smap;

public class RefreshDialogListener implements DialogInterface.OnClickListener {
	final smap owner;

	RefreshDialogListener(smap context) {
		owner = context;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_POSITIVE == which) {
			smap.getItemAdapter(owner).notifyDataSetChanged();
		}
	}
}
