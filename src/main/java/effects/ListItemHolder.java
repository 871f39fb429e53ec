package effects;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fields for one list row: name, price and icon views.
 */
class ListItemHolder {
	/**
	 * The views of one list row, held together.
	 */
	TextView name;
	TextView price;
	ImageView icon;
}
