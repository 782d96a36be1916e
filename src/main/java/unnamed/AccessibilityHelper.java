package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The permission to draw the bar's window over other apps.
 */
public class AccessibilityHelper {

    public static boolean hasPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /** The system screen that grants the permission to this package. */
    public static Intent getPermissionIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }
}
