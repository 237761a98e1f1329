/*
 * Lists the comment-and-rating pairs of an AvaliacaoHistorico, one row each with a comment text
 * and a RatingBar. A visibility setting read from the app's shared preferences when the adapter is
 * built decides whether the comment texts appear at all, while ratings are always shown. The
 * setting is read only once, so a change to it applies only to an adapter created afterwards.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.AvaliacaoHistorico;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.List;

public class AvaliacaoComentarioAdapter extends GenericAdapter<AvaliacaoHistorico.ComentarioNota, AvaliacaoComentarioAdapter.ViewHolder> {

    private static final String TAG = "AvaliacaoComentarioAdapter";
    /**
     * Copied from the preference VISIBILIDADE_AVALIACOES_CLIENTE, which defaults to 0 when it is
     * unset; only the value 3 shows the comment texts.
     */
    private final int VisibilidadeAvaliacoesCliente;

    public AvaliacaoComentarioAdapter(Context context, List<AvaliacaoHistorico.ComentarioNota> list) {
        super(context, list);
        VisibilidadeAvaliacoesCliente = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext()).getInt("VISIBILIDADE_AVALIACOES_CLIENTE", 0);
    }

    public AvaliacaoComentarioAdapter(Context context, List<AvaliacaoHistorico.ComentarioNota> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
        VisibilidadeAvaliacoesCliente = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext()).getInt("VISIBILIDADE_AVALIACOES_CLIENTE", 0);
    }

    @Override
    public AvaliacaoComentarioAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_avaliacao_comentario, viewGroup, false);
        return new AvaliacaoComentarioAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AvaliacaoComentarioAdapter.ViewHolder viewHolder, int position) {
        AvaliacaoHistorico.ComentarioNota comentarioNota = mList.get(position);

        // The text is set even when the view is hidden, so binding needs no branch on the
        // visibility setting.
        viewHolder.viewComentario.setText(comentarioNota.getComentario());
        viewHolder.ratingBar.setRating((float) comentarioNota.getNota());

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewComentario;
        private RatingBar ratingBar;

        public ViewHolder(View itemView) {
            super(itemView);

            viewComentario = (TextView) itemView.findViewById(R.id.item_avaliacao_comentario);
            ratingBar = (RatingBar) itemView.findViewById(R.id.item_avaliacao_comentario_rating);

            // This is applied once when the holder is created, not on every bind, because the
            // setting is the same for all rows. For example, a value of 3 gives VISIBLE, while the
            // default 0 gives GONE and the row shows only the rating.
            viewComentario.setVisibility(VisibilidadeAvaliacoesCliente == 3 ? View.VISIBLE : View.GONE);
        }
    }
}
