package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;

/**
 * Contact: opens the admin site's contact page in the app's web view, as ConfigActivity does for
 * its pages.
 */
public class FaleConoscoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.openWebView(this, AppUtil.urlAdmin(this, R.string.url_fale_conosco));
        finish();
    }
}
