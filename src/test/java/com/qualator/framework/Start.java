/*
 * The start command: the host's part, played under Robolectric (the Android host here) and no more.
 * Not a test (surefire's name patterns leave it out; it asserts nothing): main hands its arguments to
 * Robolectric's JUnit runner, which runs `run` in its sandbox. It starts the host's services and the
 * server replacement (HostServices), signs the local user in, loads the plug-in through its start-up
 * class (grant:, video:FILE, upload:FILE[=NAME] and wait:MS before the page: the host's permissions,
 * a file in the device's media store, a file put into the user's library first, its vid the page's
 * "vid" extra and NAME's too, and time passing), then from a plain host
 * activity opens the page named first (a route name through KDRouter, an activity class, or a fragment
 * class in the host's container page, the extras its arguments) or calls the route service
 * (service:NAME), with the extras that follow (key=value, key:int=1, key:long=1, key:bool=true,
 * key:uri=file:///...). The steps after them act on the page
 * on top, in order: tap:ID (or the text that a view shows), hold:ID=MS (pressed that long),
 * type:ID=text, pick:ID=position, grant:PERMISSION[,PERMISSION...], back, wait:MS (the device
 * clock moves too); an ID names the view on the screen. The device's media part, which Robolectric
 * lacks, is Device's. It prints each page that opens, each result and each of the plug-in's
 * broadcasts, and saves a PNG
 * of the page shown after each step (target/screenshots/start-N-Page.png).
 * Run: mvn -B test-compile exec:exec@start -Dstart="PAGE extras... steps..."
 */
package com.qualator.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.IRouteResultCallback;
import com.jalnelix.android.lib.media.mediakit.camera.CameraOpenTest;
import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.protocol.thor.ThorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Device.Player.class, Device.Retriever.class, Device.Surface.class, Device.PlatformVideoView.class,
        Device.Extractor.class, Device.Muxer.class, Device.Microphone.class, GpuShadows.SurfaceInputCodec.class, Device.Gpu.class,
        GpuShadows.PresentationTime.class, GpuShadows.Fences.class, GpuShadows.TextureSurfaces.class,
        ShadowImageReader.class, GpuShadows.ImagePlanes.class})
public class Start {

