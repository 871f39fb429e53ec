/*
 * Dialog button listener that opens the stored Uri with an ACTION_VIEW intent started from the
 * smap owner, whichever button was pressed.
 */
package effects;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.vellafen.dragonballtap.apk.smap;

public class HelpClickListener implements DialogInterface.OnClickListener {
    final smap owner;
    final Uri uri;

    public HelpClickListener(smap smap, Uri uri)
    {

          this.owner = smap;
          
        this.uri = uri;
    }

    
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                final Intent intentHelp = new Intent("android.intent.action.VIEW", uri);
                owner.startActivity(intentHelp);
            }

    
}
