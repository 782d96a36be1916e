/*
 * Looks up the device policy service once and names AdminReceiver as this app's admin component.
 * Callers can then check whether the admin is active, lock through the returned manager, or pass
 * the component to the system's add-admin screen.
 */
package unnamed;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device admin, which the screen off key locks the screen through.
 */
public class AdminHelper {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    public AdminHelper(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, AdminReceiver.class);
    }

    public boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    public DevicePolicyManager getDevicePolicyManager() {
        return devicePolicyManager;
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }
}
