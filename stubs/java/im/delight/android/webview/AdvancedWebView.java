// Stand-in for the AdvancedWebView library, which no registry here serves (see README):
// a WebView with JavaScript on, as the page's calls to the app need.
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
