/*
 * Shows a web page inside a tab through a WebView, for the signed-in account. loadPage encrypts
 * the account's login token and user hash with SecureDataCommunication and puts the result into
 * the URL's token parameter. The safe-area layout gets padding from a window-insets listener, and
 * again in onStart from insets cached on MainActivity. The back action moves through the WebView's
 * history first and hands off to MainActivity once there is nothing left to go back to.
 */
package com.taltevel.chatflix.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.taltevel.chatflix.MainActivity;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;
import com.taltevel.chatflix.managers.AccountManager;

import java.util.HashMap;
import java.util.Map;

public class MySpaceFragment extends Fragment {


  private View rootView;
  private WebView webView;


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // onCreateView makes and loads a new one.
    webView.destroy();
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStart comes after onCreateView, so rootView is already set when updateInsets looks up the
    // safe area.
    updateInsets();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    Log.e("WEBVIEW", "1");
    rootView = inflater.inflate(R.layout.activity_custom_browser, container, false);
    webView = rootView.findViewById(R.id.webView);
    // Resize mode shrinks the window when the keyboard opens, so the keyboard does not cover
    // fields on the page.
    requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    webView.getSettings().setJavaScriptEnabled(true);
    // With a WebViewClient set, links open inside this WebView instead of in an external browser.
    webView.setWebViewClient(new WebViewClient());
    webView.setWebChromeClient(new WebChromeClient());
    loadPage();
    Log.e("WEBVIEW", "2");
    return rootView;
  }


  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.safeArea), (v, insets) -> {
      Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
      // Padding is applied only when the top inset is positive. The insets are consumed either
      // way, so child views never receive them.
      if (systemInsets.top > 0) {
        v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
      }
      return WindowInsetsCompat.CONSUMED;
    });
  }

  private void updateInsets() {
    ConstraintLayout safeArea = rootView.findViewById(R.id.safeArea);
    // The host must be MainActivity; if it has no cached insets yet, the padding stays unchanged.
    Insets insets = ((MainActivity) requireActivity()).insets;
    if (insets != null) {
      safeArea.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }
  }

  public void onBackPressed() {
    // Web history is used up first; only after that does the back action go to MainActivity.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      ((MainActivity) requireActivity()).handleBackPress();
    }
  }

  public void loadPage() {
    Log.e("WEBVIEW", "loadPage");
    Map params = new HashMap<>();
    // Both values are read from AccountManager with the current context and then encrypted
    // together into one token.
    params.put("login_token", AccountManager.loginToken(getContext()));
    params.put("hash_user_id", AccountManager.hashUserId(getContext()));
    String url = "https://dev.learning-portal.example/learning/m/myspace/activity/RUJZ96uwzj7R-XXq1iu67g/?token=";
    // Only the "token" entry of the encrypted map is appended, and it is expected to be a String.
    url += (String) SecureDataCommunication.genEncParamsWithToken(params).get("token");
    webView.loadUrl(url);
  }


}
