/*
 * Shows referral campaigns in a list that mixes campaign rows with section header rows. The list
 * is typed Object: getItemViewType returns the item type for each CampanhaIndicacao and the
 * section type for anything else, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder back and lets it bind itself. A campaign row shows its rules
 * message and, depending on whether it already has a code, either the referral code with a share
 * button or a generate button. Both buttons report to the adapter's click handling with the row
 * position, so the listener tells them apart by the view.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CampanhaIndicacao;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

public class CampanhaIndicacaoAdapter extends GenericAdapter<Object, GenericViewHolder> {

    private static final String TAG = "CampanhaIndicacaoAdapter";

    /**
     * These view type codes are returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder, so the two values must stay distinct.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_SECTION = 1;

    public CampanhaIndicacaoAdapter(Context context, List<Object> list) {
        super(context, list);
    }

    public CampanhaIndicacaoAdapter(Context context, List<Object> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        GenericViewHolder genericViewHolder;

        if (viewType == ITEM_TYPE_ITEM) {
            View v = mLayoutInflater.inflate(R.layout.item_campanha_indicacao, viewGroup, false);
            genericViewHolder = new ViewHolder(v);
        } else {
            View v = mLayoutInflater.inflate(R.layout.item_section, viewGroup, false);
            genericViewHolder = new SectionViewHolder(v);
        }
        return genericViewHolder;
    }

    @Override
    public void onBindViewHolder(GenericViewHolder viewHolder, final int position) {
        // This uses the same test that onCreateViewHolder chose from, so the cast matches the
        // holder class that was created for this type.
        if (getItemViewType(position) == ITEM_TYPE_ITEM) {
            ((CampanhaIndicacaoAdapter.ViewHolder) viewHolder).bindViewHolder(position);
        } else {
            ((CampanhaIndicacaoAdapter.SectionViewHolder) viewHolder).bindViewHolder(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not a CampanhaIndicacao counts as a section, and SectionViewHolder
        // casts it to GenericObject. Every other entry must therefore be a GenericObject, or
        // binding throws ClassCastException.
        if (mList.get(position) instanceof CampanhaIndicacao) {
            return ITEM_TYPE_ITEM;
        }
        return ITEM_TYPE_SECTION;
    }

    public class ViewHolder extends GenericViewHolder {

        private ViewGroup layoutCodigo;
        private TextView textMsg;
        private TextView textCodigo;
        private Button btnGerar;
        private ImageButton btnShare;

        public ViewHolder(View itemView) {
            super(itemView);

            layoutCodigo = (ViewGroup) itemView.findViewById(R.id.item_campanha_indicacao_layout_codigo);
            textMsg = (TextView) itemView.findViewById(R.id.item_campanha_indicacao_text_regras);
            textCodigo = (TextView) itemView.findViewById(R.id.item_campanha_indicacao_text_codigo);
            btnGerar = (Button) itemView.findViewById(R.id.item_campanha_indicacao_btn_gerar);
            btnShare = (ImageButton) itemView.findViewById(R.id.item_campanha_indicacao_btn_share);

            btnGerar.setOnClickListener(this);
            btnShare.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            CampanhaIndicacaoAdapter.this.onClick(view, getAdapterPosition());
        }

        private void bindViewHolder(int position) {
            CampanhaIndicacao campanhaIndicacao = (CampanhaIndicacao) CampanhaIndicacaoAdapter.this.mList.get(position);

            // The campaign builds its own rules text from the adapter's resources.
            textMsg.setText(campanhaIndicacao.getMsgRegras(CampanhaIndicacaoAdapter.this.mContext.getResources()));
            textCodigo.setText(campanhaIndicacao.getCodigo());

            // When the code is null or empty, the code block is hidden and the generate button is
            // shown. For example, a code of "" gives layoutCodigo GONE and btnGerar VISIBLE, and
            // any other code gives the reverse. Both views are set on every bind because a reused
            // holder keeps the visibility from its previous item.
            if (TextUtils.isEmpty(campanhaIndicacao.getCodigo())) {
                layoutCodigo.setVisibility(View.GONE);
                btnGerar.setVisibility(View.VISIBLE);
            } else {
                layoutCodigo.setVisibility(View.VISIBLE);
                btnGerar.setVisibility(View.GONE);
            }
        }
    }

    public class SectionViewHolder extends GenericViewHolder {

        private TextView viewSection;

        public SectionViewHolder(View itemView) {
            super(itemView);
            viewSection = (TextView) itemView.findViewById(R.id.item_section);
            // Header rows clear any click listener on the whole row, so a tap on a header is not
            // passed on from here.
            itemView.setOnClickListener(null);
        }

        private void bindViewHolder(int position) {
            GenericObject objSection = (GenericObject) CampanhaIndicacaoAdapter.this.mList.get(position);
            viewSection.setText(objSection.getText());
        }
    }
}
