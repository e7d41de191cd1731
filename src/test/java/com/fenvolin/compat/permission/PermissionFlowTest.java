/*
 * Drives the permission flow end to end under Robolectric. An activity configured for auto
 * permissions hands its intent to PermissionDelegateActivity, which asks the system with request
 * code 100. The delegate then restarts the pending intent, reports a denial, or shows a settings
 * dialog. Each test feeds onRequestPermissionsResult by hand with GRANTED or DENIED arrays and
 * drains the main looper with idle(), so posted work and dialog fragments settle before asserting.
 * startDelegate keeps the controller in delegateController, so tests that destroy or recreate the
 * delegate must go through it. Dialogs are found by fragment tag, read through AlertDialogView,
 * and two are drawn to PNG files under target/screenshots.
 */
package com.fenvolin.compat.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvolin.compat.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode is what lets screenshot() render the dialog views into a bitmap with real
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PermissionFlowTest {

    /**
     * Order matters: assertArrayEquals compares position by position, and the settings dialog
     * numbers the missing permissions in this order (1 for camera, 2 for microphone).
     */
    private static final String[] CAMERA_AND_MIC = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Parallel to CAMERA_AND_MIC: one result per permission, at the same index.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private Application app;
    /**
     * Overwritten by every startDelegate call, so it always drives the most recently started
     * delegate; the rotation test recreates through it.
     */
    private ActivityController<PermissionDelegateActivity> delegateController;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs what is queued on the main looper; dialog fragment commits and posted callbacks only
     * happen when this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the delegate with the intent an auto-permission activity hands it, and lets it ask. */
    private PermissionDelegateActivity startDelegate(Intent intent) {
        // setup() takes the delegate through create, start and resume, which is where it issues
        // its system request; idle() then lets any posted request run.
        delegateController = Robolectric.buildActivity(PermissionDelegateActivity.class, intent).setup();
        PermissionDelegateActivity delegate = delegateController.get();
        idle();
        // Request code 100 is the one every test later passes back to onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest asked = shadowOf(delegate).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertArrayEquals(CAMERA_AND_MIC, asked.requestedPermissions);
        // Cleared so that later getNextStartedActivity calls see only what the delegate starts
        // after the result, such as the restarted page or the settings screen.
        shadowOf(delegate).clearNextStartedActivities(); // the system's permission screen
        return delegate;
    }

    /**
     * Returns the intent that request() started from the calling activity instead of letting it
     * launch, so the test can build the delegate itself with startDelegate.
     */
    private static Intent delegateIntent(Activity from, Intent pending, PermissionDelegateActivity.PermissionDelegateCallback cb) {
        PermissionDelegateActivity.request(from, pending, cb, CAMERA_AND_MIC);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Counts calls so tests can assert an outcome arrived exactly once (denied == 1) or never
     * (denied == 0 after choosing settings).
     */
    private static class Outcome implements PermissionDelegateActivity.PermissionDelegateCallback {
        int granted;
        int denied;

        @Override
        public void onGranted() {
            granted++;
        }

        @Override
        public void onDenied() {
            denied++;
        }
    }

    /**
     * Job: an activity configured for auto permissions gives way to the delegate, which asks the
     * system; once granted, the original intent starts again.
     */
    @Test
    public void autoPermissionAsksThenStartsThePendingIntent() {
        // Must be registered before BaseActivity is created, because the page already redirects
        // during create(). The map is keyed by the activity's class name.
        WDPermissions.registerAutoPermission(app, new WDPermissions.AutoPermissionCallback() {
            @Override
            public void config(ArrayMap<String, String[]> autoPermissionMap) {
                autoPermissionMap.put(BaseActivity.class.getName(), CAMERA_AND_MIC);
            }
        });
        // The videoId extra proves that the restarted intent is the original one, with its extras
        // intact.
        Intent original = new Intent(app, BaseActivity.class).putExtra("videoId", "v42");
        // Only create() is run: the page is already finishing and has started the delegate by
        // then.
        Activity page = Robolectric.buildActivity(BaseActivity.class, original).create().get();
        assertTrue("the page waits for its permissions", page.isFinishing());
        Intent toDelegate = shadowOf(page).getNextStartedActivity();
        assertEquals(PermissionDelegateActivity.class.getName(), toDelegate.getComponent().getClassName());
        // The permissions to ask for travel to the delegate in the auto_request_permission extra.
        assertArrayEquals(CAMERA_AND_MIC, toDelegate.getStringArrayExtra("auto_request_permission"));

        PermissionDelegateActivity delegate = startDelegate(toDelegate);
        // Granted in the shadow first, so the actual permission state matches the GRANTED result
        // and the later page creation sees both permissions as held.
        shadowOf(app).grantPermissions(CAMERA_AND_MIC);
        delegate.onRequestPermissionsResult(100, CAMERA_AND_MIC, GRANTED);

        assertTrue(delegate.isFinishing());
        Intent restarted = shadowOf(delegate).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), restarted.getComponent().getClassName());
        assertEquals("v42", restarted.getStringExtra("videoId"));

        // granted now: the page opens without a detour
        Activity again = Robolectric.buildActivity(BaseActivity.class, original).create().get();
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Only the permissions not yet held go to the system; once all are held the listener hears at once. */
    @Test
    public void onlyMissingPermissionsAreAsked() {
        // setup() brings the activity to resumed before it is used as the requester.
        WDPermissionActivity activity = Robolectric.buildActivity(WDPermissionActivity.class).setup().get();
        List<List<String>> granted = new ArrayList<>();
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onGranted(List<String> grantedPermission) {
                granted.add(new ArrayList<>(grantedPermission));
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
            }
        };
        // CAMERA is already held, so the request below must ask the system for RECORD_AUDIO alone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequest.of(activity).addPermissions(CAMERA_AND_MIC).setCallback(listener).request();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The listener hears nothing for the one held permission while the other is still pending
        // with the system.
        assertTrue(granted.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Cleared so that the assertNull below proves the second request started no system screen.
        shadowOf(activity).clearNextStartedActivities();
        PermissionRequest.of(activity).addPermissions(CAMERA_AND_MIC).setCallback(listener).request();
        // One call carrying both permissions in the order they were added: [[CAMERA,
        // RECORD_AUDIO]].
        assertEquals(List.of(List.of(CAMERA_AND_MIC)), granted);
        assertNull("no second system request", shadowOf(activity).getNextStartedActivity());
    }

    /** Denied while the system may still ask again: the delegate reports it and goes, nothing starts. */
    @Test
    public void aDenialThatMayBeAskedAgainIsReported() {
        // A plain Activity is enough as the caller; it only starts the delegate.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Outcome outcome = new Outcome();
        PermissionDelegateActivity delegate = startDelegate(delegateIntent(from, new Intent(app, BaseActivity.class), outcome));
        // Set after the request but before the result, which is when the delegate consults it.
        // Only CAMERA is true and RECORD_AUDIO keeps the default false, yet this still takes the
        // path of reporting the denial instead of offering settings. One retryable permission is
        // enough.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        delegate.onRequestPermissionsResult(100, CAMERA_AND_MIC, DENIED);

        assertEquals(1, outcome.denied);
        assertTrue(delegate.isFinishing());
        // The pending intent is dropped: nothing is started after a denial that can be asked
        // again.
        assertNull(shadowOf(delegate).getNextStartedActivity());
    }

    /**
     * Denied for good: the settings dialog lists what is missing; "设置" opens the app's settings
     * and closes the delegate, "取消" closes it and reports the denial.
     */
    @Test
    public void aDenialForGoodOffersTheSettings() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Outcome sure = new Outcome();
        PermissionDelegateActivity delegate = startDelegate(delegateIntent(from, new Intent(app, BaseActivity.class), sure));
        // No rationale is set here, so both permissions are denied for good and the settings
        // dialog path runs.
        delegate.onRequestPermissionsResult(100, CAMERA_AND_MIC, DENIED);
        // Lets the dialog fragment's transaction commit before it is looked up by tag.
        idle();

        AlertDialogView dialog = shownDialog(delegate, "com.jalnelix.permissions.WDPermissionDialog");
        assertEquals("帮助", dialog.title());
        assertEquals("Video需要以下权限才能正常使用：\n1.相机\n2.麦克风\n\n请点击“设置”，在“权限”中打开所需权限。", dialog.message());
        screenshot(dialog.root, "wd_permission_settings_dialog.png");
        // The positive button must read 设置; button() fails if the labels are swapped.
        dialog.button(android.content.DialogInterface.BUTTON_POSITIVE, "设置").performClick();
        idle();

        Intent settings = shadowOf(delegate).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        assertTrue(delegate.isFinishing());
        // Only the settings intent was started; the pending page is not restarted.
        assertNull("the pending page waits", shadowOf(delegate).getNextStartedActivity());
        // Choosing settings does not count as a denial.
        assertEquals(0, sure.denied);
        // Tears down the first delegate and its dialog fragment before a second delegate replaces
        // delegateController.
        delegateController.pause().stop().destroy();

        Outcome cancel = new Outcome();
        PermissionDelegateActivity second = startDelegate(delegateIntent(from, new Intent(app, BaseActivity.class), cancel));
        second.onRequestPermissionsResult(100, CAMERA_AND_MIC, DENIED);
        idle();
        shownDialog(second, "com.jalnelix.permissions.WDPermissionDialog")
                .button(android.content.DialogInterface.BUTTON_NEGATIVE, "取消").performClick();
        idle();
        assertTrue(second.isFinishing());
        assertEquals(1, cancel.denied);
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /** Turned while the settings dialog shows: the recreated delegate's dialog still reports "取消". */
    @Test
    public void theSettingsDialogOutlivesARotation() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Outcome cancel = new Outcome();
        startDelegate(delegateIntent(from, new Intent(app, BaseActivity.class), cancel))
                .onRequestPermissionsResult(100, CAMERA_AND_MIC, DENIED);
        idle();

        // Recreating builds a new delegate instance, and the dialog fragment comes back through
        // its FragmentManager. Clicking 取消 must still reach the same Outcome, so cancel.denied
        // becomes 1 and not 0.
        PermissionDelegateActivity turned = delegateController.recreate().get();
        idle();
        shownDialog(turned, "com.jalnelix.permissions.WDPermissionDialog")
                .button(android.content.DialogInterface.BUTTON_NEGATIVE, "取消").performClick();
        idle();
        assertTrue(turned.isFinishing());
        assertEquals(1, cancel.denied);
    }

    /**
     * Older generation: the permissions last checked are explained in the global dialog; agreeing
     * asks the system, and the caller hears once they are granted.
     */
    @Test
    public void necessityPermissionsExplainThenAsk() throws Exception {
        WDPermissionActivity activity = Robolectric.buildActivity(WDPermissionActivity.class).setup().get();
        // Checking also sets which permissions requestNecessityPermissions will explain; both are
        // missing here, so the explaining dialog is needed.
        assertFalse(WDPermissionChecker.checkPermission(activity, CAMERA_AND_MIC));
        List<Boolean> results = new ArrayList<>();
        // The boolean is collected in call order. It is true after the dialog led to a grant, and
        // false when no dialog was shown.
        WDPermissionCompat.requestNecessityPermissions(activity, results::add);
        idle();

        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.jalnelix.permissions.WDGlobalPermissionDialog")).getDialog();
        View root = dialog.getWindow().getDecorView();
        // The dialog's own layout ids come from this package's R, not from the androidx dialog ids
        // used by AlertDialogView.
        TextView tip = root.findViewById(R.id.text_tip);
        assertEquals("为了帮助您安全地使用示例应用\n需要您允许我们获取相机和麦克风权限", tip.getText().toString());
        screenshot(root, "wd_global_permission_dialog.png");
        // Agreeing dismisses the dialog and hands the same permissions to the system.
        root.findViewById(R.id.tv_agree_img).performClick();
        idle();
        assertFalse(dialog.isShowing());

        assertArrayEquals(CAMERA_AND_MIC, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is reported until the system's answer comes back.
        assertTrue(results.isEmpty());
        shadowOf(app).grantPermissions(CAMERA_AND_MIC);
        // The same request code 100 the delegate uses.
        activity.onRequestPermissionsResult(100, CAMERA_AND_MIC, GRANTED);
        assertEquals(List.of(true), results);

        // all held: told at once that no dialog was needed
        WDPermissionChecker.checkPermission(activity, CAMERA_AND_MIC);
        // No idle() runs before the assertion, so the false is delivered within this call.
        WDPermissionCompat.requestNecessityPermissions(activity, results::add);
        assertEquals(List.of(true, false), results);
    }

    /** The views of a shown androidx AlertDialog. */
    private static class AlertDialogView {
        final androidx.appcompat.app.AlertDialog dialog;
        final View root;

        AlertDialogView(Dialog dialog) {
            this.dialog = (androidx.appcompat.app.AlertDialog) dialog;
            this.root = dialog.getWindow().getDecorView();
        }

        String title() {
            // The title view id comes from appcompat's R, not from android.R.
            return ((TextView) root.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        }

        String message() {
            return ((TextView) root.findViewById(android.R.id.message)).getText().toString();
        }

        Button button(int which, String label) {
            // which is a DialogInterface button constant. The label check catches positive and
            // negative buttons being swapped.
            Button button = dialog.getButton(which);
            assertEquals(label, button.getText().toString());
            return button;
        }
    }

    private static AlertDialogView shownDialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when no fragment has that tag, for example when idle()
        // was skipped.
        assertNotNull(tag + " not shown", fragment);
        assertTrue(fragment.getDialog().isShowing());
        return new AlertDialogView(fragment.getDialog());
    }

    private static void screenshot(View view, String name) throws Exception {
        // Width and height come from the view's layout; Bitmap.createBitmap throws if either is
        // zero, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A relative path, resolved against the test process's working directory.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
