/*
 * Lists FollowUpObjetos entries in a RecyclerView, each row showing a type text, a date and time,
 * and an observation. RecyclerView first asks onCreateViewHolder for a row built from
 * item_follow_up_objetos, whose three TextViews the ViewHolder finds once. It then calls
 * onBindViewHolder for each visible position to fill them from mList. Row clicks go from the
 * ViewHolder back to the adapter's onClick with the position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.FollowUpObjetos;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Adapter para exibição de Objetos
 */
@SuppressWarnings("unused")
public class FollowUpObjetosAdapter extends GenericAdapter<FollowUpObjetos, FollowUpObjetosAdapter.ViewHolder> {

    private static final String TAG = "FollowUpObjetosAdapter";

    public FollowUpObjetosAdapter(Context context, List<FollowUpObjetos> list) {
        super(context, list);
    }

    public FollowUpObjetosAdapter(Context context, List<FollowUpObjetos> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_follow_up_objetos, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        
        FollowUpObjetos followUpObjetos = mList.get(position);
        
        // Resources are fetched once per bind and handed to the item, which builds its type text
        // from them.
        Resources r = mContext.getResources();
        viewHolder.viewTipo.setText(followUpObjetos.getTipoClientePrestadorText(r));
        // The pattern gives two-digit day, month and year followed by hour and minute; how a
        // missing date is shown is left to AppUtil.formatDateTime.
        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(followUpObjetos.getDataHora(), "dd/MM/yy HH:mm"));
        viewHolder.viewObservacao.setText(followUpObjetos.getObservacao());
    }

    @Override
    public int getItemCount() {
        // Ties the row count to mList, so RecyclerView binds only positions 0 to size minus one.
        return mList.size();
    }


    public class ViewHolder extends GenericViewHolder {
        //region Members
        protected TextView viewTipo;
        protected TextView viewDataHora;
        protected TextView viewObservacao;

        //endregion

        public ViewHolder(View v) {
            super(v);

            viewTipo = (TextView) v.findViewById(R.id.item_follow_up_objetos_tipo);
            viewDataHora = (TextView) v.findViewById(R.id.item_follow_up_objetos_datahora);
            viewObservacao = (TextView) v.findViewById(R.id.item_follow_up_objetos_observacao);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current place in the data, which stays correct
            // after items above it are inserted or removed.
            FollowUpObjetosAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
