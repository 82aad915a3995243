// Stand-in for the FinestWebView library, which no registry serves: opens a URL in
// FinestWebViewActivity with the chosen menu items.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FinestWebView {

    static final String EXTRA_URL = "url";
    static final String EXTRA_SHOW_URL = "showUrl";
    static final String EXTRA_MENU_REFRESH = "showMenuRefresh";
    static final String EXTRA_MENU_FIND = "showMenuFind";
    static final String EXTRA_MENU_SHARE_VIA = "showMenuShareVia";
    static final String EXTRA_MENU_COPY_LINK = "showMenuCopyLink";
    static final String EXTRA_MENU_OPEN_WITH = "showMenuOpenWith";

    public static class Builder {
        private final Context context;
        private final Intent intent;

        public Builder(Context context) {
            this.context = context;
            this.intent = new Intent(context, FinestWebViewActivity.class);
        }

        public Builder showUrl(boolean show) {
            intent.putExtra(EXTRA_SHOW_URL, show);
            return this;
        }

        public Builder showMenuRefresh(boolean show) {
            intent.putExtra(EXTRA_MENU_REFRESH, show);
            return this;
        }

        public Builder showMenuFind(boolean show) {
            intent.putExtra(EXTRA_MENU_FIND, show);
            return this;
        }

        public Builder showMenuShareVia(boolean show) {
            intent.putExtra(EXTRA_MENU_SHARE_VIA, show);
            return this;
        }

        public Builder showMenuCopyLink(boolean show) {
            intent.putExtra(EXTRA_MENU_COPY_LINK, show);
            return this;
        }

        public Builder showMenuOpenWith(boolean show) {
            intent.putExtra(EXTRA_MENU_OPEN_WITH, show);
            return this;
        }

        public void show(String url) {
            intent.putExtra(EXTRA_URL, url);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