    /** The broadcasts that the plug-in's pages send back to their caller. */
    private static final String[] BROADCASTS = {
            "com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST", "com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST",
            "com.fenvolin.lib.libxy.action.XY_PUBLISH_BROADCAST", "com.fenvolin.lib.libxy.action.XY_SELECT_BROADCAST",
            "com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_SPACE", "com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_TAB",
            "com.fenvolin.jalbelor.video.action.VIDEO_PLAYER_UPDATE"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> pages = new ArrayDeque<>();
    private int shots;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> args = Arrays.asList(System.getProperty("start.args", "").split("\n"));
        // the device's camera (Robolectric's device has none): a back camera with a flash, 1280x720
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0",
                CameraOpenTest.camera2(CameraCharacteristics.LENS_FACING_BACK, 90, true, new int[][]{{1280, 720}}));
        Device.install();
        String server = HostServices.start(app).address();
        ThorManager.getInstance().getAdapteeManager().getLogin().login(app, null);
        HostServices.load(app);
        System.out.println("host: server at " + server + ", plug-in loaded");
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
            }
        }, filter);

        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        pages.push(host);
        int i = 0;
        Bundle extras = new Bundle();
        // grants before the target are the host's own permissions (the entry page needs storage);
        // a video is in the device's media store; an upload before it puts a file into the user's
        // library, its vid the target's "vid" (and NAME's, given as FILE=NAME); a wait lets time pass
        for (; args.get(i).matches("(grant|video|upload|wait):.*"); i++) {
            if (args.get(i).startsWith("grant:")) {
                shadowOf(app).grantPermissions(args.get(i).substring(6).split(","));
            } else if (args.get(i).startsWith("wait:")) {
                pass(Long.parseLong(args.get(i).substring(5)));
            } else if (args.get(i).startsWith("video:")) {
                Device.addVideo(new File(args.get(i).substring(6)));
            } else {
                String[] upload = args.get(i).substring(7).split("=", 2);
                String vid = upload(new File(upload[0]));
                extras.putString("vid", vid);
                if (upload.length > 1) {
                    extras.putString(upload[1], vid);
                }
            }
        }
        String target = args.get(i++);
        for (; i < args.size() && args.get(i).contains("=") && !isStep(args.get(i)); i++) {
            putExtra(extras, args.get(i));
        }
        IRouteResultCallback printer = new IRouteResultCallback() {
            @Override
            public void onResult(RouteIntent intent, int resultCode, Bundle data) {
                System.out.println("result of " + intent + ": " + resultCode + " " + data);
            }

            @Override
            public void onException(RouteIntent intent, Exception e) {
                System.out.println("route " + intent + " failed: " + e);
            }
        };
        if (target.startsWith("service:")) {
            KDRouter.service(target.substring(8)).putExtras(extras).setCallback(printer).action(host.get());
        } else if (isClass(target, Activity.class)) {
            host.get().startActivityForResult(new Intent().setClassName(app, target).putExtras(extras), 1);
        } else if (isClass(target, Fragment.class)) {
            host.get().startActivityForResult(new Intent(app, FragmentHost.class).putExtra("fragment", target).putExtras(extras), 1);
        } else {
            KDRouter.activity(target).putExtras(extras).setCallback(printer).action(host.get(), 1);
        }
        settle();
        for (; i < args.size(); i++) {
            if (pages.size() == 1) {
                break;
            }
            System.out.println("step: " + args.get(i));
            step(pages.peek().get(), args.get(i));
            settle();
        }
        HostServices.stop();
    }

    /** The file through the host's upload service (the server keeps it for the signed-in user); its vid. */
    private String upload(File file) throws Exception {
        String[] outcome = HostServerTestBase.upload(app, file);
        System.out.println("upload: " + file + " " + (outcome[0] != null ? outcome[0] : "error " + outcome[1]));
        return outcome[0] != null ? JSON.parseObject(outcome[0]).getString("vid") : null;
    }

    private static boolean isStep(String arg) {
        return arg.startsWith("type:") || arg.startsWith("pick:") || arg.startsWith("hold:");
    }

    private static boolean isClass(String name, Class<?> type) {
        try {
            return type.isAssignableFrom(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The host's container page: the fragment that the extra "fragment" names, the extras its arguments. */
    public static class FragmentHost extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(),
                        getIntent().getStringExtra("fragment"));
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            }
        }
    }

    private static void putExtra(Bundle extras, String arg) {
        String key = arg.substring(0, arg.indexOf('='));
        String value = arg.substring(arg.indexOf('=') + 1);
        if (key.endsWith(":int")) {
            extras.putInt(key.substring(0, key.length() - 4), Integer.parseInt(value));
        } else if (key.endsWith(":long")) {
            extras.putLong(key.substring(0, key.length() - 5), Long.parseLong(value));
        } else if (key.endsWith(":bool")) {
            extras.putBoolean(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
        } else if (key.endsWith(":uri")) {
            extras.putParcelable(key.substring(0, key.length() - 4), Uri.parse(value));
        } else {
            extras.putString(key, value);
        }
    }

    private void step(Activity page, String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String rest = step.substring(verb.length() + (step.contains(":") ? 1 : 0));
        String id = rest.contains("=") ? rest.substring(0, rest.indexOf('=')) : rest;
        String value = rest.substring(id.length() + (rest.contains("=") ? 1 : 0));
        switch (verb) {
            case "tap":
                view(page, id).performClick();
                break;
            case "type":
                ((TextView) view(page, id)).setText(value);
                break;
            case "pick":
                View list = view(page, id);
                int position = Integer.parseInt(value);
                if (list instanceof RecyclerView) {
                    ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView.performClick();
                } else {
                    AdapterView<?> adapterView = (AdapterView<?>) list;
                    adapterView.performItemClick(adapterView.getChildAt(position - adapterView.getFirstVisiblePosition()),
                            position, adapterView.getItemIdAtPosition(position));
                }
                break;
            case "grant":
                shadowOf(app).grantPermissions(id.split(","));
                if (shadowOf(page).getLastRequestedPermission() != null) {
                    String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
                    int[] results = new int[asked.length];
                    for (int k = 0; k < asked.length; k++) {
                        results[k] = page.checkSelfPermission(asked[k]);
                    }
                    page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, asked, results);
                }
                break;
            case "back":
                page.onBackPressed();
                break;
            case "wait":
                pass(Long.parseLong(id));
                break;
            case "hold":
                View held = view(page, id);
                long down = SystemClock.uptimeMillis();
                held.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
                pass(Long.parseLong(value));
                held.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
                break;
            default:
                System.out.println("unknown step " + step);
        }
    }

    /**
     * The view with the id's name (the app's, else the platform's: a dialog's button1), in a dialog
     * showing over the page (there also the platform's, whose names AppCompat shares: a list dialog's
     * select_dialog_listview) or in the page: there the one on the screen (not one of a tab page
     * beside the shown one, nor of a hidden bar), else the first; with no id of that name, the view
     * showing that text (or the view around it that takes clicks).
     */
    private View view(Activity page, String name) {
        int appId = app.getResources().getIdentifier(name, "id", app.getPackageName());
        int platformId = app.getResources().getIdentifier(name, "id", "android");
        int id = appId != 0 ? appId : platformId;
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        Predicate<View> named = id != 0 ? v -> v.getId() == id
                : v -> v instanceof TextView && name.equals(((TextView) v).getText().toString());
        View view = root != null ? root.findViewByPredicate(named) : null;
        view = view != null || root == null || platformId == 0 ? view : root.findViewById(platformId);
        view = view != null ? view : page.getWindow().getDecorView().findViewByPredicate(
                v -> named.test(v) && v.isShown() && v.getGlobalVisibleRect(new Rect()));
        view = view != null || id == 0 ? view : page.findViewById(id);
        while (id == 0 && view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Lets time pass, the device clock with it (the main looper runs what falls due); an open camera goes on. */
    private static void pass(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Device.cameraFrames();
        }
    }

    /**
     * Runs the main looper a while (background work posts back to it), then opens the pages that
     * were started and closes those that finished; a PNG of what is shown.
     */
    private void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Device.cameraFrames();
            if (pages.size() > 1) {
                // the window makes the surfaces of the page on top and of a dialog over it
                Device.surfaces(pages.peek().get().getWindow().getDecorView());
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    Device.surfaces(dialog.getWindow().getDecorView());
                }
            }
            ShadowActivity.IntentForResult started = shadowOf(pages.peek().get()).getNextStartedActivityForResult();
            if (started != null && (started.intent.getComponent() != null
                    || app.getPackageManager().resolveActivity(started.intent, PackageManager.MATCH_DEFAULT_ONLY) != null)) {
                // (the platform's permission request is answered by a grant step, not opened)
                Intent intent = started.intent;
                String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                        : app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
                System.out.println("page opened: " + name + " " + intent.getExtras());
                pages.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
            }
            Activity top = pages.peek().get();
            if (pages.size() > 1 && top.isFinishing()) {
                ActivityController<? extends Activity> closed = pages.pop();
                System.out.println("page closed: " + top.getClass().getName() + " result "
                        + shadowOf(top).getResultCode() + " " + (shadowOf(top).getResultIntent() != null
                        ? shadowOf(top).getResultIntent().getExtras() : null));
                shadowOf(pages.peek().get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                        shadowOf(top).getResultIntent());
                closed.pause().stop().destroy();
            }
        }
        if (pages.size() > 1) {
            Activity top = pages.peek().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View shown = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            screenshot(shown, top.getClass().getSimpleName());
        }
    }

    private void screenshot(View view, String name) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, "start-" + (++shots) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
