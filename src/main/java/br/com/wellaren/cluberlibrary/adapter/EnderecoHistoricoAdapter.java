/*
 * Shows a list of Places entries as rows inflated from item_endereco_historico, each showing the
 * entry's main text. Clicks are passed to the adapter's shared click handling along with the row
 * position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Places;

import java.util.List;

public class EnderecoHistoricoAdapter extends GenericAdapter<Places, EnderecoHistoricoAdapter.ViewHolder> {

    private static final String TAG = "EnderecoHistoricoAdapter";

    public EnderecoHistoricoAdapter(Context context, List<Places> list) {
        super(context, list);
    }

    public EnderecoHistoricoAdapter(Context context, List<Places> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_endereco_historico, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Places places = mList.get(position);
        // Only the main text of the place appears in the row.
        viewHolder.viewEndereco.setText(places.getMainText());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {

        protected TextView viewEndereco;

        public ViewHolder(View itemView) {
            super(itemView);
            viewEndereco = (TextView) itemView.findViewById(R.id.item_endereco_historico_text);
        }

        @Override
        public void onClick(View view) {
            // The position from getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the
            // row was removed before the tap was handled, and it is passed on unchanged to the
            // adapter's onClick.
            EnderecoHistoricoAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
