/*
 * Hosts the partner section as two bottom-navigation tabs, search and tutorial, each a fragment
 * placed in R.id.container. Selecting a tab sets the action-bar title and replaces the container's
 * content with a new instance of that tab's fragment.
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
import br.com.wellaren.cluberlibrary.fragment.ParceriaBuscarFragment;
import br.com.wellaren.cluberlibrary.fragment.ParceriaTutorialFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ParceriaTabActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parceria_tab);
        setDisplayHomeAsUpEnabled(true, true);

        navigationView = (BottomNavigationView) findViewById(R.id.navigationView);
        navigationView.setOnNavigationItemSelectedListener(this);

        // On recreation the FragmentManager restores the last fragment, so the default tab is
        // added only on first launch to avoid stacking a second copy; the title is set again from
        // the restored fragment.
        if (savedInstanceState == null) {
            displaySelectedScreen(R.id.nav_parceria_buscar);
        } else {
            // Any restored fragment other than the tutorial one gets the search title.
            getSupportActionBar().setTitle(getSupportFragmentManager().findFragmentById(R.id.container) instanceof ParceriaTutorialFragment
                    ? R.string.tab_item_parceria_tutorial : R.string.tab_item_parceria_buscar);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        displaySelectedScreen(item.getItemId());
        // Returning true lets the navigation view mark the tapped item as selected.
        return true;
    }

    /**
     * Any id other than the two tab ids is ignored, leaving the title and fragment unchanged.
     */
    private void displaySelectedScreen(int itemId) {
        if (itemId == R.id.nav_parceria_buscar) {
            getSupportActionBar().setTitle(R.string.tab_item_parceria_buscar);
            openFragment(ParceriaBuscarFragment.newInstance());
        } else if (itemId == R.id.nav_parceria_tutorial) {
            getSupportActionBar().setTitle(R.string.tab_item_parceria_tutorial);
            openFragment(ParceriaTutorialFragment.newInstance());
        }
    }

    private void openFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes whatever fragment is in the container. No back-stack entry is added, so
        // the back button leaves the activity instead of returning to the previous tab.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }
}
