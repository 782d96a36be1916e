/*
 * Each getter returns a fixed default when its key has never been written. Each setter writes one
 * key through its own editor and apply, so the in-memory value changes at once and the disk write
 * follows later. Instances hold no state of their own, so any number can be created and they see
 * the same values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. MainActivity writes them and
 * NavigationService reads them.
 */
public class Prefs {

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        // The same file name is used everywhere with any of the app's contexts, so Prefs made in
        // the activity, the picker and the service all share their values.
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean isServiceEnabled() {
        return preferences.getBoolean("serviceEnabled", false);
    }

    public void setServiceEnabled(boolean enabled) {
        putBoolean("serviceEnabled", enabled);
    }

    public boolean isSecondaryOptionEnabled() {
        return preferences.getBoolean("secondaryOption", false);
    }

    public void setSecondaryOptionEnabled(boolean enabled) {
        putBoolean("secondaryOption", enabled);
    }

    public boolean isRememberPosition() {
        return preferences.getBoolean("rememberPosition", false);
    }

    public void setRememberPosition(boolean remember) {
        putBoolean("rememberPosition", remember);
    }

    public boolean isPositionLocked() {
        return preferences.getBoolean("positionLocked", false);
    }

    public void setPositionLocked(boolean locked) {
        putBoolean("positionLocked", locked);
    }

    public boolean isAlwaysExpanded() {
        return preferences.getBoolean("alwaysExpanded", false);
    }

    public void setAlwaysExpanded(boolean expanded) {
        putBoolean("alwaysExpanded", expanded);
    }

    /** The bar's width (vertical) or height (horizontal) in dp. */
    public int getSize() {
        // The value is in dp and is converted with Utils.dpToPx before it sizes the window; it
        // defaults to 48 when unset.
        return preferences.getInt("size", 48);
    }

    public void setSize(int size) {
        putInt("size", size);
    }

    /** 0 is vertical, 1 horizontal. */
    public int getOrientation() {
        return preferences.getInt("orientation", 0);
    }

    public void setOrientation(int orientation) {
        putInt("orientation", orientation);
    }

    /** 0 is the default icon set, 1 the right-side set. */
    public int getKeyPosition() {
        return preferences.getInt("keyPosition", 0);
    }

    public void setKeyPosition(int position) {
        putInt("keyPosition", position);
    }

    public int getBarX() {
        // Window coordinates in pixels. They stay 0 until a release has been saved while
        // remembering the position is on.
        return preferences.getInt("barX", 0);
    }

    public void saveBarX(int x) {
        putInt("barX", x);
    }

    public int getBarY() {
        return preferences.getInt("barY", 0);
    }

    public void saveBarY(int y) {
        putInt("barY", y);
    }

    public int getBackgroundColor() {
        // The colours are Android ARGB ints. The defaults are half-transparent black for the
        // background and opaque white for the keys.
        return preferences.getInt("backgroundColor", 0x80000000);
    }

    public void setBackgroundColor(int color) {
        putInt("backgroundColor", color);
    }

    public int getIconColor() {
        return preferences.getInt("iconColor", 0xFFFFFFFF);
    }

    public void setIconColor(int color) {
        putInt("iconColor", color);
    }

    /** Space-separated "NAME_1" (shown) or "NAME_0" (hidden) tokens; all five keys shown by default. */
    public String getKeyOrder() {
        // Utils.loadKeyItems splits this string on spaces and each token at its last '_'. Names
        // may therefore contain underscores but no spaces; for example, RECENT_TASK_KEY_1 gives
        // RECENT_TASK_KEY, shown.
        return preferences.getString("keyOrder", "BACK_KEY_1 HOME_KEY_1 RECENT_TASK_KEY_1 NOTIFICATION_KEY_1 SCREEN_OFF_KEY_1");
    }

    public void saveKeyOrder(String order) {
        // The string is stored whole and as given, so the caller must keep the token format that
        // loadKeyItems parses.
        preferences.edit().putString("keyOrder", order).apply();
    }
}
