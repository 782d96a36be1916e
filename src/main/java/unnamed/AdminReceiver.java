package unnamed;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin component, declared in the manifest with the force-lock policy.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
