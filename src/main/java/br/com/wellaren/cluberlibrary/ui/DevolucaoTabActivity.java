/*
 * Hosts two return-related fragments behind a bottom navigation bar. Selecting a tab builds a new
 * fragment for it and replaces whatever is in the container. The first tab is shown only on a
 * fresh start.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.fragment.DevolucaoAcompanharFragment;
import br.com.wellaren.cluberlibrary.fragment.DevolucaoHistoricoFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class DevolucaoTabActivity extends BaseActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener {
    private BottomNavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devolucao_tab);
        setDisplayHomeAsUpEnabled(true, true);

        navigationView = findViewById(R.id.navigationView);
        navigationView.setOnNavigationItemSelectedListener(this);

        // After a recreation the fragment manager restores the previous fragment itself, so adding
        // one again here would replace it.
        if (savedInstanceState == null) {
            displaySelectedScreen(R.id.nav_devolucao_acompanhar);
        }

    }

    private void displaySelectedScreen(int itemId) {
        //creating fragment object
        Fragment fragment = null;

        //initializing the fragment object which is selected
        if (itemId == R.id.nav_devolucao_acompanhar) {
            fragment = new DevolucaoAcompanharFragment();
        } else if (itemId == R.id.nav_devolucao_historico) {
            fragment = new DevolucaoHistoricoFragment();
        }

        //replacing the fragment
        if (fragment != null) {
            openFragment(fragment);
        }
    }

    private void openFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        displaySelectedScreen(item.getItemId());
        // Returning true marks the tapped item as selected in the bar.
        return true;
    }
}
