package er.luster.softkeybar;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import unnamed.AdminHelper;

/**
 * Opened by the screen off key and shows nothing: it locks the screen through the device admin,
 * or asks the user to activate the admin first.
 */
public class LockScreenAssistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdminHelper adminHelper = new AdminHelper(this);

        if (adminHelper.isAdminActive()) {
            adminHelper.getDevicePolicyManager().lockNow();
        } else {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminHelper.getAdminComponent());
            startActivity(intent);
        }

        finish();
    }
}
