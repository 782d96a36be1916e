/*
 * Handles the "SHOW FLOATING BUTTON" broadcast by making the service's hidden bar visible. Any
 * exception is ignored, such as the one thrown when no bar has been built yet.
 */
package er.luster.softkeybar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NavBarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("SHOW FLOATING BUTTON")) {
            try {
                NavigationService.showBar();
            } catch (Exception ignored) {
            }

        }
    }
}
