package effects;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fields for one list row: title, subtitle and icon views.
 */
class ViewHolder {
	TextView title;
	TextView subtitle;
	ImageView icon;
}
