/*
 * Runs the settings screen for the floating key bar. It loads each stored preference into a
 * switch, seek bar or spinner and writes every change back to Prefs. Where
 * NavigationService.instance is set, it also pushes the change to the running bar at once. It
 * starts and stops that service and checks that accessibility is enabled, prompting the user when
 * it is not. It also offers a dialog for reordering and enabling keys, an uninstall path that
 * first drops device-admin rights, and an ad lifecycle tied to the activity's own lifecycle.
 */
package er.luster.softkeybar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.mobeta.android.dslv.DragSortListView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import unnamed.AccessibilityHelper;
import unnamed.AdManager;
import unnamed.AdminHelper;
import unnamed.KeyItem;
import unnamed.KeyListAdapter;
import unnamed.LinkOpener;
import unnamed.Prefs;
import unnamed.Utils;

public class MainActivity extends AppCompatActivity {

    private Intent serviceIntent;
    private Prefs prefs;
    private Resources resources;
    private LinkOpener links;
    private AdManager adManager;

    /**
     * Holds the last result of checkAccessibility; onCreate reads it right after that call to
     * decide whether an ad may be shown at once.
     */
    boolean accessibilityEnabled = false;
    /**
     * Marks that the user left for the accessibility settings from the dialog, so the next
     * onResume can react to the return.
     */
    boolean returnedFromSettings = false;

    private TextView statusText;

    private LinearLayout firstColorLayout;
    private LinearLayout secondColorLayout;
    private LinearLayout moreAppsLayout;
    private LinearLayout extraLayout;
    private LinearLayout rateLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout linksLayout;
    private LinearLayout listLayout;
    private LinearLayout uninstallLayout;

    private SwitchCompat serviceSwitch;
    private SwitchCompat secondaryOptionSwitch;
    private SwitchCompat rememberPositionSwitch;
    private SwitchCompat lockPositionSwitch;
    private SwitchCompat alwaysExpandedSwitch;

    private Spinner orientationSpinner;
    private Spinner positionSpinner;

    private SeekBar sizeSeekBar;

    /**
     * These hold the spinner indexes last written to prefs. Each listener compares against them,
     * so the callback a spinner fires for its initial selection, which equals the stored value,
     * saves nothing and sends no update to the service.
     */
    private int selectedOrientation = 0;
    private int selectedPosition = 0;

