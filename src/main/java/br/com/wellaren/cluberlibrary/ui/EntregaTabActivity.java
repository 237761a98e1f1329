/*
 * Hosts the three delivery tabs in one container and swaps them when an item on the bottom
 * navigation bar is selected. The first tab is placed only on a fresh start. Each selection builds
 * a new fragment and replaces the current one. The transaction is not added to the back stack, so
 * Back does not step through earlier tabs.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.fragment.EntregaAcompanharFragment;
import br.com.wellaren.cluberlibrary.fragment.EntregaHistoricoFragment;
import br.com.wellaren.cluberlibrary.fragment.EntregaInsFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Holds the three delivery tabs, new delivery, in progress and history, switched from the bottom
 * navigation bar.
 */
public class EntregaTabActivity extends BaseActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrega_tab);
        setDisplayHomeAsUpEnabled(true, true);

        BottomNavigationView navigationView = findViewById(R.id.navigationView);
        // The activity itself handles item selection, routing each one to displaySelectedScreen.
        navigationView.setOnNavigationItemSelectedListener(this);

        // After recreation the fragment manager restores the current tab.
        if (savedInstanceState == null) {
            displaySelectedScreen(R.id.nav_entrega_ins);
        }
    }

    private void displaySelectedScreen(int itemId) {
        // An id matching none of the three items leaves this null, and then the current fragment
        // stays as it is.
        Fragment fragment = null;

        if (itemId == R.id.nav_entrega_ins) {
            fragment = EntregaInsFragment.newInstance();
        } else if (itemId == R.id.nav_entrega_acompanhar) {
            fragment = new EntregaAcompanharFragment();
        } else if (itemId == R.id.nav_entrega_historico) {
            fragment = new EntregaHistoricoFragment();
        }

        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            // commit is asynchronous, so the new fragment appears after the current work on the
            // main thread ends.
            ft.commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        displaySelectedScreen(item.getItemId());
        // Returning true lets the bar mark the item as selected.
        return true;
    }
}
