/*
 * Hosts a bottom navigation bar whose two items swap a new fragment into the container. The order
 * tab is shown only on first creation, because after recreation the FragmentManager restores the
 * fragment that was there. Each selection builds a new instance, so a tab's fragment state is not
 * kept when the user switches away.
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
import br.com.wellaren.cluberlibrary.fragment.VendaHistoricoFragment;
import br.com.wellaren.cluberlibrary.fragment.VendaPedirFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class VendaTabActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda_tab);

        setDisplayHomeAsUpEnabled(true, true);

        navigationView = findViewById(R.id.navigationView);
        navigationView.setOnNavigationItemSelectedListener(this);

        // On recreation this is skipped, because replacing would discard the fragment that the
        // FragmentManager has already restored.
        if (savedInstanceState == null) {
            displaySelectedScreen(R.id.nav_venda_pedir);

        }
    }

    /**
     * Item IDs other than the two tabs do nothing.
     */
    private void displaySelectedScreen(int itemId) {
        if (itemId == R.id.nav_venda_pedir) {
            openFragment(VendaPedirFragment.newInstance());
        }
        else if (itemId == R.id.nav_venda_historico) {
            openFragment(VendaHistoricoFragment.newInstance());
        }
    }

    private void openFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        displaySelectedScreen(item.getItemId());

        // Returning true lets the bar mark the tapped item as selected, even for IDs that
        // displaySelectedScreen ignores.
        return true;
    }

}
