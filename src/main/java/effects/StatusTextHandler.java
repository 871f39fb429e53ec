/*
 * Appends each message's String payload to the owner's status text through
 * ResponseParser.appendText, on the thread whose looper the handler was created on; an obj that is
 * not a String makes the cast throw.
 */
package effects;

import android.os.Handler;
import android.os.Message;

import com.vellafen.dragonballtap.apk.smap;

public class StatusTextHandler extends Handler {
    final smap owner;

     public StatusTextHandler(smap smap)
    {

          this.owner = smap;
    }

    
            @Override
            public void handleMessage(final Message msg)
            {
                ResponseParser.appendText(smap.getStatusText(owner), (String)msg.obj);
            }

    
}
