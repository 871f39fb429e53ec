/*
 * Handles a tap on a row of the item list. It records the position on the smap owner, shows the
 * row's price as the title and its label, and hands the product to BillingCache. It then runs the
 * per-category check, and if that passes opens a yes/no dialog whose buttons each get a
 * PurchaseDialogListener for the owner. PurchaseObserver later grants the item by the same
 * categories.
 */
package effects;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.vellafen.dragonballtap.apk.smap;

public class ItemClickListener implements AdapterView.OnItemClickListener {
    final smap owner;

     public ItemClickListener( smap smap)
    {

          this.owner = smap;
    }

    
            @Override
            public void onItemClick(AdapterView av, View v, int position, long id)
            {
                smap.setSelectedPosition(owner, position);
                smap.setTitleText(owner, smap.getItems()[position].price);
                smap.setLabel(owner, smap.getItems()[position].label);
                // BillingCache receives the product before any check, so a rejected tap still
                // leaves it stored there.
                BillingCache.setProductInfo(smap.getItems()[position].product);
                final Board board = AppContext.getState().getBoard();
                // product.category picks the check. 0 calls canPurchase. 1 passes the number as a
                // cost to canAfford. 2 treats the number as a rank and rejects negatives. Any
                // nonzero result returns silently, and other kinds skip the check.
                switch(smap.getItems()[smap.getSelectedPosition(owner)].product.category) {
             	case 0:
             		if(board.canPurchase(AppContext.getState()) != 0) return;
             		break;
             	case 1:
             		int cost = smap.getItems()[position].product.number;
             		if(board.canAfford(AppContext.getState(), cost) != 0) return;
             		break;
             	case 2:
             		int rank = smap.getItems()[position].product.number;
             		if(rank < 0) return;
             		if(board.isRankAvailable(AppContext.getState(), rank) != 0) return;
             		break;
             	default:
             		break;
                }
             	// Reached only when the category check did not return. The message is the product
             	// price, an ideographic space (U+3000), then the confirmation string.
             	final AlertDialog.Builder buyDialogBuilder = new AlertDialog.Builder(smap.getContext(owner));
                buyDialogBuilder.setTitle(com.vellafen.dragonballtap.apk.R.string.smap_text03);
                buyDialogBuilder.setMessage((new StringBuilder()).append(smap.getItems()[smap.getSelectedPosition(owner)].product.price).append("\u3000").append(owner.getString(com.vellafen.dragonballtap.apk.R.string.smap_text04)).toString());
                buyDialogBuilder.setPositiveButton(com.vellafen.dragonballtap.apk.R.string.text_yes, new PurchaseDialogListener(owner));
                buyDialogBuilder.setNegativeButton(com.vellafen.dragonballtap.apk.R.string.text_no, new PurchaseDialogListener(owner));
                buyDialogBuilder.create();
                buyDialogBuilder.show();
            }

    
}
