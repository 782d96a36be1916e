package er.luster.softkeybar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the hidden-bar notification and shows nothing: NavBarReceiver turns its broadcast
 * into NavigationService.showBar().
 */
public class ShowWindowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendBroadcast(new Intent("SHOW FLOATING BUTTON").setPackage(getPackageName()));
        finish();
    }
}
