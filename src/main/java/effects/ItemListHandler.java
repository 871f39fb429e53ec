/*
 * Runs when the item list arrives. It dismisses any progress dialog, rebuilds the static item
 * array on smap from ResponseParser.pendingPurchases and refreshes the adapter. If the billing
 * service is not ready, it sends message 0 to the owner's dialog handler.
 */
package effects;

import android.os.Handler;
import android.os.Message;

import com.vellafen.dragonballtap.apk.smap;

public class ItemListHandler extends Handler {
    final smap owner;

    public ItemListHandler( smap smap)
    {

          this.owner = smap;
    }

    
            @Override
            public void handleMessage(final Message msg)
            {
                if (smap.getProgressDialog(owner) != null)
                {
                    smap.getProgressDialog(owner).dismiss();
                    smap.setProgressDialog(owner, null);
                }
                // Any exception, such as an entry failing the ProductItem cast, is swallowed,
                // leaving the array partly filled and the adapter not refreshed.
                try{
	                smap.setItems(new ItemInfo[ResponseParser.pendingPurchases.size()]);
	                final int count = smap.getItems().length;
	                for(int i = 0; i < count; i++) {
	                	final ProductItem pitem = (ProductItem)ResponseParser.pendingPurchases.get(i);
	                	
	                	smap.getItems()[i] = new ItemInfo(pitem, pitem.productId, pitem.resourceId, ItemKind.DEFAULT);
	              	}
	                
	                smap.getItemAdapter(owner).notifyDataSetChanged();
	                if (!smap.getBillingService(owner).isReady()) {
	                	owner.sendMessage(smap.getDialogHandler(owner), 0);
	                }
                }catch(final Exception e) { }
            }

    
}
