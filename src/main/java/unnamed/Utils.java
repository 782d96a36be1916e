/*
 * Stateless helpers that take a Context on each call. They read system state (the secure
 * accessibility setting, package info, the active network), parse the stored key order into
 * KeyItem lists, and provide small view aids for dp conversion and fades. Nothing is cached, so
 * each call reflects the current settings.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

import er.luster.softkeybar.BackKeyService;

public class Utils {

    /** True when BackKeyService is among the enabled accessibility services. */
    public static boolean isAccessibilityEnabled(Context context) {
        ComponentName service = new ComponentName(context, BackKeyService.class);
        // The setting is a colon-separated list of flattened component names; it is null when it
        // has never been set, and then the method returns false.
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (enabled != null) {
            for (String name : enabled.split(":")) {
                // Comparing unflattened names accepts both the short form with a leading dot, such
                // as er.luster.softkeybar/.BackKeyService, and the full class name. An entry that
                // can't be parsed yields null and just fails equals.
                if (service.equals(ComponentName.unflattenFromString(name)))
                    return true;
            }
        }
        return false;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty name, so the feedback subject then ends in a bare
            // space.
            return "";
        }
    }

    /** An ad can only load while the device is online. */
    public static boolean shouldShowAds(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        // False both when there is no active network and when one exists but is not yet connected.
        return network != null && network.isConnected();
    }

    /**
     * Adds the stored keys in order. Each token is "NAME_1" or "NAME_0"; the name is the token up
     * to its last '_'.
     */
    public static void loadKeyItems(ArrayList<KeyItem> list, Context context) {
        // trim drops leading and trailing spaces such as a stored trailing space. A token with no
        // '_' makes lastIndexOf return -1, and substring(0, -1) throws.
        for (String token : new Prefs(context).getKeyOrder().trim().split(" ")) {
            int separator = token.lastIndexOf('_');
            // Only the exact suffix "1" means shown, and any other suffix means hidden; for
            // example, BACK_KEY_0 gives name BACK_KEY, hidden.
            list.add(new KeyItem(token.substring(0, separator), token.substring(separator + 1).equals("1")));
        }
    }

    public static float dpToPx(float dp, Context context) {
        // Scales by the display density: at density 2, 24 dp gives 48 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void expandView(Context context, View view) {
        // Only animates; the view's visibility is left to the caller.
        view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
    }

    public static void collapseView(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
    }
}
