/*
 * Hosts the app's web pages in a WebView and surrounds them with a device id, server-driven
 * settings, ads, in-app billing and push registration. onCreate calls makeId, which stores a
 * hashed advertising id as "mb_id" when none is stored and then calls initApp. initApp loads the
 * WebView, launches the intro screen, fetches settings from the server into preferences, connects
 * billing, uploads the push token and creates notification channels. Page JavaScript reaches
 * native code through the "vnamu" bridge to start purchases and rewarded ads. Ad timing runs
 * through mHandler message codes and the shared "isInterstitialAdShow" preference, which blocks
 * interstitials while set.
 */
package com.telmeno.coinone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity  extends AppCompatActivity {
    private Context mContext = null;
    private AdvancedWebView mWebView = null;
    /**
     * Only the host part, compared with Uri.getHost() in shouldOverrideUrlLoading; SERVER_URL
     * prefixes every API call and the exit-page URLs checked in onBackPressed.
     */
    final String HOST_URL = "app.example";
    final String SERVER_URL = "https://" + HOST_URL;

    private BillingClient billingClient;
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;

    /**
     * When non-empty and not prefixed "webview:", initWebview loads this instead of indexUrl and
     * then resets it, so it is used once.
     */
    private String intentUrl = "";
    /**
     * Built by initWebview from SERVER_URL, the login-check path and the stored mb_id.
     */
    private String indexUrl = "";

    /**
     * Set from the init response; when true, setAdmob, LoadInitAd and the rewarded flow use the
     * test ad unit ids instead of the live ones.
     */
    private boolean isTest = false;
    /**
     * Double-back-to-exit flag: set by the first finishApp call and cleared by
     * APP_FINISH_HANDLER_WHAT 1.5 s later.
     */
    private boolean wantEnd = false;
    /**
     * Created during field initialisation on the main thread; bridge methods run on a WebView
     * background thread and post here so UI, billing and WebView calls happen on the main thread.
     */
    private Handler javascriptHandler = new Handler();

    /**
     * Message codes for mHandler; MULTI_WEBVIEW also serves as the request code passed to
     * startActivityForResult.
     */
    final int APP_FINISH_HANDLER_WHAT= 1;
    final int MULTI_WEBVIEW = 2;
    final int CLOSE_INTER_AD = 3;
    final int PAUSE30 = 4;
    final int SHOW_AD = 5;
    final int INTRO_END = 6;
    final int REMOVE_PAUSE30 = 7;

    final int SHOW_60S_AD = 8;
    final int SHOW_INTRO_AD = 9;
    final int SHOW_InterstitialAd = 10;
    final int INAPP_PRO = 11;
    /**
     * Milliseconds between a CLOSE_INTER_AD message and the SHOW_60S_AD it schedules: 1 * 60 *
     * 1000 = 60000 ms.
     */
    private int SHOW_AD_TIMER_COUNT = 1 * 60 * 1000;
    /**
     * support() sets this to "SUBS" or "INAPP" just before launching a billing flow, and
     * handlePurchase reads it. It therefore reflects the most recently started purchase, not a
     * field of the Purchase being handled. The initial "SUB" matches neither branch in
     * handlePurchase.
     */
    private String PRODUCT_TYPE = "SUB";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mContext = this;

        // Must run before anything else, because initApp, the WebView URL and every server call
        // read the stored mb_id.
        makeId();
    }

    /**
     * Either branch ends in exactly one initApp call. With a stored id it runs immediately;
     * otherwise it runs after the background lookup finishes.
     */
    private void makeId(){
        String mb_id = PreferenceManager.getString(mContext, "mb_id");
        // An empty stored value means no id has been saved yet, so one is fetched.
        if(mb_id.equals("")) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        // The advertising id lookup blocks and may not run on the main thread,
                        // which is why it sits in doInBackground. If the lookup fails, adInfo
                        // stays null.
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String id = null;
                    try {
                        // When adInfo is null, the resulting NullPointerException is caught here,
                        // so id stays null rather than crashing.
                        id = adInfo.getId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return id;
                }

                @Override
                protected void onPostExecute(String userId) {
                    // On a null id nothing is stored and mb_id stays empty. initApp still runs
                    // with the empty id, and the lookup is tried again on the next launch.
                    if(userId != null){
                        // The raw advertising id is never stored; only the hash returned by
                        // MyPhoneData.sha256 is.
                        String mb_id = MyPhoneData.sha256(userId);
                        PreferenceManager.setString(mContext, "mb_id", mb_id);
                    }
                    // onPostExecute runs on the main thread, so initApp can touch views from here.
                    initApp();
                }
            }.execute();
        }else{
            initApp();
        }
    }

    private void initApp(){
        // The WebView is set up first because the server alert's button handler and later
        // JavaScript calls use mWebView.
        initWebview();
        reSetBadge();
        Intent intro_activity = new Intent(mContext, IntroActivity.class);
        // The intro's RESULT_OK callback in StartIntroActivity is what starts the interstitial
        // timers.
        StartIntroActivity.launch(intro_activity);

        RequestParams params = new RequestParams();

        // When the package lookup fails, the exception is swallowed and app_v is simply left out
        // of the request.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            params.put("app_v", pInfo.versionCode);
        } catch (Exception e) {
        }

        String mb_id = PreferenceManager.getString(mContext, "mb_id");
        // A local flag set when the user chose to try the trial mode, sent so the server sees it.
        boolean webview_exp = PreferenceManager.getBoolean(mContext, "webview_exp");
        params.put("mb_id", mb_id);
        params.put("app_name", getPackageName());
        params.put("app_type","android");
        params.put("webview_exp",webview_exp);
        params.put("Country", Locale.getDefault().getCountry());

        AsyncHttpClient client = new AsyncHttpClient();
        String final_url = SERVER_URL+"/api/init.php";
        // loopj delivers these callbacks on the thread that created the handler, here the main
        // thread, so dialogs and toasts can be shown directly.
        client.post(final_url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The bytes are decoded with the platform default charset.
                String jsonString = new String(responseBody, 0, responseBody.length);
                String msg = getString(R.string.msg);
                // These defaults survive when parsing fails. appV -1 is below any installed
                // versionCode, so no update prompt appears; msg falls back to the bundled string.
                int appV = -1; int initV = -1; boolean isLoadingAd = false;
                String alert_view = "";
                String alert_code = "";
                String alert_title = "";
                String alert_body = "";
                String alert_btn_title = "";
                String alert_btn_code = "";

                // All keys are read in one try block, so the first missing key or bad number skips
                // everything after it. Because the preference writes come last, a failed parse
                // writes none of them and the stored flags keep their previous values.
                try{
                    JSONObject jsonObject = new JSONObject(jsonString);

                    appV = Integer.valueOf(jsonObject.getString("appV"));

                    initV = Integer.valueOf(jsonObject.getString("initV"));

                    msg = jsonObject.getString("msg");

                    alert_view = jsonObject.getString("alert_view");
                    alert_code = jsonObject.getString("alert_code");
                    alert_title = jsonObject.getString("alert_title");
                    alert_body = jsonObject.getString("alert_body");
                    alert_btn_title = jsonObject.getString("alert_btn_title");
                    alert_btn_code = jsonObject.getString("alert_btn_code");
                    SHOW_AD_TIMER_COUNT = Integer.valueOf(jsonObject.getString("SHOW_AD_TIMER_COUNT"));
                    SHOW_AD_TIMER_COUNT = 1 * 60 * 1000;
                    isTest = jsonObject.getBoolean("isTest");
                    isLoadingAd = jsonObject.getBoolean("isLoadingAd");

                    boolean isBannerAd = jsonObject.getBoolean("isBannerAd");
                    boolean isInterAd = jsonObject.getBoolean("isInterAd");
                    boolean isOpenAd = jsonObject.getBoolean("isOpenAd");
                    boolean isRewardAd = jsonObject.getBoolean("isRewardAd");
                    boolean isProWebView = jsonObject.getBoolean("isProWebView");
                    boolean isWebview_exp = jsonObject.getBoolean("isWebview_exp");
                    // Bounds in seconds for the random delay of the intro interstitial, used by
                    // the StartIntroActivity callback.
                    int min_s = Integer.valueOf(jsonObject.getString("min_s"));
                    int max_s = Integer.valueOf(jsonObject.getString("max_s"));

                    boolean review = jsonObject.getBoolean("review");

                    PreferenceManager.setBoolean(mContext, "isTest", isTest);
                    PreferenceManager.setBoolean(mContext, "isLoadingAd", isLoadingAd);
                    PreferenceManager.setBoolean(mContext, "isBannerAd", isBannerAd);
                    PreferenceManager.setBoolean(mContext, "isInterAd", isInterAd);
                    PreferenceManager.setBoolean(mContext, "isOpenAd", isOpenAd);
                    PreferenceManager.setBoolean(mContext, "isRewardAd", isRewardAd);
                    PreferenceManager.setBoolean(mContext, "isProWebView", isProWebView);
                    PreferenceManager.setBoolean(mContext, "isWebview_exp", isWebview_exp);
                    PreferenceManager.setInt(mContext, "min_s", min_s);
                    PreferenceManager.setInt(mContext, "max_s", max_s);
                    PreferenceManager.setBoolean(mContext, "review", review);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // A stored 0 counts as no previous value, so the cache is not cleared on first
                // run. Example: stored 3 and server 4 clears the cache and stores 4. If parsing
                // failed, initV is still -1 and -1 is stored; a later valid value above -1 then
                // clears the cache.
                int oldInitV = PreferenceManager.getInt(mContext, "initV");
                if(oldInitV != 0){
                    if(initV > oldInitV){
                        MyPhoneData.clearApplicationCache(mContext, null);
                    }
                }
                PreferenceManager.setInt(mContext, "initV", initV);

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // A newer server version shows a non-cancelable dialog whose only button opens
                    // the store page and finishes the activity. The return skips the server alert,
                    // setAdmob and the toast.
                    if (appV >  pInfo.versionCode) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(getString(R.string.notice));
                        builder.setMessage(getString(R.string.new_update));
                        builder.setPositiveButton(
                                getString(R.string.go_update),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                                        marketLaunch.setData(Uri.parse("market://details?id=" + getPackageName()));
                                        startActivity(marketLaunch);
                                        finish();
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                } catch (Exception e) {
                }

                try{
                    // The server alert appears only when alert_view is "t", isLoadingAd is true,
                    // and alert_code differs from the code the user last dismissed with the "don't
                    // show" button.
                    if(alert_view.equals("t")) {
                        if (isLoadingAd) {
                            String alert_code_old = PreferenceManager.getString(mContext, "alert_code");
                            if(!alert_code_old.equals(alert_code)){
                                final String final_alert_code = alert_code;
                                final String final_btn_code = alert_btn_code;
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(alert_title);
                                builder.setMessage(alert_body);
                                builder.setNeutralButton(getString(R.string.dont_see),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Storing the code hides this alert until the server
                                                // sends a different alert_code.
                                                PreferenceManager.setString(mContext, "alert_code", final_alert_code);
                                            }
                                        });

                                builder.setNegativeButton(getString(R.string.close), null);
                                builder.setPositiveButton(alert_btn_title, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The button code picks the action. A "webview:" prefix
                                        // runs the rest as page JavaScript, so "webview:foo()"
                                        // becomes loadUrl("javascript:foo()"). An "etc:" prefix
                                        // shares the rest as plain text through a chooser.
                                        // Anything else is loaded as a URL. replace removes every
                                        // occurrence of the prefix, not only the leading one.
                                        if(final_btn_code.startsWith("webview:")){
                                            String url = final_btn_code.replace("webview:","");
                                            mWebView.loadUrl("javascript:"+url);
                                        }else if(final_btn_code.startsWith("etc:")){
                                            String link = final_btn_code.replace("etc:","");
                                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                                            sendIntent.setType("text/plain");
                                            startActivity(Intent.createChooser(sendIntent, ""));
                                        }else{
                                            mWebView.loadUrl(final_btn_code);
                                        }
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            }
                        }
                    }
                }catch(Exception e){
                }

                try{
                    // Called after the flags are written, because setAdmob reads them from
                    // preferences rather than from the response.
                    setAdmob();
                } catch (Exception e){}

                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onFinish() {}
        });

        // The client is built here, before the history queries, and support() uses the same
        // instance. JavaScript purchase requests therefore depend on initApp having run.
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build();
        // There is no reconnect when the service disconnects; later billing calls go to the same
        // client.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The INAPP and SUBS queries both append to the shared purchaseList, and each
                    // posts INAPP_PRO when it completes. The first upload holds one type's records
                    // and the second holds both, in whichever order the responses arrive.
                    billingClient.queryPurchaseHistoryAsync(
                            BillingClient.SkuType.INAPP,
                            new PurchaseHistoryResponseListener() {
                                @Override
                                public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                                      List<PurchaseHistoryRecord> historyRecords) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && historyRecords != null) {
                                        for(int index = 0; index < historyRecords.size(); index++){
                                            String s = historyRecords.get(index).getOriginalJson();
                                            purchaseList.add(s);
                                        }
                                        // Posting to mHandler runs upDatePurchase on the
                                        // main-thread handler rather than inside the billing
                                        // callback.
                                        mHandler.sendEmptyMessage(INAPP_PRO);
                                    }
                                }
                            }
                    );

                    billingClient.queryPurchaseHistoryAsync(
                            BillingClient.SkuType.SUBS,
                            new PurchaseHistoryResponseListener() {
                                @Override
                                public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                                      List<PurchaseHistoryRecord> historyRecords) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && historyRecords != null) {
                                        for(int index = 0; index < historyRecords.size(); index++){
                                            String s = historyRecords.get(index).getOriginalJson();
                                            purchaseList.add(s);
                                        }
                                        mHandler.sendEmptyMessage(INAPP_PRO);
                                    }
                                }
                            }
                    );
                }
            }
        });

        // The token is uploaded only when mb_id is non-empty, so no token is sent in a run where
        // the id lookup failed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("PPAP", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        String mb_id = PreferenceManager.getString(mContext, "mb_id");

                        if (mb_id != null && !mb_id.equals("")) {
                            RequestParams params = new RequestParams();
                            params.put("RegID", token);
                            params.put("DeviceID", mb_id);
                            params.put("mb_id", mb_id);
                            params.put("type", "0");
                            params.put("bundle", getPackageName());

                            final String final_url = SERVER_URL+"/plugin/gcm/insert.php";

                            AsyncHttpClient client = new AsyncHttpClient();
                            client.post(final_url, params, new AsyncHttpResponseHandler() {
                                @Override

                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                }
                            });
                        }
                    }
                });

        // Channel ids are the package name followed by "1" through "7"; notifications posted
        // elsewhere must use the same ids. Channels exist only on API 26 and up. Creating an
        // existing id again keeps the channel and only refreshes its name.
        final String NOTIFICATION_CHANNEL_ID = getPackageName();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + "1", "공지사항", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + "2", "업데이트안내", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + "3", "코인가격알림", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + "4", "채팅알림", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + "5", "게시판알림", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + "6", "운영알림", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + "7", "급상승코인알림", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }

    }

    /**
     * The stored mb_id is appended as-is to the query string of the login-check page, which
     * becomes indexUrl.
     */
    private void initWebview(){
        String params = "/bbs/register_login_chk.php?mb_id=";

        params += PreferenceManager.getString(mContext, "mb_id");
        mWebView = findViewById(R.id.webview);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        // Page JavaScript calls the @JavascriptInterface methods of mWebChromeClient as "vnamu".
        // The same object also handles the page's alert and confirm dialogs.
        mWebView.addJavascriptInterface(mWebChromeClient, "vnamu");
        indexUrl = SERVER_URL+params;

        // A pending intentUrl prefixed "webview:" still loads the index page and keeps intentUrl
        // unchanged; any other pending URL is loaded once and cleared.
        if(intentUrl.equals("")) {
            mWebView.loadUrl(indexUrl);
        }else{
            if(intentUrl.startsWith("webview:")){
                mWebView.loadUrl(indexUrl);
            }else{
                mWebView.loadUrl(intentUrl);
                intentUrl = "";
            }
        }
    }

    /**
     * Only the banner is set up here; interstitials load in LoadInitAd and rewarded ads in
     * support(). MobileAds.initialize runs on every call.
     */
    private void setAdmob(){
        boolean isBannerAd = PreferenceManager.getBoolean(mContext, "isBannerAd");
        boolean isInterAd = PreferenceManager.getBoolean(mContext, "isInterAd");
        boolean isRewardAd = PreferenceManager.getBoolean(mContext, "isRewardAd");

        MobileAds.initialize(mContext);

        if(isBannerAd){
            LinearLayout layoutAdView = findViewById(R.id.layoutAdView);
            AdView adView = new AdView(mContext);
            adView.setAdSize(AdSize.BANNER);


            if(isTest){
                adView.setAdUnitId(getString(R.string.test_admob_banner_id));
            }else{
                adView.setAdUnitId(getString(R.string.admob_banner_id));
            }

            // The view is added to the layout before loading so the banner appears in place once
            // it arrives.
            layoutAdView.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }
            });
        }
    }

    /**
     * Sends two launcher badge-reset broadcasts with count 0, the second with a vendor-prefixed
     * action and only on API 24 and up. It then resets the stored badgeCount to match.
     */
    private void reSetBadge(){
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count",0);
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", getPackageName());
        sendBroadcast(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent("com.sec.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", 0);
            intent.putExtra("badge_count_package_name", getPackageName());
            intent.putExtra("badge_count_class_name", getPackageName());
            sendBroadcast(intent);
        }
        PreferenceManager.setInt(mContext, "badgeCount", 0);
    }

    @Override
    public void onBackPressed() {
        // With no history, or on the site root with or without a trailing slash, Back asks to exit
        // instead of navigating.
        if(mWebView.canGoBack()) {
            String currentUrl = mWebView.getUrl();
            if (!(currentUrl.equals(SERVER_URL) ||
                    currentUrl.equals(SERVER_URL + "/"))) {

                // These top-level pages also treat Back as exit, even when they have history; any
                // other page goes back one step.
                if (currentUrl.equals(SERVER_URL + "/bbs/my_coin.php")) {
                    finishApp();
                }else if (currentUrl.equals(SERVER_URL + "/bbs/my_alarm.php")) {
                    finishApp();
                } else if (currentUrl.equals(SERVER_URL + "/bbs/board.php?bo_table=coin")) {
                    finishApp();
                } else if (currentUrl.equals(SERVER_URL + "/bbs/my_option.php")) {
                    finishApp();
                } else if (currentUrl.equals(SERVER_URL + "/board.php?bo_table=qna")) {
                    finishApp();
                } else {
                    mWebView.goBack();
                }
            } else {
                finishApp();
            }
        }else{
            finishApp();
        }
    }

    /**
     * Exit needs two Back presses within 1.5 s. Example: a press at t=0 sets wantEnd and shows the
     * toast. A press at t=1 s finishes the activity. If the second press comes at t=2 s,
     * APP_FINISH_HANDLER_WHAT has already cleared the flag, so it only starts the cycle again.
     */
    private void finishApp(){
        if(wantEnd){
            wantEnd = false;
            finish();
        }else {
            wantEnd = true;
            Toast.makeText(this, getString(R.string.finish), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(APP_FINISH_HANDLER_WHAT, 1500);
        }
    }

    WebViewClient mWebViewClient = new WebViewClient(){
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // A URL without a host, such as a tel: link, yields null here and is treated as
            // external.
            if(!HOST_URL.equals(Uri.parse(url).getHost())){
                // URLs containing this payment QR host always open in a custom tab, skipping the
                // ad flag and the trial counters.
                if(url.indexOf("qr.kakaopay.com") >= 0){
                    proWebview(url, false);
                }else {
                    // The flag stops interstitials while the user is away. onPause then schedules
                    // PAUSE30 for 60 s, and REMOVE_PAUSE30 cancels it after 10 s, so leaving for
                    // an external page does not finish the activity. The flag stays set until a
                    // CLOSE_INTER_AD message clears it.
                    PreferenceManager.setBoolean(mContext, "isInterstitialAdShow", true);
                    mHandler.sendEmptyMessageDelayed(REMOVE_PAUSE30, 1000*10);

                    boolean isProWebView = PreferenceManager.getBoolean(mContext, "isProWebView");
                    boolean isWebview_exp = PreferenceManager.getBoolean(mContext, "isWebview_exp");
                    boolean webview_exp = PreferenceManager.getBoolean(mContext, "webview_exp");
                    int iWebviewCount = PreferenceManager.getInt(mContext, "webviewCount");

                    // Subscribers with isProWebView open links in a custom tab. With trial mode
                    // on, either locally (webview_exp) or from the server (isWebview_exp), the
                    // webviewCount branch decides. Otherwise the user is offered the trial.
                    if (isProWebView) {
                        proWebview(url, false);
                        return true;
                    }
                    else if (webview_exp || isWebview_exp){
                       // 9999 marks the trial as over and always opens WebviewActivity. Counts 1
                       // to 14 are incremented and open a custom tab with the trial toast. 0 and
                       // 15 to 9998 store 9999 and show the end dialog. Example: count 14 becomes
                       // 15 and opens a tab; the next link sees 15, stores 9999 and shows the
                       // dialog.
                       if(iWebviewCount >= 9999){
                            Intent i = new Intent(mContext, WebviewActivity.class);
                            i.putExtra("url", url);

                            startActivityForResult(i, MULTI_WEBVIEW);
                        }else if(iWebviewCount < 15 && iWebviewCount != 0){
                            PreferenceManager.setInt(mContext, "webviewCount", (iWebviewCount + 1));
                            proWebview(url, true);
                        }else{
                            PreferenceManager.setInt(mContext, "webviewCount", 9999);

                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(getString(R.string.notice));
                            builder.setMessage(getString(R.string.endExp));
                            builder.setNegativeButton(getString(R.string.sub),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Hands the subscribe choice to the page's setProWebView
                                        // function.
                                        mWebView.loadUrl("javascript:setProWebView()");
                                    }
                                });
                            builder.setPositiveButton(getString(R.string.next),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(mContext, WebviewActivity.class);
                                        i.putExtra("url", url);

                                        startActivityForResult(i, MULTI_WEBVIEW);
                                    }
                                });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    }else if(!isWebview_exp){
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(getString(R.string.notice));
                        builder.setMessage(getString(R.string.promodeMsg));
                        builder.setNegativeButton(getString(R.string.experience),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        int iWebviewCount = PreferenceManager.getInt(mContext, "webviewCount");
                                        PreferenceManager.setInt(mContext, "webviewCount", iWebviewCount + 1);
                                        PreferenceManager.setBoolean(mContext, "webview_exp", true);

                                        proWebview(url, true);
                                    }
                                });
                        builder.setPositiveButton(getString(R.string.next),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(mContext, WebviewActivity.class);
                                        i.putExtra("url", url);

                                        startActivityForResult(i, MULTI_WEBVIEW);
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();
                    }
                    // Returning true stops the main WebView from loading the external URL itself.
                    return true;
                }
            }else{
                // Same-host links are loaded explicitly into this WebView and consumed.
                mWebView.loadUrl(url);
                return true;
            }
            return true;
        }
    };

    WebChromeClient mWebChromeClient = new WebChromeClient() {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void support(final String type, final String id){
            javascriptHandler.post(new Runnable(){
                public void run(){
                    if(type == null || type.length() == 0) return;
                    PreferenceManager.setBoolean(mContext, "isInterstitialAdShow", true);
                    mHandler.removeMessages(CLOSE_INTER_AD);

                    if(type.equals("s")){
                        List<String> skus = new ArrayList<>();
                        skus.add(id);

                        SkuDetailsParams.Builder pBuilder = SkuDetailsParams.newBuilder();
                        pBuilder.setSkusList(skus).setType(BillingClient.SkuType.SUBS);
                        // Set before the flow starts so handlePurchase knows whether to
                        // acknowledge or consume the result.
                        PRODUCT_TYPE = "SUBS";

                        billingClient.querySkuDetailsAsync(
                                pBuilder.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        // No product details on a billing error or an unknown id
                                        if (skuDetailsList == null || skuDetailsList.isEmpty()) return;

                                        // Process the result
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();

                                        // The outcome, including a user cancel, arrives in
                                        // purchaseUpdateListener.
                                        billingClient.launchBillingFlow(MainActivity.this, flowParams);

                                    }
                                }
                        );
                    }else if(type.equals("p")){
                        List<String> skus = new ArrayList<>();
                        skus.add(id);

                        SkuDetailsParams.Builder pBuilder = SkuDetailsParams.newBuilder();

                        pBuilder.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
                        // Products of this type are consumed by handlePurchase rather than
                        // acknowledged.
                        PRODUCT_TYPE = "INAPP";

                        billingClient.querySkuDetailsAsync(
                                pBuilder.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        // No product details on a billing error or an unknown id
                                        if (skuDetailsList == null || skuDetailsList.isEmpty()) return;

                                        // Process the result
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();

                                        billingClient.launchBillingFlow(MainActivity.this, flowParams);
                                    }
                                }
                        );

                    }else if(type.equals("v")){

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(getString(R.string.wait));
                        builder.setCancelable(false); // 알림창이 띄워지있는 동안 배경 클릭 막기
                        // The non-cancelable wait dialog is dismissed on load failure, on show, on
                        // show failure, on dismissal and on reward.
                        AlertDialog alert = builder.show();

                        AdRequest adRequest = new AdRequest.Builder().build();
                        String adUnitId = getString(R.string.admob_reward_id);

                        if(isTest){
                            adUnitId =getString(R.string.test_admob_reward_id);
                        }

                        RewardedAd.load(mContext, adUnitId, adRequest,
                                new RewardedAdLoadCallback() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        mRewardedAd = null;

                                        if (alert != null){
                                            alert.dismiss();
                                        }
                                    }
                                    @Override
                                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                        mRewardedAd = rewardedAd;

                                        if (mRewardedAd != null) {
                                            // The callback is attached before show() so the show
                                            // and dismiss events reach it.
                                            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                                @Override
                                                public void onAdShowedFullScreenContent() {
                                                    // Called when ad is shown.
                                                    if (alert != null){
                                                        alert.dismiss();
                                                    }

                                                    PreferenceManager.setBoolean(mContext, "isInterstitialAdShow", true);
                                                    mHandler.removeMessages(CLOSE_INTER_AD);
                                                }
                                                @Override
                                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                    // Called when ad fails to show.
                                                    if (alert != null){
                                                        alert.dismiss();
                                                    }

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                    builder.setTitle(getString(R.string.notice));
                                                    builder.setMessage(getString(R.string.noAd));
                                                    builder.setNegativeButton("확인", null);
                                                    builder.show();

                                                }

                                                @Override
                                                public void onAdDismissedFullScreenContent() {
                                                    // Called when ad is dismissed.
                                                    mRewardedAd = null;
                                                    if (alert != null){
                                                        alert.dismiss();
                                                    }

                                                    mHandler.removeMessages(CLOSE_INTER_AD);
                                                    // Fifteen seconds after the rewarded ad closes,
                                                    // CLOSE_INTER_AD clears the flag and starts the 60 s
                                                    // timer. The next interstitial therefore comes no
                                                    // sooner than about 15000 + 60000 = 75000 ms later.
                                                    mHandler.sendEmptyMessageDelayed(CLOSE_INTER_AD, 1000 * 15);
                                                }
                                            });
                                        }

                                        if (mRewardedAd != null) {
                                            mRewardedAd.show(MainActivity.this, new OnUserEarnedRewardListener() {
                                                @Override
                                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                                    if (alert != null){
                                                        alert.dismiss();
                                                    }
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                    builder.setTitle(getString(R.string.notice));
                                                    builder.setMessage(getString(R.string.earned));
                                                    builder.setNegativeButton("확인", null);
                                                    builder.show();
                                                    // The stored point count rises by one per reward and
                                                    // the new value is pushed to the page. Example:
                                                    // stored 4 becomes 5 and the page receives
                                                    // setPoint(5).
                                                    int point = PreferenceManager.getInt(mContext, "point");
                                                    PreferenceManager.setInt(mContext, "point", (point + 1));
                                                    mWebView.loadUrl( "javascript:setPoint("+ (point + 1) +")" );
                                                }
                                            });
                                        }
                                    }
                                }
                        );
                    }
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setLoginInfo(final String mb_id){
            javascriptHandler.post(new Runnable(){
                public void run(){
                    PreferenceManager.setString(mContext, "mb_id", mb_id);
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void mmPoint(final int Point){
            javascriptHandler.post(new Runnable(){
                public void run(){
                    PreferenceManager.setInt(mContext, "point", Point);
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setRewarded(){
            javascriptHandler.post(new Runnable(){
                public void run(){
                    int point = PreferenceManager.getInt(mContext, "point");
                    mWebView.loadUrl("javascript:setPoint("+ point +")");
                }
            });
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (!isFinishing()) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("\n" + message + "\n")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .create()
                        .show();
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (!isFinishing()) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("\n" + message + "\n")
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
            }
            return true;
        }
    };

    /**
     * Opens the URL in a custom tab restricted to the Chrome package, in the app's colours. isExp
     * adds the trial-mode toast.
     */
    private void proWebview(String url, boolean isExp){
        if(isExp){
            Toast.makeText(mContext, getString(R.string.expPromode), Toast.LENGTH_LONG).show();
        }

        Uri webpage = Uri.parse(url);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.launchUrl(mContext, webpage);
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> StartIntroActivity = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only an OK result starts the timers. CLOSE_INTER_AD fires at 500 ms and
                    // removes any SHOW_INTRO_AD, so the intro ad is posted afterwards, at 600 ms.
                    // nextInt needs max_s >= min_s, since a non-positive bound throws. Example:
                    // min 5 and max 10 give nextInt(6) + 5, a delay of 5 to 10 s.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        mHandler.removeMessages(CLOSE_INTER_AD);
                        mHandler.sendEmptyMessageDelayed(CLOSE_INTER_AD, 500);

                        int max = PreferenceManager.getInt(mContext, "max_s");
                        int min = PreferenceManager.getInt(mContext, "min_s");

                        Random rand = new Random();
                        int randomValue = rand.nextInt(max - min + 1) + min;

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessageDelayed(SHOW_INTRO_AD, randomValue * 1000);
                            }
                        }, 600);
                    }
                }
            });

    /**
     * Called by onResume and by the SHOW_AD, SHOW_60S_AD and SHOW_INTRO_AD messages. It does
     * nothing unless the server enabled interstitials and no ad or external flow has set
     * isInterstitialAdShow. A loaded ad is shown at once.
     */
    private void LoadInitAd(){
        boolean isInterAd = PreferenceManager.getBoolean(mContext, "isInterAd");
        if(!isInterAd) return;

        boolean isInterstitialAdShow = PreferenceManager.getBoolean(mContext, "isInterstitialAdShow");
        if(isInterstitialAdShow) return;

        AdRequest adRequest = new AdRequest.Builder().build();
        String adUnitId = "";
        if(isTest){
            adUnitId =getString(R.string.test_admob_inter_id);
        }else{
            adUnitId = getString(R.string.admob_inter_id);
        }

        InterstitialAd.load(this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;

                        // The callback is attached before show() so the show and dismiss events
                        // reach it.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                PreferenceManager.setBoolean(mContext, "isInterstitialAdShow", true);
                                mHandler.removeMessages(CLOSE_INTER_AD);
                                // After dismissal, CLOSE_INTER_AD arrives 15 s later, clears the
                                // flag and schedules the next SHOW_60S_AD a further 60 s on.
                                mHandler.sendEmptyMessageDelayed(CLOSE_INTER_AD, 1000 *15);
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                // The flag is set when the ad appears because the full-screen ad
                                // pauses this activity. When the user returns, onResume calls
                                // LoadInitAd, which then returns instead of loading a second ad.
                                PreferenceManager.setBoolean(mContext, "isInterstitialAdShow", true);
                                mHandler.removeMessages(CLOSE_INTER_AD);
                            }
                        });

                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(MainActivity.this);
                        }
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // There is no retry; the next attempt comes from the next resume or timer
                        // message.
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Holds the original JSON of every history record from both billing queries; entries are only
     * ever appended.
     */
    ArrayList<String> purchaseList = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that runs field initialisation,
     * the main thread, so every case can touch UI.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case APP_FINISH_HANDLER_WHAT: {
                    wantEnd = false;
                }
                break;
                // The reset point for ad timing: it clears the block flag, cancels any pending ad
                // triggers and starts a fresh SHOW_AD_TIMER_COUNT delay. Each new CLOSE_INTER_AD
                // therefore restarts the one-minute countdown.
                case CLOSE_INTER_AD: {
                    PreferenceManager.setBoolean(mContext, "isInterstitialAdShow", false);
                    mHandler.removeMessages(CLOSE_INTER_AD);
                    mHandler.removeMessages(SHOW_60S_AD);
                    mHandler.removeMessages(SHOW_INTRO_AD);
                    mHandler.sendEmptyMessageDelayed(SHOW_60S_AD, SHOW_AD_TIMER_COUNT);
                }
                break;
                case PAUSE30: {
                    // Scheduled by onPause for 60 s in the background, unless onResume or
                    // REMOVE_PAUSE30 removes it first.
                    finish();
                }
                break;
                case SHOW_AD: {
                    LoadInitAd();
                }
                break;
                case REMOVE_PAUSE30: {
                    mHandler.removeMessages(PAUSE30);
                }
                break;
                case SHOW_60S_AD: {
                    LoadInitAd();
                }
                break;
                case SHOW_INTRO_AD: {
                    LoadInitAd();
                }
                break;
                case INAPP_PRO: {
                    // Uploads the whole accumulated list, including records already sent by an
                    // earlier INAPP_PRO.
                    upDatePurchase(purchaseList);
                }
                default:
                    break;
            }
        }
    };

    /**
     * Any billing result, including a cancel or an error, reschedules CLOSE_INTER_AD for 1.5 s to
     * resume the ad timer that support() paused. Only an OK result with purchases shows the thanks
     * toast, then finalises and uploads each purchase.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            mHandler.removeMessages(CLOSE_INTER_AD);
            mHandler.sendEmptyMessageDelayed(CLOSE_INTER_AD, 1500);

            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                Toast.makeText(mContext, getString(R.string.thk), Toast.LENGTH_LONG).show();

                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                    upDatePurchase(purchase);
                }

            }
        }
    };

    /**
     * The branch comes from PRODUCT_TYPE. INAPP purchases are consumed by token. SUBS purchases
     * are acknowledged only when PURCHASED and not yet acknowledged. Both calls are asynchronous
     * and their results are not acted on.
     */
    void handlePurchase(Purchase purchase) {
        if(PRODUCT_TYPE.equals("INAPP")){
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }else if(PRODUCT_TYPE.equals("SUBS")){
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
                    };

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            acknowledgePurchaseResponseListener);
                }
            }
        }
    }

    /**
     * Posts the stored mb_id, the package name and the list of purchase-history JSON strings to
     * the purchase endpoint; the response is ignored.
     */
    private void upDatePurchase(List<String> purchase){
        AsyncHttpClient client = new AsyncHttpClient();
        final String final_url = SERVER_URL+"/api/purchase.php";
        RequestParams params = new RequestParams("mb_id", PreferenceManager.getString(mContext, "mb_id"));
        params.put("purchaseList", purchase);
        params.put("packageName", getPackageName());

        client.post(final_url, params, new AsyncHttpResponseHandler() {
            @Override

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onStart() {}

            @Override
            public void onRetry(int retryNo) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}

            @Override
            public void onFinish() {}
        });
    }

    /**
     * Posts a single new purchase's original JSON to the same endpoint as the list overload, again
     * ignoring the response.
     */
    private void upDatePurchase(Purchase purchase){
        AsyncHttpClient client = new AsyncHttpClient();
        final String final_url = SERVER_URL+"/api/purchase.php";
        RequestParams params = new RequestParams("mb_id", PreferenceManager.getString(mContext, "mb_id"));
        params.put("purchase", purchase.getOriginalJson());
        params.put("packageName", getPackageName());


        client.post(final_url, params, new AsyncHttpResponseHandler() {
            @Override

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onStart() {}

            @Override
            public void onRetry(int retryNo) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}

            @Override
            public void onFinish() {}
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Coming back cancels the pending background exit and the one-minute timer, then tries an
        // interstitial at once; LoadInitAd's flag check stops it while an ad or external flow is
        // active.
        mHandler.removeMessages(PAUSE30);
        mHandler.removeMessages(SHOW_60S_AD);
        LoadInitAd();
    }

    @Override
    protected void onDestroy() {
        // Removes pending delayed messages so none of them runs against the destroyed activity.
        super.onDestroy();
        mHandler.removeMessages(APP_FINISH_HANDLER_WHAT);
        mHandler.removeMessages(MULTI_WEBVIEW);
        mHandler.removeMessages(CLOSE_INTER_AD);
        mHandler.removeMessages(PAUSE30);
        mHandler.removeMessages(SHOW_AD);
        mHandler.removeMessages(INTRO_END);
        mHandler.removeMessages(REMOVE_PAUSE30);

        mHandler.removeMessages(SHOW_60S_AD);
        mHandler.removeMessages(SHOW_INTRO_AD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels the ad timer and arms PAUSE30, which finishes the activity
        // after 60000 ms in the background. The old PAUSE30 is removed first so only one is
        // pending.
        mHandler.removeMessages(PAUSE30);
        mHandler.removeMessages(SHOW_60S_AD);
        mHandler.sendEmptyMessageDelayed(PAUSE30, 1000 * 60);
    }
}
