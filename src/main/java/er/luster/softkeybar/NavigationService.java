/*
 * Runs a floating bar of navigation keys in its own overlay window and turns taps on it into
 * system actions. onStartCommand builds the bar from Prefs and the saved key list. MainActivity
 * reaches the running service through the static instance and applies setting changes at once via
 * the update methods. Touches go first to a GestureDetector: a single tap expands or collapses the
 * keys, a double tap opens MainActivity, a long press hides the bar and posts a notification, and
 * a drag moves the window. Key taps become global actions carried out by BackKeyService.instance.
 */
package er.luster.softkeybar;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unnamed.KeyItem;
import unnamed.Prefs;
import unnamed.Utils;

public class NavigationService extends Service implements View.OnClickListener {
    /**
     * Set in onStartCommand and cleared in onDestroy. MainActivity tests it for null before
     * calling any update method.
     */
    public static NavigationService instance;

    /**
     * These are static so that showBar, called from the receiver without a service reference, can
     * reach the current bar.
     */
    private static LinearLayout barLayout;
    private static LinearLayout contentLayout;
    private LinearLayout keysLayout;
    private ImageView handleIcon;
    private ImageView backKeyIcon;
    private ImageView homeIcon;
    private ImageView recentIcon;
    private ImageView screenOffIcon;
    private ImageView notificationIcon;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private GestureDetector gestureDetector;
    /**
     * True while the keys are shown. The tap and touch handlers read it to choose between
     * expanding, collapsing and dimming.
     */
    private boolean expanded = false;
    private ArrayList<KeyItem> keyItems;
    private Prefs prefs;
    private int orientation;
    /**
     * Pixel padding added after the keys at the end the bar grows toward: the right side in
     * horizontal layout and the bottom in vertical layout.
     */
    private int edgePadding;

    /**
     * barLayout stays null until the first onStartCommand, so a call before then throws a
     * NullPointerException, which NavBarReceiver catches.
     */
    public static void showBar() {
        barLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Every call inflates a new bar and adds its window in place of the earlier one. START_STICKY
     * asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        prefs = new Prefs(this);

        edgePadding = getResources().getDimensionPixelSize(R.dimen.edgePadding);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // On a repeated start the previous bar window is still attached, and it is removed before
        // barLayout is replaced. windowManager is null on the first start and after onDestroy or
        // onTaskRemoved, which have already removed the view.
        if (windowManager != null)
            windowManager.removeView(barLayout);

        barLayout = (LinearLayout) inflater.inflate(R.layout.softkey_layout, null);
        contentLayout = barLayout.findViewById(R.id.contentLayout);
        keysLayout = barLayout.findViewById(R.id.keysLayout);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_PHONE draws the bar above other apps. FLAG_NOT_FOCUSABLE leaves key input with the
        // app below. FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE, which the touch listener
        // uses to collapse the keys.
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner of the screen, the
        // same frame as the raw coordinates onScroll writes into them.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Without a remembered position, the window starts at 0,0.
        if (prefs.isRememberPosition()) {
            layoutParams.x = prefs.getBarX();
            layoutParams.y = prefs.getBarY();
        }

        windowManager.addView(barLayout, layoutParams);

        // This must follow addView: updateSize edits barLayout.getLayoutParams(), which addView
        // sets, and then calls updateViewLayout, which needs an attached view.
        updateOrientation();

        keyItems = new ArrayList<>();
        Utils.loadKeyItems(keyItems, this);

        // Key views are added in the saved order. A disabled key still gets its view but its icon
        // is GONE, and an unknown name adds nothing.
        for (KeyItem item : keyItems) {
            String key = item.name;

            if (key.equals("BACK_KEY")) {
                View backKey = inflater.inflate(R.layout.back_key_g, null);
                backKeyIcon = backKey.findViewById(R.id.backKeyIcon);
                keysLayout.addView(backKey);

                if (!item.enabled)
                    backKeyIcon.setVisibility(View.GONE);

            } else if (key.equals("HOME_KEY")) {
                View homeKey = inflater.inflate(R.layout.home_key_g, null);
                homeIcon = homeKey.findViewById(R.id.homeIcon);
                keysLayout.addView(homeKey);

                if (!item.enabled)
                    homeIcon.setVisibility(View.GONE);

            } else if (key.equals("RECENT_TASK_KEY")) {
                View recentKey = inflater.inflate(R.layout.recent_task_key_g, null);
                recentIcon = recentKey.findViewById(R.id.recentIcon);
                keysLayout.addView(recentKey);

                if (!item.enabled)
                    recentIcon.setVisibility(View.GONE);

            } else if (key.equals("NOTIFICATION_KEY")) {
                View notificationKey = inflater.inflate(R.layout.notification_key_g, null);
                notificationIcon = notificationKey.findViewById(R.id.notificationIcon);
                keysLayout.addView(notificationKey);

                if (!item.enabled)
                    notificationIcon.setVisibility(View.GONE);

            } else if (key.equals("SCREEN_OFF_KEY")) {
                View screenOffKey = inflater.inflate(R.layout.screen_off_key_g, null);
                screenOffIcon = screenOffKey.findViewById(R.id.screenOffIcon);
                keysLayout.addView(screenOffKey);

                if (!item.enabled)
                    screenOffIcon.setVisibility(View.GONE);

            }
        }

        handleIcon = barLayout.findViewById(R.id.handleIcon);

        // The five icon fields are set only by the loop above, so this needs each of the five key
        // names to be present in the loaded list.
        backKeyIcon.setOnClickListener(this);
        homeIcon.setOnClickListener(this);
        recentIcon.setOnClickListener(this);
        notificationIcon.setOnClickListener(this);
        screenOffIcon.setOnClickListener(this);

        gestureDetector = new GestureDetector(this, new GestureListener());
        barLayout.setOnTouchListener(new BarTouchListener());

        updateIcons();
        updateBackgroundColor();
        updateIconColor();

        return START_STICKY;
    }

