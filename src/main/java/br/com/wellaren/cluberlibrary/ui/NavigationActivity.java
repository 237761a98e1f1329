package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.navigation.NavigationView;

/**
 * The app's home: a navigation drawer whose header shows the user's name and photo (preferences
 * NOME and FOTO) and whose menu opens the app's top-level screens. A screen joins the menu with an
 * item in menu/activity_navigation_drawer and a case in getTela. ACTION_LOGOUT (account deleted,
 * logout push) goes back to the login screen with its EXTRA_MESSAGE; ACTION_ATUALIZAR_USUARIO
 * (profile or photo changed) reloads the header.
 */
public class NavigationActivity extends BaseActivity {
    public static final String TAG = NavigationActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ImageView imgHeaderFoto;
    private TextView textHeaderNome;

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cliente.logout(activity, intent.getStringExtra("EXTRA_MESSAGE"));
        }
    };

    private BroadcastReceiver atualizarUsuarioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            atualizarHeader();
        }
    };

    private NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            drawerLayout.closeDrawer(GravityCompat.START);
            if (item.getItemId() == R.id.nav_logout) {
                Cliente.logout(activity, null);
                return true;
            }
            Class<? extends Activity> tela = getTela(item.getItemId());
            if (tela != null) {
                startActivity(new Intent(activity, tela));
            }
            // No item stays checked: each one opens a screen over the home.
            return false;
        }
    };

    /**
     * The screen of a menu item.
     */
    private static Class<? extends Activity> getTela(int itemId) {
        switch (itemId) {
            case R.id.nav_perfil:
                return CadastroUpdActivity.class;
            case R.id.nav_alterar_senha:
                return AlterarSenhaActivity.class;
            case R.id.nav_config:
                return ConfigActivity.class;
            case R.id.nav_about:
                return AboutActivity.class;
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        drawerLayout = findViewById(R.id.navigation_drawer);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        View header = navigationView.getHeaderView(0);
        imgHeaderFoto = header.findViewById(R.id.navigation_header_img);
        textHeaderNome = header.findViewById(R.id.navigation_header_nome);

        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_abrir, R.string.navigation_drawer_fechar);
        drawerLayout.addDrawerListener(drawerToggle);
        setDisplayHomeAsUpEnabled(true, false);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.registerReceiver(logoutReceiver, new IntentFilter("ACTION_LOGOUT"));
        broadcastManager.registerReceiver(atualizarUsuarioReceiver, new IntentFilter("ACTION_ATUALIZAR_USUARIO"));

        atualizarHeader();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void atualizarHeader() {
        textHeaderNome.setText(sharedPreferences.getString("NOME", ""));
        String foto = sharedPreferences.getString("FOTO", "");
        if (!TextUtils.isEmpty(foto)) {
            Glide
                .with(activity)
                .load(foto)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imgHeaderFoto);
        }
    }

    @Override
    protected void onPause_onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.unregisterReceiver(logoutReceiver);
        broadcastManager.unregisterReceiver(atualizarUsuarioReceiver);
    }
}
