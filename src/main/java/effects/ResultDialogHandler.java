/*
 * Shows a one-button result dialog chosen by msg.arg1, after dismissing any open progress dialog.
 * Codes 0 and 1 put an ExitDialogListener on the yes button, and codes 2, 4 and 5 put a
 * RefreshDialogListener there; only code 0 has a non-empty message. These are the numbers
 * ItemListHandler and PurchaseObserver pass to owner.sendMessage with the dialog handler.
 */
package effects;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.vellafen.dragonballtap.apk.smap;

public class ResultDialogHandler extends Handler {
    final smap owner;

    public ResultDialogHandler( smap smap)
    {

          this.owner = smap;
    }

    
            @Override
            public void handleMessage(final Message msg)
            {
                // Dismissing first keeps a pending progress dialog from staying on screen together
                // with the result dialog.
                if (smap.getProgressDialog(owner) != null)
                {
                    smap.getProgressDialog(owner).dismiss();
                    smap.setProgressDialog(owner, null);
                }
                // Any other arg1, 3 included, sets no title, message or button, and the dialog is
                // still shown.
                final AlertDialog.Builder retryDialogBuilder = new AlertDialog.Builder(smap.getContext(owner));
                if (msg.arg1 == 0)
                {
                    retryDialogBuilder.setTitle(com.vellafen.dragonballtap.apk.R.string.smap_text00);
                    retryDialogBuilder.setMessage(com.vellafen.dragonballtap.apk.R.string.bt_text03);
                    retryDialogBuilder.setPositiveButton(com.vellafen.dragonballtap.apk.R.string.text_yes, new ExitDialogListener(owner));
                }
                else if (msg.arg1 == 1)
                {
                    retryDialogBuilder.setTitle(com.vellafen.dragonballtap.apk.R.string.smap_text01);
                    retryDialogBuilder.setMessage("");
                    retryDialogBuilder.setPositiveButton(com.vellafen.dragonballtap.apk.R.string.text_yes, new ExitDialogListener(owner));
                }else if (msg.arg1 == 2)
                {
                    retryDialogBuilder.setTitle(com.vellafen.dragonballtap.apk.R.string.smap_text01);
                    retryDialogBuilder.setMessage("");
                    retryDialogBuilder.setPositiveButton(com.vellafen.dragonballtap.apk.R.string.text_yes, new RefreshDialogListener(owner));
                }else if (msg.arg1 == 4)
                {
                    // Titled with the cancel string; PurchaseObserver sends 4 for a cancelled
                    // confirm or purchase.
                    retryDialogBuilder.setTitle(com.vellafen.dragonballtap.apk.R.string.text_cancel);
                    retryDialogBuilder.setMessage("");
                    retryDialogBuilder.setPositiveButton(com.vellafen.dragonballtap.apk.R.string.text_yes, new RefreshDialogListener(owner));
                }else if (msg.arg1 == 5)
                {
                    retryDialogBuilder.setTitle(com.vellafen.dragonballtap.apk.R.string.smap_text07);
                    retryDialogBuilder.setMessage("");
                    retryDialogBuilder.setPositiveButton(com.vellafen.dragonballtap.apk.R.string.text_yes, new RefreshDialogListener(owner));
                }
                
                retryDialogBuilder.create();
                retryDialogBuilder.show();
            }

    
}
