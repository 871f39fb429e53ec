/*
 * Billing callbacks for the smap screen. Each result hides the progress indicator and may ask the
 * owner's dialog handler for a result dialog. A successful restore marks the purchase database
 * initialised in the owner's preferences. A completed purchase grants the item on the Board from
 * AppContext's state, using the product categories ItemClickListener checks before buying.
 */
package effects;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.vellafen.dragonballtap.apk.smap;

public class PurchaseObserver extends BasePurchaseObserver {
	final smap owner;
	
	public PurchaseObserver(final smap activity, final Handler handler) {
		super(activity, handler);
		owner = activity;
	}
	
	/**
	* {@inheritDoc}
	*/
	@Override
	public void onConfirmResult(final BillingRequest request, final ResponseCode response)
	{
	    // OK only hides the progress; a cancelled response sends code 4 and any other response
	    // sends 5.
	    if (response == ResponseCode.OK)
	    {
	    	owner.showProgress(false,0);
	    }
	    else if  (response == ResponseCode.CANCELLED)
	    {
	    	owner.showProgress(false,0);
	    	owner.sendMessage(smap.getDialogHandler(owner), 4);
	    }
	    else
	    {
	    	owner.showProgress(false,0);
	    	owner.sendMessage(smap.getDialogHandler(owner), 5);
	    }
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public void onRestoreResult(final RestoreResponse response, final ResponseCode requestResult)
	{
	    if (requestResult == ResponseCode.OK)
	    {
	        Log.d("Dungeons", "completed RestoreTransactions request");
	        // Mark the purchase database as initialized.
	        final SharedPreferences prefs = owner.getPreferences(0);
	        final SharedPreferences.Editor edit = prefs.edit();
	        edit.putBoolean("db_initialized", true);
	        edit.commit();
	    }
	    else
	    {
	        Log.d("Dungeons", "RestoreTransactions error: " + requestResult);
	    }
	    
	    owner.showProgress(false,0);
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public void onPurchaseStateChanged(final PurchaseResult purchaseState, final String productId, final int quantity, final long purchaseTime, final String developerPayload)
	{
	    // When no item label equals productId, the last tapped position is used.
	    int index = smap.getSelectedPosition(owner);
	    // ItemListHandler sets each label from its product's productId, which is what this loop
	    // compares against.
	    for(int i = 0; i < smap.getItems().length;i++) {
	    	if(productId.equals(smap.getItems()[i].label)) {
	    		index = i;
	    		break;
	    	}
	    }
	    
	    // Purchase states other than CANCELED and PURCHASED change nothing.
	    if (purchaseState == PurchaseResult.CANCELED)
	    {
			owner.sendMessage(smap.getDialogHandler(owner), 4);
	    }
	    else if (purchaseState == PurchaseResult.PURCHASED)
	    {
		    Board board = AppContext.getState().getBoard();
		    // Grants follow the checks in ItemClickListener. Kind 1 rolls back when the cost is
		    // not granted. Kind 2 sets each rank id, rolls back on any that does not take, then
		    // commits the number.
		    switch(smap.getItems()[index].product.category) {
		     	case 0:
		     		board.grantFree(AppContext.getState());
		     		break;
		     	case 1:
		     		int cost = smap.getItems()[index].product.number;
		     		board.grant(AppContext.getState(), cost);
		     		if(!board.isGranted(AppContext.getState(), cost)) {
		     			board.rollback(AppContext.getState());
		     		}
		     		break;
		     	case 2:
		     		for(int i=0; i < smap.getItems()[index].product.rankIds.length; i++) {
		     			board.setRank(AppContext.getState(), smap.getItems()[index].product.rankIds[i], 1);
		     			if(!board.hasRank(AppContext.getState(), smap.getItems()[index].product.rankIds[i])) {
		     				board.rollback(AppContext.getState());
		     				}
		     			}
		     		int rank = smap.getItems()[index].product.number;
		     		board.commit(AppContext.getState(), rank);
		     		break;
		     	default:
		     		break;
		    }
		    // While the owner is loading, the grant still happens, but no dialog, toast or list
		    // refresh follows. Category 0 sends code 1; the other categories show a toast
		    // (duration 0 is LENGTH_SHORT) and redraw the list.
		    if(!smap.isLoading(this.owner)) {
			      owner.showProgress(false,0);
			      if(smap.getItems()[index].product.category == 0) {
			      	owner.sendMessage(smap.getDialogHandler(owner), 1);
			      } else {
			      	Toast.makeText(smap.getContext(owner), com.vellafen.dragonballtap.apk.R.string.smap_text11, 0).show();
			      	smap.getItemAdapter(owner).notifyDataSetChanged();
			      }
			}
		}
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public void onBillingSupported(final boolean supported)
	{
	    // Unsupported billing also opens the owner's managed dialog 2 through Activity.showDialog.
	    if (supported)
	    {
	    	smap.setRestoreAllowed(this.owner, true);
	    }
	    else
	    {
	    	smap.setRestoreAllowed(this.owner, false);
	    	owner.showDialog(2);
	    }
	}
}
