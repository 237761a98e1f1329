/*
 * Shows the app's licenses as a vertical list with dividers, built from the app resources without
 * any network request. Tapping an entry opens its link in a web page, and entries without a link
 * do nothing.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.LicenseAdapter;
import br.com.wellaren.cluberlibrary.classe.License;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

public class LicenseActivity extends BaseActivity {
    private Activity activity;

    private RecyclerView recyclerView;
    private LicenseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setDisplayHomeAsUpEnabled(true, true);

        this.activity = this;

        this.recyclerView = findViewById(R.id.license_recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(RecyclerView.VERTICAL);
        this.recyclerView.setLayoutManager(llm);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        listarCopyright();
    }

    private void listarCopyright() {
        // A null or empty list leaves the screen blank; no empty message is shown here.
        List<License> licenses = License.createList(getResources());
        if (activity != null && licenses != null && !licenses.isEmpty()) {
            adapter = new LicenseAdapter(activity, licenses, listClickListener, null);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Given to the adapter so each tapped row reports its License.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<License>() {
        @Override
        public void onClickListener(View view, int position, License license) {
            String site = license.getLink();
            // Rows whose link is null or empty ignore the tap.
            if (!TextUtils.isEmpty(site)) {
                AppUtil.openWebPage(activity, site);
            }
        }
    };
}