    /**
     * Posted with id 1234, the id MainActivity cancels when its switch stops the service.
     * FLAG_NO_CLEAR keeps a clear-all from removing the notification, FLAG_AUTO_CANCEL removes it
     * when tapped, and the tap opens ShowWindowActivity.
     */
    private void showHiddenNotification(String title, String message, int icon) {
        NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(this);

        builderNotification.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(icon)
                .setTicker("Navigation Bar in here");

        Intent notificationIntent = new Intent(this, ShowWindowActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 33445, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builderNotification.setContentIntent(pendingIntent);
        Notification notification = builderNotification.build();
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1234, notification);
    }

    /**
     * Sets full opacity at once, with no delay and no fade.
     */
    private void brighten() {
        contentLayout.animate()
                .alpha(1f)
                .setStartDelay(0)
                .setDuration(0)
                .start();
    }

    /**
     * Waits 2 seconds, then fades to 45% opacity over 1 second; the next touch down brightens the
     * bar again.
     */
    private void dim() {
        contentLayout.animate()
                .alpha(0.45f)
                .setStartDelay(2000)
                .setDuration(1000)
                .start();
    }

    private void collapseKeys() {
        expanded = false;

        keysLayout.setVisibility(View.GONE);

        Utils.collapseView(this, keysLayout);
        dim();
    }

    private void setHorizontalLayout() {
        barLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        keysLayout.setOrientation(LinearLayout.HORIZONTAL);

        keysLayout.setPadding(0, 0, edgePadding, 0);
    }

    private void expandKeys() {
        expanded = true;

        Utils.expandView(this, keysLayout);
        keysLayout.setVisibility(View.VISIBLE);
        brighten();
    }

    /**
     * Feeds every event to the gesture detector first, then handles the end of a touch and outside
     * touches itself. Returning true keeps the rest of each gesture coming to this listener.
     */
    private class BarTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            gestureDetector.onTouchEvent(motionEvent);

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The saved coordinates are the window origin, where onScroll last placed
                    // it. The saved values are what the next start restores.
                    if (prefs.isRememberPosition()) {
                        prefs.saveBarX(layoutParams.x);
                        prefs.saveBarY(layoutParams.y);
                    }

