/*
 * Shows a page in a WebView, with an optional action button below it, and returns a string that
 * the page's JavaScript sends back. onCreate reads the intent extras. initViews may switch to the
 * Xiaomi permission action, which replaces the URL and shows a button that opens the settings
 * screen. initWebView registers the DevbaseApp bridge, enables JavaScript and loads the URL. It
 * adds Basic auth headers only when the webapi flag is set and the URL has the webservice server's
 * scheme, host and port. When the page calls DevbaseApp.callBack, the activity finishes with
 * RESULT_OK, carrying that string and the original EXTRA_OBJECT.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.XiaomiUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";

    /**
     * Result key for the string that the page passes to callBack.
     */
    public static final String EXTRA_KEY = "EXTRA_KEY_RESULT";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_WEBAPI = "EXTRA_WEBAPI";
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    /**
     * Read from the launching intent and put back into the result intent under the same key.
     */
    public static final String EXTRA_OBJECT = "EXTRA_OBJECT";

    /**
     * This is the only action value with special handling; the default 0, or any other value,
     * hides the button.
     */
    public static final int ACTION_XIAOMI_PERMISSION = 2;

    private Activity activity;
    private Serializable extra;
    private String url;
    private boolean webapi;
    private int action;

    private WebView webView;
    private ProgressBar progressBar;
    private ViewGroup viewButton;
    private Button button;

    private View.OnClickListener btnXiaomiPermissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            XiaomiUtil.openPermissionSettings(activity);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        activity = this;
        url = getIntent().getStringExtra(EXTRA_URL);
        webapi = getIntent().getBooleanExtra(EXTRA_WEBAPI, false);
        action = getIntent().getIntExtra(EXTRA_ACTION, 0);
        extra = getIntent().getSerializableExtra(EXTRA_OBJECT);

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        viewButton = (ViewGroup) findViewById(R.id.webview_view_btn);
        button = (Button) findViewById(R.id.webview_btn);

        initViews();
        initWebView();
    }

    private void initViews() {
        if (action == ACTION_XIAOMI_PERMISSION) {
            showActionView(R.string.webview_xiaomi_permission_btn, btnXiaomiPermissionClickListener);

            // Overrides any EXTRA_URL. It must run before initWebView, which loads url.
            url = AppUtil.urlAdmin(this, R.string.url_xiaomi_permission);
        }
        else {
            hideActionView();
        }
    }

    private void showActionView(@StringRes int resId, View.OnClickListener onClickListener) {
        viewButton.setVisibility(View.VISIBLE);
        button.setText(resId);
        button.setOnClickListener(onClickListener);
    }

    private void hideActionView() {
        viewButton.setVisibility(View.GONE);
        button.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and leaves the activity only when there is no history
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initWebView() {
        // Captura de eventos do objeto.
        JavascriptCallBackInterface javascriptCallBackInterface = new JavascriptCallBackInterface();
        // Pages reach this object as the global DevbaseApp, and only its @JavascriptInterface
        // methods are callable from JavaScript.
        webView.addJavascriptInterface(javascriptCallBackInterface, "DevbaseApp");

        // Configurações WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // Não é uma WEBAPI.
        if (!webapi || !isServerUrl(url))
            webView.loadUrl(url);

        // É uma WEBAPI.
        else {
            // Reached only when webapi is true and the URL points at the server. For example,
            // webapi=true with a URL on another host takes the plain load above, with no headers.
            Map<String, String> values = new HashMap<>();
            // username:password is Base64-encoded with NO_WRAP so the header value stays on a
            // single line.
            values.put("Authorization", "Basic " + Base64.encodeToString((AppConfig.Defaults.SERVER_USERNAME + ":" + AppConfig.Defaults.SERVER_PASSWORD).getBytes(), Base64.NO_WRAP));
            values.put("DevTheta", "true");

            webView.loadUrl(url, values);
        }
    }

    private static boolean isServerUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri server = Uri.parse(AppConfig.Defaults.getServerUrlWebservices());
        return target.getHost() != null
                && target.getHost().equalsIgnoreCase(server.getHost())
                && target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(server.getScheme())
                && target.getPort() == server.getPort();
    }

    /**
     * Returning false lets the WebView load every link itself; the override only logs the host and
     * path.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d(TAG, "Host: " + Uri.parse(url).getHost() + "\nPath: " + Uri.parse(url).getPath());

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil.w(TAG, "onReceivedError: " + description);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is shown below 100 and hidden at 100. For example, 40 makes it visible and
            // 100 hides it. INVISIBLE keeps its layout space, so the page does not shift.
            progressBar.setProgress(newProgress);

            if (newProgress < 100 && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);

            }
            else if (newProgress == 100) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    public class JavascriptCallBackInterface {
        @JavascriptInterface
        public void callBack(String result) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_KEY, result);
            // This is null when the launching intent supplied no EXTRA_OBJECT.
            intent.putExtra(EXTRA_OBJECT, extra);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
