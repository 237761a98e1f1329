package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;

/**
 * The app's home.
 */
public class NavigationActivity extends BaseActivity {
    public static final String TAG = NavigationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
    }
}
