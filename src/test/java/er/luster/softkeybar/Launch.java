/*
 * Starts the app under Robolectric the way a home screen would: it asks the package manager for
 * the launch intent and runs that activity through full setup. It then walks the window's view
 * tree and prints text and check states, followed by any dialog still showing on top. It asserts
 * nothing, so it fails only if startup throws.
 */
package er.luster.softkeybar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: opens the manifest's launcher activity as a phone's launcher does and prints
 * what the screen shows. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher entry, so renaming that activity needs no
        // change here.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView());

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog over it:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;

        // CompoundButton is tested first because it is also a TextView. Plain TextViews with empty
        // text print nothing.
        if (view instanceof CompoundButton)
            System.out.println("  [" + (((CompoundButton) view).isChecked() ? "on " : "off") + "] " + ((TextView) view).getText());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());

        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
