// Stand-in for the device that runs the app (see README): under Robolectric it launches
// MainActivity as the launcher does, shows the intro screen that MainActivity asks for, hands
// its result back, and lets the main thread run while the app waits on the network.
package example.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.telmeno.coinone.IntroActivity;
import com.telmeno.coinone.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
    /** The intro screen shown at the last launch. */
    public static IntroActivity intro;

    /** Launches MainActivity and runs its start-up until the settings reply has been handled. */
    public static ActivityController<MainActivity> launch() {
        final int toasts = ShadowToast.shownToastCount();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final ShadowActivity shadow = shadowOf(main.get());
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        main.pause();
        intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadow.receiveResult(intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        main.resume();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() != dialog;
            }
        });
        return main;
    }

    /** Runs the main thread until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }
}
