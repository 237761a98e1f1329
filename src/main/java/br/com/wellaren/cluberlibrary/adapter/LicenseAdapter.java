/*
 * Shows License entries in a RecyclerView, each row giving the entry's name and its text.
 * RecyclerView inflates item_license through onCreateViewHolder, and the ViewHolder finds both
 * TextViews once. onBindViewHolder copies name and text from mList at the row's position, and a
 * tap on a row is handed to the adapter's onClick with that position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.License;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * Adapter para exibição de Licenses
 */
@SuppressWarnings("unused")
public class LicenseAdapter extends GenericAdapter<License, LicenseAdapter.ViewHolder> {

    private static final String TAG = "LicenseAdapter";

    public LicenseAdapter(Context context, List<License> list) {
        super(context, list);
    }

    public LicenseAdapter(Context context, List<License> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false: RecyclerView adds the row itself while the parent's layout params
        // still apply.
        View v = mLayoutInflater.inflate(R.layout.item_license, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        License licenca = mList.get(position);
        viewHolder.viewName.setText(licenca.getName());
        viewHolder.viewText.setText(licenca.getText());
    }

    /**
     * Inner class, so onClick can reach the enclosing adapter through LicenseAdapter.this.
     */
    public class ViewHolder extends GenericViewHolder {
        //region Members
        private TextView viewName;
        private TextView viewText;

        //endregion

        public ViewHolder(View v) {
            super(v);

            viewName = (TextView) v.findViewById(R.id.item_license_name);
            viewText = (TextView) v.findViewById(R.id.item_license_text);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reflects the row's place in the current data, even after nearby
            // inserts or removals.
            LicenseAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
