/*
 * Feeds the rows of the smap item list from the static array smap.getItems(), using positions as
 * IDs. Each row shows one comma-separated part of the item label, one of two status strings chosen
 * from the Board state by product category, and the product icon.
 */
package effects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellafen.dragonballtap.apk.R;
import com.vellafen.dragonballtap.apk.smap;

public class SmapListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	final smap owner;
	
	public SmapListAdapter(smap ownerScreen, Context context) {
		super();
		owner = ownerScreen;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null item array counts as zero rows.
		return smap.getItems() == null ? 0 : smap.getItems().length;
	}
	@Override
	public Object getItem(int position) {
		return smap.getItems()[position];
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ListItemHolder holder;
		// A recycled view carries its ListItemHolder as its tag, so the findViewById lookups
		// happen only when a new row is inflated. Inflating with attachToRoot false leaves adding
		// the row to the list view.
		if(view == null) {
			view = inflater.inflate(R.layout.smap_listitem,parent,false);
			
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.listitem_balloon);
			
			holder = new ListItemHolder();
			
			holder.name = (TextView)view.findViewById(R.id.listitem_name);
			holder.price = (TextView)view.findViewById(R.id.listitem_price);
			holder.icon	= (ImageView)view.findViewById(R.id.listitem_icon);
	        
	        view.setTag(holder);
			
		} else {
			holder = (ListItemHolder)convertView.getTag();
		}
		
		// Any exception here leaves the row partly filled, but the view is still returned.
		try {
		    // smap.getIndex picks which comma-separated part of the label to show. An index past
		    // the end falls back to the first part, so label "A,B" with index 2 shows "A".
		    int nameIndex = smap.getIndex(owner);
		    // 名前はカンマ区切りで複数持つ
		    String[] name = smap.getItems()[position].label.split(",");
		    if(name == null) {
		    	holder.name.setText(smap.getItems()[position].label);
		    } else {
		    	if(nameIndex >= name.length) {
		    		nameIndex = 0;
		    	}
		    	holder.name.setText(name[nameIndex]);
		    }
	    	// Cleared first so that categories other than 0, 1 and 2 show an empty price rather
	    	// than a recycled row's text.
	    	holder.price.setText("");
		    Board board = AppContext.getState().getBoard();
		    // Category 1 asks for item status and category 2 for data status, both by product
		    // number, while category 0 asks for the overall status. A nonzero result shows
		    // smap_text05 and zero shows smap_text06.
		    switch(smap.getItems()[position].product.category) {
		    case 1:
		    {
		    	int itemNo = smap.getItems()[position].product.number;
		    	int r = board.getItemStatus(AppContext.getState(), itemNo);
		    	if(r != 0) {
					holder.price.setText(R.string.smap_text05);
				} else {
					holder.price.setText(R.string.smap_text06);
				}
		    }
		    	break;
		    case 2:
		    {
		    	int itemNo = smap.getItems()[position].product.number;
	    		int r = board.getDataStatus(AppContext.getState(), itemNo);
				if(r != 0) {
					holder.price.setText(R.string.smap_text05);
				} else {
					holder.price.setText(R.string.smap_text06);
				}
		    }
			    break;
		    case 0:
		    {
		    	int r = board.getStatus(AppContext.getState());
	    		if(r != 0) {
					holder.price.setText(R.string.smap_text05);
				} else {
					holder.price.setText(R.string.smap_text06);
				}
		    }
			    break;
			default:
				break;
		    }
		    
		    // With no bitmap the icon is cleared, so a recycled row shows no earlier item's icon.
		    if(smap.getItems()[position].product.iconBitmap != null) {
				holder.icon.setImageBitmap(smap.getItems()[position].product.iconBitmap);
			} else {
				holder.icon.setImageDrawable(null);
			}
		} catch(Exception e) {
			
		}
		return view;
	}
}
