/*
 * Starts the app from outside, through its launcher entry, and saves what the first screen draws.
 * The real ProxyService is created by Robolectric, and its binder is handed out for the
 * START_PROXY bind intent, so any later bindService with that intent reaches this instance. The
 * launcher activity is found through the package manager, not named directly. The main looper is
 * then pumped until the program starts a follow-up activity or the wait runs out. Whichever
 * activity ends up in front is laid out, drawn onto an ARGB bitmap with native graphics and
 * written out as a PNG.
 */
package eu.ralvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import com.solmetor.app.proxy.standalone.ActivatedProxy;
import com.solmetor.app.proxy.standalone.ProxyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the proxy service is bound as Android binds it, the manifest's launcher
 * activity is started with the real Application, the main looper runs, an activity the program
 * starts meanwhile is started too, and a picture of the screen is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherActivityStartsAndDraws() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's Application; the program's static accessor must
        // return that same object, or later lookups would see a different one.
        assertEquals(app, Application.getInstance());

        // the battery state every device holds as a sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ActivatedProxy.endEarlierRuntime();
        Intent proxy = new Intent("com.zendazo.action.START_PROXY").setPackage(app.getPackageName());
        ProxyService service = Robolectric.buildService(ProxyService.class, proxy).create().get();
        // Robolectric's bindService does not create services itself: it hands this binder to any
        // caller that binds with an intent equal to this one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(proxy,
                new ComponentName(app, ProxyService.class), service.onBind(proxy));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity matches the manifest's MAIN/LAUNCHER filter; with no such activity, info
        // is null and the next line fails.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Up to 500 rounds of idling plus a 20 ms sleep, about ten seconds of wall time; the sleep
        // lets work on other threads post back to the main looper before the next idle.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // This consumes the queued intent. It is null when nothing was started within the wait,
        // and then the launcher activity is the one drawn.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Only an explicit component can be turned into a class here; an intent without one leaves
        // the launcher activity in front.
        if (next != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View decor = activity.getWindow().getDecorView();
        // The size is zero until layout has run, and Bitmap.createBitmap rejects zero width or
        // height, so this is checked first.
        assertTrue(decor.getWidth() > 0 && decor.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist in the working directory; otherwise
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