    /**
     * Routes taps on the setting rows by comparing the clicked view's id with each row's id in
     * turn.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int viewID = v.getId();

            if (viewID == moreAppsLayout.getId()) {
                links.openPage();
            } else if (viewID == rateLayout.getId()) {
                links.rate();
            } else if (viewID == linksLayout.getId()) {
                links.openUrl("https://play.google.com/store/apps/details?id=" + getPackageName());
            } else if (viewID == feedbackLayout.getId()) {
                links.sendFeedback();

            } else if (viewID == firstColorLayout.getId()) {
                // Both color rows open the same picker activity and differ only in the
                // CHANGE_COLOR extra, 5 for the first row and 6 for the second.
                Intent i = new Intent(MainActivity.this, ColorPickerActivity.class);
                i.putExtra("CHANGE_COLOR", 5);
                startActivity(i);
            } else if (viewID == secondColorLayout.getId()) {
                Intent i = new Intent(MainActivity.this, ColorPickerActivity.class);
                i.putExtra("CHANGE_COLOR", 6);
                startActivity(i);
            } else if (viewID == listLayout.getId()) {
                showKeyListDialog();
            } else if (viewID == uninstallLayout.getId()) {
                uninstallApp();
            }

        }


    };

    /**
     * Refreshes accessibilityEnabled. When it is off, a dialog offers the accessibility settings,
     * and cancelling shows an ad instead. When it is on, only the permission screen from
     * AccessibilityHelper is started, and only if that permission is missing. A failure to start
     * that screen is printed and ignored in both paths.
     */
    private void checkAccessibility() {
        accessibilityEnabled = Utils.isAccessibilityEnabled(getApplicationContext());

        if (!accessibilityEnabled) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(resources.getString(R.string.app_name_2))
                    .setMessage(resources.getString(R.string.please_enable_protection_mode))
                    .setPositiveButton(resources.getString(R.string.ok_Button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            returnedFromSettings = true;
                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));

                            // The permission screen is started right after the settings screen, so
                            // it opens on top of it and the user meets it first.
                            if (!AccessibilityHelper.hasPermission(getApplicationContext())) {
                                try {
                                    MainActivity.this.startActivity(AccessibilityHelper.getPermissionIntent(getApplicationContext()));
                                } catch (Exception er) {
                                    er.printStackTrace();
                                }
                            }

                        }
                    })
                    .setNegativeButton(resources.getString(R.string.cancel_Button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            adManager.show();
                        }
                    });

            builder.show();

        } else {
            if (!AccessibilityHelper.hasPermission(getApplicationContext())) {
                try {
                    MainActivity.this.startActivity(AccessibilityHelper.getPermissionIntent(getApplicationContext()));
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the saved keys in a drag-sortable list with one choice mode. Dropping moves an item,
     * and OK writes the whole list back as the key order string. Cancel discards every move, since
     * nothing is saved until OK.
     */
    private void showKeyListDialog() {
        final ArrayList<KeyItem> list = new ArrayList<>();

        Utils.loadKeyItems(list, this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.list_dialog_g, null);

        final DragSortListView listView = dialogView.findViewById(R.id.keyList);

        final KeyListAdapter adapter = new KeyListAdapter(this, list);

        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int fromPosition, int toPosition) {
                // A drop onto an item's own place changes nothing. Otherwise the item is taken out
                // and put back at toPosition, and moveCheckState moves the checked state with it
                // so the selection follows the item.
                if (fromPosition != toPosition) {
                    KeyItem item = adapter.getItem(fromPosition);
                    adapter.remove(item);
                    adapter.insert(item, toPosition);

                    listView.moveCheckState(fromPosition, toPosition);
                }
            }
        });

        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);

        builderSingle.setTitle(getString(R.string.select_items_title))
                .setPositiveButton(getString(R.string.ok_Button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each key is stored as "<name>_<1|0>", separated by spaces
                        String keyOrder = "";
                        // Example: BACK_KEY enabled followed by HOME_KEY disabled builds
                        // "BACK_KEY_1 HOME_KEY_0 ", saved without its trailing space.
                        for (KeyItem item : list)
                            keyOrder += item.name + (item.enabled ? "_1" : "_0") + " ";

                        keyOrder = keyOrder.trim();
                        prefs.saveKeyOrder(keyOrder);

                        // Only a running service is restarted. stopService runs its onDestroy,
                        // which removes the old bar window, and startService then builds a new bar
                        // from the order just saved.
                        if (NavigationService.instance != null) {
                            MainActivity.this.stopService(serviceIntent);
                            MainActivity.this.startService(serviceIntent);
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_Button), null);

        builderSingle.setView(dialogView);
        builderSingle.show();
    }

    /**
     * Android will not uninstall an app that is an active device administrator. So when the admin
     * is active, the user confirms in a dialog, the admin is removed, and only then is the system
     * uninstall screen started; otherwise uninstall starts directly.
     */
    private void uninstallApp() {
        final Resources res = getResources();
        final AdminHelper adminHelper = new AdminHelper(this);

        if (!adminHelper.isAdminActive()) {
            startUninstall();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle(res.getString(R.string.deactivate_device_administrator))
                    .setMessage(res.getString(R.string.deactivate_device_administrator_desc))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Remove this app from device admins
                            adminHelper.getDevicePolicyManager().removeActiveAdmin(adminHelper.getAdminComponent());
                            // Uninstall this app
                            MainActivity.this.startUninstall();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);

            builder.show();
        }
    }

    private void startUninstall() {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // The package URI names this app as the one ACTION_DELETE asks the system to remove.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    // Logs the SHA hash of each signing certificate
    public void printHashKey() {

        try {
            // GET_SIGNATURES fills info.signatures with one entry per signing certificate, and
            // each entry is hashed and logged on its own. Any failure is logged, not thrown.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                // "SHA" gives a 20-byte SHA-1 digest, which encodes to 28 Base64 characters.
                // Base64.DEFAULT appends a newline.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                Log.i("TAG", "printHashKey() Hash Key: " + new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }

        } catch (NoSuchAlgorithmException e) {
            Log.e("TAG", "printHashKey()", e);

        } catch (Exception e) {
            Log.e("TAG", "printHashKey()", e);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        resources = getResources();

        adManager = new AdManager(this);

        prefs = new Prefs(getApplicationContext());

        // This must run before the ad check below, which reads the accessibilityEnabled value that
        // this call sets.
        checkAccessibility();

        // Ads load whenever Utils.shouldShowAds allows, but one is shown at once only when
        // accessibility is on. Otherwise the accessibility dialog is on screen, and the ad is
        // shown later from its cancel button or from onResume after the settings visit.
        if (Utils.shouldShowAds(this) && accessibilityEnabled) {
            adManager.show();
            adManager.load();
        } else if (Utils.shouldShowAds(this)) {
            adManager.load();
        }

        links = new LinkOpener(this);

        serviceIntent = new Intent(this, NavigationService.class);

        statusText = findViewById(R.id.statusText);
        // Appends the version name to the label text that comes from the layout.
        statusText.setText(statusText.getText() + " " + Utils.getVersionName(this));

        serviceSwitch = findViewById(R.id.activateSwitch);
        serviceSwitch.setChecked(prefs.isServiceEnabled());

        // Each toggle rechecks accessibility, which may open the dialog again. The service starts
        // only when the switch is checked and accessibility is on. Otherwise the switch is forced
        // off, the service is stopped, and the notification with id 1234 is cancelled; that is the
        // id NavigationService posts while the bar is hidden.
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                checkAccessibility();

                if (isChecked && Utils.isAccessibilityEnabled(getApplicationContext()))
                    MainActivity.this.startService(serviceIntent);
                else {
                    // CompoundButton does not call the listener again from within it, so this
                    // shows no second dialog.
                    serviceSwitch.setChecked(false);
                    MainActivity.this.stopService(serviceIntent);

                    NotificationManager manager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(1234);
                }

                // The preference is written only while accessibility is on, so a toggle refused
                // for missing accessibility leaves the stored state unchanged.
                if (Utils.isAccessibilityEnabled(getApplicationContext()))
                    prefs.setServiceEnabled(isChecked);
            }
        });

        secondaryOptionSwitch = findViewById(R.id.secondaryOptionSwitch);
        secondaryOptionSwitch.setChecked(prefs.isSecondaryOptionEnabled());
        secondaryOptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setSecondaryOptionEnabled(isChecked);

            }
        });


        rememberPositionSwitch = findViewById(R.id.rememberPositionSwitch);
        rememberPositionSwitch.setChecked(prefs.isRememberPosition());
        rememberPositionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setRememberPosition(isChecked);
            }
        });

        lockPositionSwitch = findViewById(R.id.lockPositionSwitch);
        lockPositionSwitch.setChecked(prefs.isPositionLocked());
        lockPositionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setPositionLocked(isChecked);
            }
        });


        alwaysExpandedSwitch = findViewById(R.id.autoStartSwitch);
        alwaysExpandedSwitch.setChecked(prefs.isAlwaysExpanded());
        alwaysExpandedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setAlwaysExpanded(isChecked);
            }
        });

        sizeSeekBar = findViewById(R.id.sizeSeekBar);
        // The seek bar works as an offset from a size of 32: progress 0 means size 32, and a
        // stored size of 48 shows as progress 16. The listener adds the 32 back before saving.
        sizeSeekBar.setProgress(prefs.getSize() - 32);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.setSize(progress + 32);

                // A running service resizes its bar at once; otherwise the new size applies when
                // the service next builds its bar.
                if (NavigationService.instance != null)
                    NavigationService.instance.updateSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        firstColorLayout = findViewById(R.id.firstColor);
        secondColorLayout = findViewById(R.id.secondColor);
        moreAppsLayout = findViewById(R.id.reorder);
        extraLayout = findViewById(R.id.extra);
        linksLayout = findViewById(R.id.links);
        feedbackLayout = findViewById(R.id.feedback);
        listLayout = findViewById(R.id.list);
        uninstallLayout = findViewById(R.id.admin);
        rateLayout = findViewById(R.id.rate);


        firstColorLayout.setOnClickListener(clickListener);
        secondColorLayout.setOnClickListener(clickListener);
        moreAppsLayout.setOnClickListener(clickListener);
        extraLayout.setOnClickListener(clickListener);
        linksLayout.setOnClickListener(clickListener);
        feedbackLayout.setOnClickListener(clickListener);
        listLayout.setOnClickListener(clickListener);
        uninstallLayout.setOnClickListener(clickListener);
        rateLayout.setOnClickListener(clickListener);

        orientationSpinner = findViewById(R.id.orientationSpinner);
        orientationSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                resources.getStringArray(R.array.Orientation)));
        orientationSpinner.setSelection(selectedOrientation = prefs.getOrientation());
        // A changed index is saved, and a running service switches to vertical layout for index 0
        // or horizontal for any other, then resizes.
        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (selectedOrientation != i) {

                    prefs.setOrientation(i);

                    selectedOrientation = i;

                    if (NavigationService.instance != null)
                        NavigationService.instance.updateOrientation();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        positionSpinner = findViewById(R.id.positionSpinner);
        positionSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                resources.getStringArray(R.array.Position)));
        positionSpinner.setSelection(selectedPosition = prefs.getKeyPosition());
        // A changed index is saved, and a running service swaps its key images: index 1 picks the
        // right-hand set, and any other index the default set.
        positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (selectedPosition != i) {

                    prefs.setKeyPosition(i);

                    selectedPosition = i;

                    if (NavigationService.instance != null)
                        NavigationService.instance.updateIcons();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The ad manager is null-checked in each lifecycle method, so these calls are skipped if
        // it was never built.
        if (adManager != null)
            adManager.destroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adManager != null)
            adManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the way back from the settings visit, the ad is shown once. The flag is cleared so
        // that later resumes do not show it again.
        if (returnedFromSettings) {

            returnedFromSettings = false;
            adManager.show();
        }

        if (adManager != null)
            adManager.resume();

        // Logs the signing certificate hashes on every resume.
        printHashKey();
    }
}
