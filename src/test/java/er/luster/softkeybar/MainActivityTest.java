/*
 * Robolectric tests of the settings screen. They drive MainActivity's views and dialogs, then
 * check what it stores in Prefs, which intents and services it starts, and how it changes a bar
 * started through NavigationServiceTest's helpers. Started activities and services are read back
 * in order from the application's shadow queues, so each nextActivity call consumes one entry.
 * Dialog clicks and spinner changes are followed by idle so posted work runs before the asserts.
 */
package er.luster.softkeybar;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.AdminHelper;
import unnamed.Prefs;
import unnamed.Utils;

import static er.luster.softkeybar.NavigationServiceTest.bar;
import static er.luster.softkeybar.NavigationServiceTest.idle;
import static er.luster.softkeybar.NavigationServiceTest.setAccessibility;
import static er.luster.softkeybar.NavigationServiceTest.startBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The web store address LinkOpener.rate falls back to when no market handler resolves.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=er.luster.softkeybar";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same settings file the activity writes, so the asserts see its stores.
     */
    private final Prefs prefs = new Prefs(app);

    @Before
    public void reset() {
        // Clearing the static instance keeps a bar from an earlier test from receiving this test's
        // updates.
        NavigationService.instance = null;
        // destroy resets the loaded state that the ad test checks, so no earlier load carries
        // over.
        MobileAds.getRewardedVideoAdInstance(app).destroy(app);
    }

    private MainActivity open() {
        // setup runs create, start, postCreate, resume and visible, so anything the activity opens
        // during those steps, such as its first dialog, already exists.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent nextActivity() {
        // Pops the oldest started activity not yet read, or returns null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        // Returns the latest dialog from any activity, so click acts on whichever dialog opened
        // last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the open dialog; the dialog hands the click on through its handler. */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle(100);
    }

    @Test
    public void openShowsVersionAndAsksForAccessibility() {
        MainActivity activity = open();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());

        // Once the first dialog's positive button has been clicked, the overlay grant screen and
        // then accessibility settings are expected to have started, in that order.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void openWithAccessibilityAsksOnlyForOverlayPermission() {
        // With BackKeyService listed as enabled, no dialog is expected; only the overlay screen
        // for this package starts.
        setAccessibility(true);
        open();

        assertNull(dialog());
        assertEquals(Uri.parse("package:er.luster.softkeybar"), nextActivity().getData());
        assertNull(nextActivity());
    }

    @Test
    public void barSwitchStartsServiceOnlyWithAccessibility() {
        setAccessibility(true);
        CompoundButton barSwitch = (CompoundButton) open().findViewById(R.id.activateSwitch);
        barSwitch.performClick();
        // With accessibility on, a click on the switch from off starts NavigationService and
        // stores the enabled flag.
        assertEquals(NavigationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.isServiceEnabled());

        setAccessibility(false);
        // Id 1234 is the notification id that NavigationServiceTest reads for the hidden bar;
        // posting under it checks that turning the bar off cancels it.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1234, new Notification());
        // Two clicks with accessibility off are expected to leave the switch unchecked and stop
        // the service, while the stored flag stays true.
        barSwitch.performClick();
        barSwitch.performClick();

        assertFalse(barSwitch.isChecked());
        assertEquals(NavigationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(manager).getNotification(1234));
        assertTrue(prefs.isServiceEnabled());
    }

    @Test
    public void optionSwitchesAreStoredAndShownAgain() {
        // Each switch starts off by default, so one click each should turn all four preferences
        // on.
        int[] ids = {R.id.secondaryOptionSwitch, R.id.rememberPositionSwitch, R.id.lockPositionSwitch, R.id.autoStartSwitch};
        MainActivity activity = open();
        for (int id : ids)
            activity.findViewById(id).performClick();

        assertTrue(prefs.isSecondaryOptionEnabled() && prefs.isRememberPosition() && prefs.isPositionLocked() && prefs.isAlwaysExpanded());
        // A fresh activity must show the stored states, which proves the switches are set from
        // Prefs rather than left as in the layout.
        MainActivity again = open();
        for (int id : ids)
            assertTrue(((CompoundButton) again.findViewById(id)).isChecked());
    }

    @Test
    public void sizeSliderStoresSizeAndResizesRunningBar() {
        // A running bar is needed so the slider's effect on the live window can be seen.
        startBar();
        ((SeekBar) open().findViewById(R.id.sizeSeekBar)).setProgress(10);

        // Progress 10 is expected to store 42 dp, and the bar is vertical by default, so that size
        // becomes the window width in pixels.
        assertEquals(42, prefs.getSize());
        assertEquals((int) Utils.dpToPx(42, app), bar().getLayoutParams().width);
    }

    @Test
    public void orientationSpinnerStoresAndRelaysRunningBar() {
        startBar();
        ((Spinner) open().findViewById(R.id.orientationSpinner)).setSelection(1);
        // The spinner delivers its selection through posted work, so the looper must run before
        // the asserts.
        idle(100);

        assertEquals(1, prefs.getOrientation());
        assertEquals(LinearLayout.HORIZONTAL, bar().getOrientation());
        // Horizontal puts the size, here the default 48 dp, on the height instead of the width.
        assertEquals((int) Utils.dpToPx(48, app), bar().getLayoutParams().height);
    }

    @Test
    public void positionSpinnerStoresAndSwapsRunningBarIcons() {
        startBar();
        ((Spinner) open().findViewById(R.id.positionSpinner)).setSelection(1);
        idle(100);

        assertEquals(1, prefs.getKeyPosition());
        ImageView back = (ImageView) bar().findViewById(R.id.backKeyIcon);
        // Position 1 switches the icons to the right-side set; the check reads the resource id the
        // back icon's drawable was created from.
        assertEquals(R.drawable.back_key_right, shadowOf(back.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void colourRowsPickAndRecolourRunningBar() {
        startBar();
        MainActivity activity = open();

        activity.findViewById(R.id.firstColor).performClick();
        // The intent from the first colour row makes the picker edit the background, and row 4 is
        // expected to hold 0xFFE53935.
        ColorPickerActivity picker = pick(nextActivity(), 4);
        assertTrue(picker.isFinishing());
        assertEquals(0xFFE53935, prefs.getBackgroundColor());
        LayerDrawable background = (LayerDrawable) bar().findViewById(R.id.contentLayout).getBackground();
        // The bar's content background is a layer list whose id_rect layer carries the colour.
        assertEquals(0xFFE53935, ((GradientDrawable) background.findDrawableByLayerId(R.id.id_rect)).getColor().getDefaultColor());

        activity.findViewById(R.id.secondColor).performClick();
        // The intent from the second row edits the key colour, which is applied to the home icon
        // as an SRC_ATOP filter.
        pick(nextActivity(), 6);
        assertEquals(0xFF1E88E5, prefs.getIconColor());
        assertEquals(new PorterDuffColorFilter(0xFF1E88E5, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) bar().findViewById(R.id.homeIcon)).getColorFilter());
    }

    private ColorPickerActivity pick(Intent intent, int position) {
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().get();
        // The picker's only view is the ListView it set as content, so it is the first child of
        // android.R.id.content.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // A null row view is enough, because the listener uses only the position.
        list.performItemClick(null, position, position);
        return picker;
    }

    @Test
    public void keyListReordersTogglesAndSavesOnlyOnOk() {
        startBar();
        MainActivity activity = open();
        // Saved so that Cancel can be shown to leave the stored order untouched.
        String stored = prefs.getKeyOrder();

        activity.findViewById(R.id.list).performClick();
        drag(0, 1);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(stored, prefs.getKeyOrder());

        activity.findViewById(R.id.list).performClick();
        // Moving BACK_KEY from row 0 to row 2 gives HOME, RECENT_TASK, BACK; row 3 is then
        // NOTIFICATION_KEY, whose box is unchecked, so it is saved with suffix 0.
        ListView list = drag(0, 2);
        list.getChildAt(3).findViewById(R.id.keyEnabled).performClick();
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals("HOME_KEY_1 RECENT_TASK_KEY_1 BACK_KEY_1 NOTIFICATION_KEY_0 SCREEN_OFF_KEY_1", prefs.getKeyOrder());
        // OK restarts a running bar, shown as a stop followed by a start of NavigationService.
        assertEquals(NavigationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NavigationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Presses a row of the open key list and releases it over another. */
    private static ListView drag(int from, int to) {
        // Lets the dialog lay out its rows so that getChildAt and getTop give real positions.
        idle(100);
        ListView list = (ListView) dialog().findViewById(R.id.keyList);
        long time = SystemClock.uptimeMillis();
        // Each touch lands at x 10, 5 px below a row's top, so the press and the release fall
        // inside the from and to rows.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, list.getChildAt(from).getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, list.getChildAt(to).getTop() + 5, 0));
        idle(100);
        return list;
    }

    @Test
    public void linkRowsOpenTheirPages() {
        MainActivity activity = open();

        // Going by these asserts, the reorder row opens the publisher page and the links row opens
        // the web store page.
        activity.findViewById(R.id.reorder).performClick();
        assertEquals(app.getString(R.string.publisher_page), nextActivity().getDataString());
        activity.findViewById(R.id.links).performClick();
        assertEquals(STORE_PAGE, nextActivity().getDataString());
        activity.findViewById(R.id.rate).performClick();
        // With nothing registered for the market intent, rate falls back to the web page.
        assertEquals(STORE_PAGE, nextActivity().getDataString());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=er.luster.softkeybar"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Store";
        // Registering an activity for the market intent makes resolveActivity succeed, so rate
        // then starts the market intent itself.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        activity.findViewById(R.id.rate).performClick();
        assertEquals(market.getData(), nextActivity().getData());

        activity.findViewById(R.id.feedback).performClick();
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        // The subject is the app name, a space and the version name.
        assertEquals("Soft Key Bar 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void uninstallRowRemovesActiveAdminFirst() {
        MainActivity activity = open();
        // With no active admin, the row goes straight to the uninstall screen.
        activity.findViewById(R.id.admin).performClick();
        assertEquals(Intent.ACTION_DELETE, nextActivity().getAction());

        AdminHelper admin = new AdminHelper(app);
        shadowOf(admin.getDevicePolicyManager()).setActiveAdmin(admin.getAdminComponent());
        activity.findViewById(R.id.admin).performClick();
        // With the admin active, nothing starts until the confirmation is accepted.
        assertNull(nextActivity());

        click(AlertDialog.BUTTON_POSITIVE);
        // Accepting removes the admin before the delete request, since the platform keeps an app
        // with an active device admin from being uninstalled.
        assertFalse(admin.isAdminActive());
        Intent delete = nextActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:er.luster.softkeybar", delete.getDataString());
    }

    @Test
    public void adIsLoadedOnOpenAndShownOnCancelOrReturnFromSettings() {
        RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(app);
        open();
        // With a network, opening loads the ad, and cancelling the first dialog is expected to
        // show it, which leaves it no longer loaded.
        assertTrue(ad.isLoaded());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ad.isLoaded());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // On a second screen, the positive button leaves the ad loaded; the ad is shown only when
        // the activity resumes after a pause, as on return from settings.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ad.isLoaded());
        controller.pause().resume();
        assertFalse(ad.isLoaded());

        // With no active network, shouldShowAds is false, so the screen opened next must not load
        // an ad.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.pause().stop().destroy();
        open();
        assertFalse(ad.isLoaded());
    }

    @Test
    public void signingHashIsLoggedOnResume() {
        // One fixed certificate for this package makes the logged hash known in advance.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0, (byte) 0xff})};
        open();

        // The match is exact and includes the trailing newline of the logged line.
        assertTrue(ShadowLog.getLogsForTag("TAG").stream()
                .anyMatch(log -> log.msg.equals("printHashKey() Hash Key: qj5dzdd7FT8uWb0Nh5T94zy05IY=\n")));
    }
}
