/*
 * Robolectric tests of the floating bar service and the small activities around it: start-up from
 * stored settings, touch gestures on its window, the hide notification, global actions through
 * BackKeyService, the screen-off lock and teardown. The static helpers startBar, bar, idle and
 * setAccessibility are shared with MainActivityTest. Touches are dispatched straight to the bar's
 * root view, and time moves only through idle. Because frames are paused, delays, long presses and
 * fades all follow the looper's clock.
 */
package er.luster.softkeybar;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;

import unnamed.AdminHelper;
import unnamed.Prefs;
import unnamed.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(app);

    @Before
    public void reset() {
        // Both services publish themselves in static fields, so these are cleared before each test
        // to stop a bar or service from an earlier test being used.
        NavigationService.instance = null;
        BackKeyService.instance = null;
        // Frames run on the looper's clock, so the bar's fades take their real time.
        ShadowChoreographer.setPaused(true);
    }

    static void setAccessibility(boolean on) {
        // Writes the setting that Utils.isAccessibilityEnabled reads. The short component form
        // must still match BackKeyService, and the empty string enables nothing.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, on ? "er.luster.softkeybar/.BackKeyService" : "");
    }

    static ServiceController<NavigationService> startBar() {
        // Creates the service and delivers one start command with flags 0 and start id 1, after
        // which the tests expect the bar window to be added.
        return Robolectric.buildService(NavigationService.class).create().startCommand(0, 1);
    }

    /** The bar's window, or null when none is added. */
    static LinearLayout bar() {
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Searches every view added to the window manager for the bar's root id, so other windows
        // are ignored.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(manager)).getViews())
            if (view.getId() == R.id.barLayout)
                return (LinearLayout) view;
        return null;
    }

    /** Runs the main looper for a while; idleFor moves the clock first, so frames need short steps. */
    static void idle(long millis) {
        // Steps are 50 ms, and a partial step still runs a whole one, so idle(100) and idle(75)
        // both advance two steps, or 100 ms.
        for (long step = 0; step < millis; step += 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void touch(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Event and down times are both now, and x and y go to the bar's own touch handling
        // unchanged.
        bar().dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // The 400 ms gap, unlike the 50 ms gap in doubleTapOpensSettings, lets each tap count on
        // its own.
        idle(400);
    }

    private static View keys() {
        return bar().findViewById(R.id.keysLayout);
    }

    @Test
    public void startAddsBarWithStoredSettings() {
        prefs.setRememberPosition(true);
        prefs.saveBarX(100);
        prefs.saveBarY(200);
        prefs.setOrientation(1);
        prefs.setSize(40);
        prefs.setKeyPosition(1);
        prefs.setBackgroundColor(0xFF43A047);
        // The trailing space checks that loading trims the stored order.
        prefs.saveKeyOrder("HOME_KEY_1 BACK_KEY_0 RECENT_TASK_KEY_1 NOTIFICATION_KEY_1 SCREEN_OFF_KEY_1 ");
        startBar();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar().getLayoutParams();
        // A TYPE_PHONE window placed at the remembered coordinates, because remembering the
        // position is on.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
        assertEquals(100, params.x);
        assertEquals(200, params.y);
        assertEquals(LinearLayout.HORIZONTAL, bar().getOrientation());
        // With horizontal orientation, the 40 dp size lands on the height.
        assertEquals((int) Utils.dpToPx(40, app), params.height);

        LinearLayout keys = (LinearLayout) keys();
        // The keys start collapsed.
        assertEquals(View.GONE, keys.getVisibility());
        ImageView home = (ImageView) keys.getChildAt(0).findViewById(R.id.homeIcon);
        assertEquals(R.drawable.home_key_right, shadowOf(home.getDrawable()).getCreatedFromResId());
        // The second slot follows the stored order, and BACK_KEY_0 hides its icon.
        assertEquals(View.GONE, keys.getChildAt(1).findViewById(R.id.backKeyIcon).getVisibility());
        LayerDrawable background = (LayerDrawable) bar().findViewById(R.id.contentLayout).getBackground();
        assertEquals(0xFF43A047, ((GradientDrawable) background.findDrawableByLayerId(R.id.id_rect)).getColor().getDefaultColor());
    }

    @Test
    public void tapTogglesKeysAndOutsideTouchCollapsesThem() {
        startBar();
        tap();
        assertEquals(View.VISIBLE, keys().getVisibility());
        tap();
        assertEquals(View.GONE, keys().getVisibility());
        idle(5000);
        // After idling, the collapsed bar is expected to have faded its content to about 0.45
        // alpha.
        assertEquals(0.45f, bar().findViewById(R.id.contentLayout).getAlpha(), 0.01f);

        tap();
        // An outside touch collapses the open keys.
        touch(MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertEquals(View.GONE, keys().getVisibility());

        // Set on the running bar without a restart, so the last tap must find the keys visible.
        prefs.setAlwaysExpanded(true);
        tap();
        touch(MotionEvent.ACTION_OUTSIDE, 0, 0);
        tap();
        assertEquals(View.VISIBLE, keys().getVisibility());
    }

    @Test
    public void dragMovesBarAndStoresReleaseWhenRemembering() {
        prefs.setRememberPosition(true);
        startBar();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 300, 400);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar().getLayoutParams();
        // The drag keeps the finger 24 dp inside the bar, so a move to 300,400 puts the window at
        // 300 and 400 minus that offset, which is 276,376 at density 1.
        int offset = (int) Utils.dpToPx(24, app);
        assertEquals(300 - offset, params.x);
        assertEquals(400 - offset, params.y);
        touch(MotionEvent.ACTION_UP, 300, 400);
        // With remembering on, the release position is stored.
        assertEquals(300 - offset, prefs.getBarX());
        assertEquals(400 - offset, prefs.getBarY());

        // Locking is set without a restart, and idle(1000) separates this gesture from the last.
        // The later drag must then move neither the window nor the stored x.
        prefs.setPositionLocked(true);
        idle(1000);
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_MOVE, 50, 60);
        touch(MotionEvent.ACTION_UP, 50, 60);
        assertEquals(300 - offset, params.x);
        assertEquals(300 - offset, prefs.getBarX());
    }

    @Test
    public void doubleTapOpensSettings() {
        startBar();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // A second tap within 50 ms counts as a double tap and opens MainActivity.
        idle(50);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void longPressHidesBarUntilNotificationIsOpened() {
        startBar();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Holding the press for a second without moving hides the whole bar window.
        idle(1000);
        assertEquals(View.GONE, bar().getVisibility());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The hidden bar posts notification 1234, whose content intent opens ShowWindowActivity.
        Notification notification = shadowOf(manager).getNotification(1234);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ShowWindowActivity.class.getName(), opened.getComponent().getClassName());
        // Creating that activity sends the show broadcast, and idle lets it be delivered so the
        // bar comes back.
        Robolectric.buildActivity(ShowWindowActivity.class, opened).create();
        idle(100);
        assertEquals(View.VISIBLE, bar().getVisibility());
    }

    @Test
    public void keysPerformGlobalActionsOfConnectedService() {
        setAccessibility(true);
        BackKeyService service = Robolectric.setupService(BackKeyService.class);
        // Calling onServiceConnected publishes instance, which the keys use to perform their
        // actions.
        service.onServiceConnected();
        startBar();

        for (int id : new int[]{R.id.backKeyIcon, R.id.homeIcon, R.id.recentIcon, R.id.notificationIcon, R.id.screenOffIcon})
            bar().findViewById(id).performClick();

        // The four keys perform global actions in click order, while screen off starts
        // LockScreenAssistActivity instead.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                        AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(service).getGlobalActionsPerformed());
        Intent screenOff = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenAssistActivity.class.getName(), screenOff.getComponent().getClassName());
    }

    @Test
    public void keysOpenAccessibilitySettingsWhileItIsOff() {
        startBar();
        // With no connected BackKeyService, a key opens accessibility settings instead.
        bar().findViewById(R.id.homeIcon).performClick();

        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void screenOffLocksThroughActiveAdminOrAsksForIt() {
        // With no admin active, the activity asks the user to add it.
        Robolectric.buildActivity(LockScreenAssistActivity.class).create();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());

        AdminHelper admin = new AdminHelper(app);
        shadowOf(admin.getDevicePolicyManager()).setActiveAdmin(admin.getAdminComponent());
        Robolectric.buildActivity(LockScreenAssistActivity.class).create();
        // With the admin active, lockNow leaves the shadow keyguard locked.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void removedTaskRestartsServiceAndStopRemovesWindow() {
        ServiceController<NavigationService> controller = startBar();
        // Removing the task takes the window down and starts the service again.
        controller.get().onTaskRemoved(new Intent());
        assertNull(bar());
        assertEquals(NavigationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A second start command, id 2, adds the window back; destroy then removes it and clears
        // instance.
        controller = startBar().startCommand(0, 2);
        assertNotNull(bar());
        controller.destroy();
        assertNull(bar());
        assertNull(NavigationService.instance);
    }
}
