/*
 * Robolectric tests that drive MainActivity from start to end. Each launch goes through
 * Host.launch, which runs the intro and returns once a new toast or dialog appears. AppServer
 * answers with settings that a test may edit beforehand, and it records each request's form fields
 * per path. Helpers call the page's "vnamu" JavaScript interface, feed URLs to the WebViewClient,
 * press buttons on the latest AlertDialog and move the main looper's clock. Preferences persist
 * across launches within one test, so several tests launch more than once to check what is kept.
 */
package com.telmeno.coinone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;

import example.app.AppServer;
import example.app.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * AppServer.start runs before each test and reloads settings from init.json and clears what
     * was received, so each test starts from the file's settings and an empty record.
     */
    private AppServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity app;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    /**
     * Puts back the two static switches that tests flip, purchases not paying and the advertising
     * id available, so one test's setting cannot carry into the next.
     */
    @After
    public void resetStandIns() {
        BillingClient.setPaysForTests(false);
        AdvertisingIdClient.setAvailableForTests(true);
    }

    /**
     * Host.launch runs IntroActivity from the intent that MainActivity started for a result and
     * hands back its result. It then waits up to ten seconds for a new toast or dialog, and
     * replaces controller and app.
     */
    private void launch() {
        controller = Host.launch();
        app = controller.get();
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) app.findViewById(R.id.webview));
    }

    /**
     * Invokes each public method named call on the object the page view registered as "vnamu", as
     * the page's JavaScript would. It then runs what those calls posted to the main thread.
     */
    private void page(String call, Object... args) throws Exception {
        Object vnamu = webView().getJavascriptInterface("vnamu");
        for (Method method : vnamu.getClass().getMethods()) {
            if (method.getName().equals(call)) {
                // Lets invoke reach a public method even when its declaring class is not
                // accessible from here.
                method.setAccessible(true);
                method.invoke(vnamu, args);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * True means the app took over the link. Posted work, such as dialogs or started activities,
     * has run by the time this returns.
     */
    private boolean link(String url) {
        boolean handled = webView().getWebViewClient().shouldOverrideUrlLoading((WebView) app.findViewById(R.id.webview), url);
        shadowOf(getMainLooper()).idle();
        return handled;
    }

    /**
     * The latest AlertDialog shown, open or closed; tests compare its identity to prove that no
     * new dialog appeared.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward and runs the delayed tasks that fall due; the timer tests
     * rely on this.
     */
    private static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * AppServer answers on its own threads, so this idles the main thread and polls until path has
     * at least count requests, then returns a copy, oldest first.
     */
    private List<Map<String, String>> await(final String path, final int count) {
        Host.waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return server.received(path).size() >= count;
            }
        });
        return server.received(path);
    }

    /**
     * The buffer is read right after the query call, so only records delivered during that call
     * appear; "" means none.
     */
    private String history(String type) {
        final StringBuilder records = new StringBuilder();
        BillingClient.newBuilder(app).build().queryPurchaseHistoryAsync(type, new PurchaseHistoryResponseListener() {
            public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                for (PurchaseHistoryRecord record : list) records.append(record.getOriginalJson());
            }
        });
        return records.toString();
    }

    /**
     * Null when nothing has been started since the last pop.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // 1. Start
    @Test
    public void startMakesTheMemberIdOnceOpensItsPageAndShowsTheIntro() throws Exception {
        // The first launch stores the SHA-256 hex of the advertising id as mb_id and opens the
        // login check page with it. It also makes seven notification channels, broadcasts a badge
        // count of 0 and receives RESULT_OK from the intro.
        launch();
        String id = PreferenceManager.getString(app, "mb_id");
        assertEquals(MyPhoneData.sha256(AdvertisingIdClient.getAdvertisingIdInfo(app).getId()), id);
        assertEquals("https://app.example/bbs/register_login_chk.php?mb_id=" + id, webView().getLastLoadedUrl());
        assertEquals(7, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getIntExtra("badge_count", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(Host.intro).getResultCode());

        // A relaunch keeps the stored id.
        launch();
        assertEquals(id, PreferenceManager.getString(app, "mb_id"));

        // With no stored id and no advertising id, the page opens with an empty mb_id.
        PreferenceManager.setString(app, "mb_id", "");
        AdvertisingIdClient.setAvailableForTests(false);
        launch();
        assertEquals("https://app.example/bbs/register_login_chk.php?mb_id=", webView().getLastLoadedUrl());
    }

    // 2. Settings from the server
    @Test
    public void settingsAreKeptAndTheMessageShown() {
        // The default reply's values land in preferences, and its message shows as a toast.
        launch();
        assertTrue(PreferenceManager.getBoolean(app, "isBannerAd"));
        assertTrue(PreferenceManager.getBoolean(app, "isLoadingAd"));
        assertEquals(5, PreferenceManager.getInt(app, "max_s"));
        assertEquals(1, PreferenceManager.getInt(app, "initV"));
        assertEquals("코인 시세를 실시간으로 확인하세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerAppVersionAsksForTheUpdateAndOpensTheStore() throws Exception {
        // With appV 2 in the reply, the update dialog shows instead of the toast. Its positive
        // button opens this package's store page and finishes the activity.
        server.settings.put("appV", "2");
        launch();
        assertEquals(app.getString(R.string.new_update), shadowOf(dialog()).getMessage());
        assertEquals(0, ShadowToast.shownToastCount());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.telmeno.coinone", nextStarted().getDataString());
        assertTrue(app.isFinishing());
    }

    @Test
    public void serverNoticeRunsItsButtonAndDontSeeAgainKeepsItsCode() throws Exception {
        // The neutral button stores the notice's alert_code. A relaunch with the same code shows
        // no new dialog.
        launch();
        assertEquals("공지사항", shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("notice-1", PreferenceManager.getString(app, "alert_code"));
        AlertDialog seen = dialog();
        launch();
        assertTrue(seen == dialog());

        // A new code shows the notice again, and its positive button loads
        // javascript:showNotice().
        server.settings.put("alert_code", "notice-2");
        launch();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:showNotice()", webView().getLastLoadedUrl());

        // JSONObject.put returns the object, so the calls chain. With "etc:" plus a URL, the
        // button opens a share chooser whose text is the URL without the prefix.
        server.settings.put("alert_code", "notice-3").put("alert_btn_code", "etc:https://app.example/share");
        launch();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://app.example/share", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheIsClearedOnlyWhenTheInitVersionGrows() throws Exception {
        // A stored initV of 1 against a reply of 1 keeps the cache file. A reply of 2 deletes the
        // file and stores 2.
        Context context = RuntimeEnvironment.getApplication();
        File cached = new File(context.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        PreferenceManager.setInt(context, "initV", 1);
        launch();
        assertTrue(cached.exists());

        server.settings.put("initV", "2");
        launch();
        assertFalse(cached.exists());
        assertEquals(2, PreferenceManager.getInt(context, "initV"));
    }

    // 3. Banner ad
    @Test
    public void bannerIsPlacedWhenTheServerAsks() throws Exception {
        // The banner container's first child is an AdView, and it stays empty when the reply has
        // isBannerAd false.
        launch();
        LinearLayout layout = app.findViewById(R.id.layoutAdView);
        assertTrue(layout.getChildAt(0) instanceof AdView);

        server.settings.put("isBannerAd", false);
        launch();
        assertEquals(0, ((LinearLayout) app.findViewById(R.id.layoutAdView)).getChildCount());
    }

    // 4. Full-screen ads
    @Test
    public void interstitialAfterTheIntroOnResumeAndAMinuteAfterClosingButNotWhileShowing() {
        // Counts of "Ads" log entries on the looper clock: one at 10 s, none added by a resume
        // while that ad is up, a second by 80 s, and a third on the resume at 100 s, which must be
        // an interstitial.
        launch();
        idleFor(10);
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        idleFor(70);
        assertEquals(2, ShadowLog.getLogsForTag("Ads").size());
        idleFor(20);
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, ShadowLog.getLogsForTag("Ads").size());
        assertTrue(ShadowLog.getLogsForTag("Ads").get(2).msg.startsWith("InterstitialAd shown"));
    }

    // 5. Purchase history
    @Test
    public void purchaseHistoryIsSentAtStart() throws Exception {
        // The counts assume two requests per launch plus one per purchase: 3 after buying, 5 after
        // the relaunch, and index 4 lists the item.
        launch();
        BillingClient.setPaysForTests(true);
        page("support", "p", "coin_pack");
        await("/api/purchase.php", 3);

        launch();
        Map<String, String> sent = await("/api/purchase.php", 5).get(4);
        assertTrue(sent.get("purchaseList[0]").contains("coin_pack"));
        assertEquals(PreferenceManager.getString(app, "mb_id"), sent.get("mb_id"));
    }

    // 6. Push registration
    @Test
    public void pushTokenIsSentWithTheMemberId() {
        // RegID is the Firebase token, mb_id and DeviceID are both the stored id, and bundle is
        // the package name.
        launch();
        Map<String, String> sent = await("/plugin/gcm/insert.php", 1).get(0);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), sent.get("RegID"));
        assertEquals(PreferenceManager.getString(app, "mb_id"), sent.get("mb_id"));
        assertEquals(PreferenceManager.getString(app, "mb_id"), sent.get("DeviceID"));
        assertEquals("com.telmeno.coinone", sent.get("bundle"));
    }

    // 7. Subscribe
    @Test
    public void unpaidSubscriptionGrantsNothingAndPaidOneIsAcknowledgedAndSent() throws Exception {
        // Waiting for the launch's own requests first puts the purchase's request at index
        // sentBefore. An unpaid subscription gives no thanks and no history; a paid one is
        // acknowledged and posted.
        launch();
        int sentBefore = await("/api/purchase.php", 2).size();
        page("support", "s", "pro_month");
        assertFalse(ShadowToast.showedToast(app.getString(R.string.thk)));
        assertEquals("", history(BillingClient.SkuType.SUBS));

        BillingClient.setPaysForTests(true);
        page("support", "s", "pro_month");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.thk)));
        assertTrue(history(BillingClient.SkuType.SUBS).contains("\"acknowledged\":true"));
        assertTrue(await("/api/purchase.php", sentBefore + 1).get(sentBefore).get("purchase").contains("pro_month"));
    }

    // 8. Buy an item
    @Test
    public void paidItemIsConsumedAndSent() throws Exception {
        // A paid item shows as consumed in the INAPP history and is posted after the launch's
        // requests.
        launch();
        int sentBefore = await("/api/purchase.php", 2).size();
        BillingClient.setPaysForTests(true);
        page("support", "p", "coin_pack");
        assertTrue(history(BillingClient.SkuType.INAPP).contains("\"consumed\":true"));
        assertTrue(await("/api/purchase.php", sentBefore + 1).get(sentBefore).get("purchase").contains("coin_pack"));
    }

    // 9. Rewarded video
    @Test
    public void rewardedVideoEarnsAPointAndSendsIt() throws Exception {
        // Four stored points plus the one earned from the rewarded ad make 5, which also goes to
        // the page.
        launch();
        page("mmPoint", 4);
        page("support", "v", "");
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        assertTrue(ads.get(ads.size() - 1).msg.startsWith("RewardedAd shown"));
        assertEquals(app.getString(R.string.earned), shadowOf(dialog()).getMessage());
        assertEquals(5, PreferenceManager.getInt(app, "point"));
        assertEquals("javascript:setPoint(5)", webView().getLastLoadedUrl());
    }

    @Test
    public void rewardedVideoThatCannotShowSaysSoAndEarnsNothing() throws Exception {
        // Once the activity is finishing, the ad cannot show, so the noAd dialog appears and point
        // stays at 0.
        launch();
        app.finish();
        page("support", "v", "");
        assertEquals(app.getString(R.string.noAd), shadowOf(dialog()).getMessage());
        assertEquals(0, PreferenceManager.getInt(app, "point"));
    }

    // 10. Page bridge
    @Test
    public void pageKeepsTheMemberIdAndPointsAndGetsThePointsBack() throws Exception {
        // setRewarded sends the stored points, 12 here, back to the page.
        launch();
        page("setLoginInfo", "member7");
        page("mmPoint", 12);
        page("setRewarded");
        assertEquals("member7", PreferenceManager.getString(app, "mb_id"));
        assertEquals("javascript:setPoint(12)", webView().getLastLoadedUrl());
    }

    @Test
    public void emptySupportTypeDoesNothing() throws Exception {
        // The flag stays false and the dialog is the same object, so an empty type did nothing.
        launch();
        PreferenceManager.setBoolean(app, "isInterstitialAdShow", false);
        AlertDialog before = dialog();
        page("support", "", "pro_month");
        assertFalse(PreferenceManager.getBoolean(app, "isInterstitialAdShow"));
        assertTrue(before == dialog());
    }

    // 11. Links
    @Test
    public void siteLinksStayAndPayQrAndProModeOpenACustomTab() {
        // Site links return true and load in the same view. The pay QR link goes to Chrome.
        launch();
        assertTrue(link("https://app.example/bbs/board.php?bo_table=coin"));
        assertEquals("https://app.example/bbs/board.php?bo_table=coin", webView().getLastLoadedUrl());

        link("https://qr.kakaopay.com/pay");
        Intent tab = nextStarted();
        assertEquals("https://qr.kakaopay.com/pay", tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());

        // In pro mode, outside links open at once, even one that has app.example only in its
        // query.
        PreferenceManager.setBoolean(app, "isProWebView", true);
        link("https://news.example/a");
        assertEquals("https://news.example/a", nextStarted().getDataString());
        link("https://news.example/a?from=app.example");
        assertEquals("https://news.example/a?from=app.example", nextStarted().getDataString());
    }

    @Test
    public void trialCountsFifteenOpensThenEnds() {
        // Without pro mode, the first outside link asks first. Its negative button opens the link
        // and shows expPromode, and opens 2 to 15 go straight through.
        launch();
        link("https://news.example/1");
        assertEquals(app.getString(R.string.promodeMsg), shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://news.example/1", nextStarted().getDataString());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.expPromode)));
        for (int open = 2; open <= 15; open++) {
            link("https://news.example/" + open);
            assertEquals("https://news.example/" + open, nextStarted().getDataString());
        }
        assertEquals(15, PreferenceManager.getInt(app, "webviewCount"));

        // The sixteenth open is refused. Its negative button calls setProWebView(), and later
        // links go to WebviewActivity.
        link("https://news.example/16");
        assertEquals(app.getString(R.string.endExp), shadowOf(dialog()).getMessage());
        assertEquals(null, nextStarted());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:setProWebView()", webView().getLastLoadedUrl());

        link("https://news.example/17");
        Intent browser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(WebviewActivity.class.getName(), browser.getComponent().getClassName());
    }

    // 12. In-app browser
    @Test
    public void nextOpensTheLinkInTheInAppBrowser() {
        // The positive button starts WebviewActivity for a result. That activity loads the link
        // and keeps further links inside its view.
        launch();
        link("https://news.example/a");
        click(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        WebviewActivity browser = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView view = browser.findViewById(R.id.webview);
        assertEquals("https://news.example/a", shadowOf(view).getLastLoadedUrl());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://news.example/b"));
    }

    // 13. Page dialogs
    @Test
    public void pageAlertAndConfirmAnswerThePage() {
        // An alert's message sits between newlines. Positive confirms the JsResult, and negative
        // on a confirm cancels it.
        launch();
        final boolean[] confirmed = new boolean[1];
        JsResult alert = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = result.getResult();
            }
        });
        JsResult confirm = new JsResult(null);
        WebView view = app.findViewById(R.id.webview);
        webView().getWebChromeClient().onJsAlert(view, "", "hello", alert);
        assertEquals("\nhello\n", shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
        webView().getWebChromeClient().onJsConfirm(view, "", "sure?", confirm);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    // 14. Back
    @Test
    public void backGoesBackThenTwiceOnTheHomeOrATopPageLeaves() {
        // Back with history calls goBack. On my_coin.php it shows the finish toast instead, even
        // with history.
        launch();
        webView().pushEntryToHistory(webView().getLastLoadedUrl());
        link("https://app.example/bbs/view.php?id=1");
        webView().pushEntryToHistory("https://app.example/bbs/view.php?id=1");
        app.onBackPressed();
        assertEquals(1, webView().getGoBackInvocations());

        link("https://app.example/bbs/my_coin.php");
        webView().pushEntryToHistory("https://app.example/bbs/my_coin.php");
        app.onBackPressed();
        assertEquals(1, webView().getGoBackInvocations());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.finish)));
        // A press 2 s later only restarts the wait; the next, immediate press finishes.
        idleFor(2);
        app.onBackPressed();
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    // 15. Background
    @Test
    public void pausedAppFinishesAfterAMinuteUnlessResumed() {
        // The minute runs only while paused: a resume at 59 s stops it, and 61 s paused finishes.
        launch();
        controller.pause();
        idleFor(59);
        controller.resume();
        idleFor(60);
        assertFalse(app.isFinishing());
        controller.pause();
        idleFor(61);
        assertTrue(app.isFinishing());
    }
}