                    // A collapsed bar fades after the touch ends, while an expanded bar stays
                    // bright.
                    if (!expanded)
                        dim();
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    // A touch outside the bar collapses the keys
                    if (expanded && !prefs.isAlwaysExpanded())
                        collapseKeys();
                    break;
            }

            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Half the bar size converted to pixels. It is recomputed on every touch down, so a size
         * changed since the last touch is honoured.
         */
        private int touchOffset;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Integer division drops any remainder before conversion, so a size of 49 is halved to
            // 24.
            touchOffset = (int) Utils.dpToPx(prefs.getSize() / 2, NavigationService.this);

            brighten();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Called only after the double-tap timeout passes without a second tap, so a double
            // tap does not also toggle the keys. With always-expanded on, a tap can expand but
            // never collapse.
            if (!expanded)
                expandKeys();
            else if (!prefs.isAlwaysExpanded())
                collapseKeys();

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // NEW_TASK is required to start an activity from a service. CLEAR_TOP brings back an
            // existing MainActivity instead of stacking another copy.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            // Only the view is hidden while its window stays added, so showBar can make it visible
            // again without rebuilding.
            barLayout.setVisibility(View.GONE);

            NavigationService.this.showHiddenNotification("Navigation Bar Is Hidden", "Click to show", R.mipmap.ic_launcher);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging is disabled while the position is locked
            if (prefs.isPositionLocked())
                return false;

            // The window origin is placed touchOffset pixels up and left of the finger. Example:
            // with touchOffset 72, a finger at raw 500,800 puts the origin at 428,728.
            layoutParams.x = (int) (e2.getRawX() - touchOffset);
            layoutParams.y = (int) (e2.getRawY() - touchOffset);
            windowManager.updateViewLayout(barLayout, layoutParams);

            return true;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing instance makes MainActivity stop calling the update methods; the window is
        // removed only if one is still attached.
        instance = null;
        if (windowManager != null) {
            windowManager.removeView(barLayout);
            windowManager = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Without accessibility enabled, any key tap opens the accessibility settings instead of
        // acting.
        if (!Utils.isAccessibilityEnabled(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else
            switch (v.getId()) {
                case R.id.backKeyIcon:
                    // BackKeyService.instance is null while that service is not connected, and
                    // then the tap does nothing.
                    if (BackKeyService.instance != null)
                        BackKeyService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    break;

                case R.id.homeIcon:
                    if (BackKeyService.instance != null)
                        BackKeyService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                    break;

                case R.id.recentIcon:
                    if (BackKeyService.instance != null)
                        BackKeyService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                    break;

                case R.id.notificationIcon:
                    if (BackKeyService.instance != null)
                        BackKeyService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                    break;

                case R.id.screenOffIcon:
                    // Screen off starts LockScreenAssistActivity rather than going through
                    // BackKeyService. NEW_TASK is required because the start comes from a service.
                    Intent i = new Intent(getApplicationContext(), LockScreenAssistActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
            }
    }

    private void setVerticalLayout() {

        barLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        keysLayout.setOrientation(LinearLayout.VERTICAL);

        keysLayout.setPadding(0, 0, 0, edgePadding);
    }

    public void updateBackgroundColor() {
        // Expects the content background to be a LayerDrawable whose id_rect layer is a
        // GradientDrawable; any other drawable throws ClassCastException. Only that layer's color
        // changes.
        LayerDrawable drawable = (LayerDrawable) contentLayout.getBackground();

        GradientDrawable rect = (GradientDrawable) drawable.findDrawableByLayerId(R.id.id_rect);
        rect.setColor(prefs.getBackgroundColor());
    }

    public void updateIconColor() {
        int color = prefs.getIconColor();

        handleIcon.setColorFilter(color);
        backKeyIcon.setColorFilter(color);
        homeIcon.setColorFilter(color);
        recentIcon.setColorFilter(color);
        notificationIcon.setColorFilter(color);
        screenOffIcon.setColorFilter(color);
    }

    public void updateSize() {
        // Orientation 0 is the vertical layout, so the size fixes the bar's width and its height
        // follows the keys. Any other value fixes the height and lets the width follow.
        int size = (int) Utils.dpToPx(prefs.getSize(), this);

        if (prefs.getOrientation() == 0) {
            barLayout.getLayoutParams().width = size;
            barLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            barLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            barLayout.getLayoutParams().height = size;
        }

        // Pushes the width and height set above to the attached window.
        windowManager.updateViewLayout(barLayout, layoutParams);
    }

    public void updateIcons() {
        // Index 1 selects the right-hand images and any other index the default set. The
        // screen-off image is the same in both sets, and the notification icon keeps the image
        // from its layout.
        switch (prefs.getKeyPosition()) {
            case 1:
                backKeyIcon.setImageResource(R.drawable.back_key_right);
                homeIcon.setImageResource(R.drawable.home_key_right);
                recentIcon.setImageResource(R.drawable.recent_task_key_right);
                screenOffIcon.setImageResource(R.drawable.screen_off_key);
                break;
            default:
                backKeyIcon.setImageResource(R.drawable.back_key_g);
                homeIcon.setImageResource(R.drawable.home_key_g);
                recentIcon.setImageResource(R.drawable.recent_task_key_g);
                screenOffIcon.setImageResource(R.drawable.screen_off_key);
                break;
        }
    }

    public void updateOrientation() {
        orientation = prefs.getOrientation();

        if (orientation == 0) {
            setVerticalLayout();
        } else {
            setHorizontalLayout();
        }

        updateSize();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (windowManager != null) {
            windowManager.removeView(barLayout);
            windowManager = null;
        }

        try {

            Intent service = new Intent(this, NavigationService.class);
            this.startService(service);

        } catch (Exception er) {
            er.printStackTrace();
        }

        super.onTaskRemoved(rootIntent);
    }
}
