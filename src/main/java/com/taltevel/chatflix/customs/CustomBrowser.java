/*
 * Shows one web page in an embedded WebView with back, forward, close, share and open-externally
 * controls. The starting address comes from the intent extra "url". The back and forward buttons
 * start disabled and are re-enabled from the WebView history each time a page finishes loading,
 * and the system back key also walks that history before leaving. Links with scheme chatflix and
 * host series are not loaded. Their last path segment is used as a show id, the show is fetched
 * through ShowsManager behind a loading indicator, and the result opens ShowVC. Page errors and
 * console messages are only logged.
 */
package com.taltevel.chatflix.customs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.ShowVC;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.managers.ShowsManager;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.json.JSONObject;

public class CustomBrowser extends AppCompatActivity {

    /**
     * Shared by the button listeners, the WebViewClient and onBackPressed. It is assigned in
     * onCreate before any of them is registered.
     */
    private WebView webView;
    private Button leftButton;
    private Button rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_browser);

        webView = findViewById(R.id.webView);
        ConstraintLayout safeAreaLayout = findViewById(R.id.safeArea);

        // Pads the safe-area layout by the combined system-bar and display-cutout insets, but only
        // when the top inset is positive. With a zero top inset the layout keeps its own padding.
        // Returning CONSUMED stops the insets from being passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(safeAreaLayout, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
            if (systemInsets.top > 0) {
                v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
            }
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests a fresh inset dispatch so the listener above runs even if the window has
        // already received its insets.
        ViewCompat.requestApplyInsets(safeAreaLayout.getRootView());

        leftButton = findViewById(R.id.leftButton);
        rightButton = findViewById(R.id.rightButton);
        ImageButton closeButton = findViewById(R.id.closeButton);
        ImageButton shareButton = findViewById(R.id.shareButton);
        ImageButton openInBrowserButton = findViewById(R.id.openInBrowserButton);

        // Both stay disabled until the first onPageFinished checks the history, so tapping them
        // before any page loads does nothing.
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCurrentPage();
            }
        });

        openInBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInExternalBrowser();
            }
        });

        // Resizes the window when the keyboard opens, so input fields in the page are not hidden
        // under it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        webView.getSettings().setJavaScriptEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (Objects.equals(url.getScheme(), "chatflix") && Objects.equals(url.getHost(), "series")) {
                    if (url.getLastPathSegment() != null) {
                        String showId = url.getLastPathSegment();
                        openShowWithID(showId);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every completed load, including back and forward moves, so the
                // buttons follow the current position in the history.
                leftButton.setEnabled(webView.canGoBack());
                rightButton.setEnabled(webView.canGoForward());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The error is written to the log and nothing else is done here; the buttons and
                // the page are left as they are.
                String errorDescription = error.getDescription().toString();
                Log.e("WebViewError", "Error Code: " + error.getErrorCode() + ", Description: " + errorDescription);
            }
        };
        webView.setWebViewClient(webViewClient);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = consoleMessage.message();
                int lineNumber = consoleMessage.lineNumber();
                Log.d("WebViewConsole", consoleMessage.sourceId() + ":" + lineNumber + " - " + message);
                return super.onConsoleMessage(consoleMessage);
            }
        };
        webView.setWebChromeClient(webChromeClient);

        Intent intent = getIntent();
        if (intent != null) {
            // Without a "url" extra nothing is loaded and the view stays blank.
            String urlToLoad = intent.getStringExtra("url");
            if (urlToLoad != null) {
                webView.loadUrl(urlToLoad);
            }
        }
    }

    private void openInExternalBrowser() {
        String currentUrl = webView.getUrl();
        // Started without a "url", the view is blank: there is nothing to open.
        if (currentUrl == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
        // A fixed browser package is tried first. If it is not installed, the
        // ActivityNotFoundException branch clears the package so the system picks any app that can
        // view the URL. The new-task flag starts it outside this activity's task.
        intent.setPackage("com.android.chrome");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            startActivity(intent);
        }
    }

    private void shareCurrentPage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Shares the URL currently shown, which can differ from the starting one after navigation.
        // The chooser title comes from the share_via string.
        intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }

    private void openShowWithID(String showID) {
        Log.i("openShowWithID", showID);

        // The loading indicator is shown before the request and dismissed in onDoneBefore. The
        // callback reaches it only through a WeakReference, so the pending request does not by
        // itself keep the indicator reachable.
        KProgressHUD hud = Helper.showLoading("", "", CustomBrowser.this);
        WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);
        ShowsManager.show(showID, this, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject data) {
                // The fetched show JSON is passed on unchanged. An error is only logged, so the
                // browser stays on its current page.
                openShowVCWithShowData(data);
            }

            @Override
            public void onError(String response) {
                Log.e("ERROR:openShowWithID", response);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                hudRef.get().dismiss();
            }
        });
    }

    private void openShowVCWithShowData(JSONObject showData) {
        Intent intent = new Intent(this, ShowVC.class);
        // Passed as a string because an Intent extra cannot carry a JSONObject directly.
        intent.putExtra("showData", showData.toString());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menuClose item. onOptionsItemSelected finishes the activity for that item and
        // returns false for any other item, so other handlers can still process it.
        getMenuInflater().inflate(R.menu.custom_browser_left_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menuClose) {
            finish();
            return true;
        }
        return false;
    }

}
