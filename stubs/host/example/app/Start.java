// The start (see README): starts the app-server stand-in, launches the app as its host does and
// prints what a user sees and what the server received. Not a test: run it with
// mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package example.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telmeno.coinone.MainActivity;
import com.telmeno.coinone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        final AppServer server = AppServer.start();
        MainActivity app = Host.launch().get();
        Host.waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return server.received("/plugin/gcm/insert.php").size() > 0
                        && server.received("/api/purchase.php").size() > 0;
            }
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        System.out.println("== what the user sees");
        System.out.println("web view: " + shadowOf((WebView) app.findViewById(R.id.webview)).getLastLoadedUrl());
        ViewGroup banner = app.findViewById(R.id.layoutAdView);
        for (int i = 0; i < banner.getChildCount(); i++) {
            System.out.println("banner: " + ((TextView) banner.getChildAt(i)).getText());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            System.out.println("dialog: " + shadow.getTitle() + " / " + shadow.getMessage()
                    + (dialog.isShowing() ? "" : " (closed)"));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            System.out.println("ad: " + item.msg);
        }
        System.out.println("== what the server received");
        System.out.println(server.received().toString().replace("}, {", "},\n  {").replace("], /", "],\n/"));
    }
}
