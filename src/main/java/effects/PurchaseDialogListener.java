/*
 * Responds to the purchase confirmation dialog. The positive button starts a purchase with the
 * owner's label and help URL, the negative button clears the selection, and any other button does
 * nothing.
 */
package effects;

import android.content.DialogInterface;

import com.vellafen.dragonballtap.apk.smap;

public class PurchaseDialogListener implements DialogInterface.OnClickListener {
	final smap owner;

	PurchaseDialogListener(smap context) {
		owner = context;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_POSITIVE == which) {
			smap.setLoading(owner, false);
			owner.showProgress(true, 0);
			// When requestPurchase returns false, the progress shown just before is hidden and
			// dialog 2 opens instead.
			if(!smap.getBillingService(owner).requestPurchase(smap.getLabel(owner), smap.getHelpUrl(owner))) {
            	owner.showProgress(false, 0);
            	owner.showDialog(2);
            }
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			// Negative clears the selected position to -1.
			smap.setSelectedPosition(owner, -1);
		}
	}
}
