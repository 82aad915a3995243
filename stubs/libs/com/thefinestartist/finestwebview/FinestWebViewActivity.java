// Stand-in for the FinestWebView library, which no registry serves: a WebView on the given URL under
// a toolbar with the title, optionally the URL, a close button and the chosen menu items.
package com.thefinestartist.finestwebview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class FinestWebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        boolean showUrl = options.getBooleanExtra(FinestWebView.EXTRA_SHOW_URL, true);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        toolbar.setNavigationOnClickListener(v -> finish());
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // No loading progress bar is shown here, whereas the library shows one by default.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (showUrl) toolbar.setSubtitle(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                toolbar.setTitle(title);
            }
        });

        Menu menu = toolbar.getMenu();
        // The menu titles are fixed Portuguese text here, whereas the library takes them from its
        // string resources.
        addItem(menu, FinestWebView.EXTRA_MENU_REFRESH, "Atualizar", () -> webView.reload());
        addItem(menu, FinestWebView.EXTRA_MENU_FIND, "Procurar na página", () -> webView.showFindDialog(null, true));
        addItem(menu, FinestWebView.EXTRA_MENU_SHARE_VIA, "Compartilhar", () -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, webView.getUrl()), null)));
        addItem(menu, FinestWebView.EXTRA_MENU_COPY_LINK, "Copiar link", () -> getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("URL", webView.getUrl())));
        addItem(menu, FinestWebView.EXTRA_MENU_OPEN_WITH, "Abrir com", () -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())), null)));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        String url = options.getStringExtra(FinestWebView.EXTRA_URL);
        toolbar.setTitle(showUrl ? url : "");
        webView.loadUrl(url);
    }

    private void addItem(Menu menu, String option, String title, Runnable action) {
        if (!getIntent().getBooleanExtra(option, true)) return;
        menu.add(title).setOnMenuItemClickListener(item -> {
            action.run();
            return true;
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
