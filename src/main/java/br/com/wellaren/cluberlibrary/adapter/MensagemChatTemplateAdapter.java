/*
 * Shows a list that mixes chat message templates with button rows in a RecyclerView.
 * getItemViewType picks the row kind from each element's runtime class. MensagemChatTemplate
 * elements become message rows. Any other element becomes a button row and is read as a
 * GenericObject. onCreateViewHolder and onBindViewHolder branch on that same type, so each holder
 * binds only the kind of element it was built for. addMensagem leaves the current last element at
 * the end of the list.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChatTemplate;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

public class MensagemChatTemplateAdapter extends GenericAdapter<Object, GenericViewHolder> {
    private static final String TAG = "MensagemChatTemplateAdapter";

    /**
     * These are the view type codes returned by getItemViewType. Only ITEM_TYPE_ITEM is tested
     * anywhere, so any other value falls to the button branch.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_BUTTON = 1;

    public MensagemChatTemplateAdapter(Context context, List<Object> list) {
        super(context, list);
    }

    public MensagemChatTemplateAdapter(Context context, List<Object> list, RecyclerViewListenerHack.OnClickListener onClickListener, RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, list, onClickListener, onLongClickListener);
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GenericViewHolder holder;
        View view;

        // Any view type other than ITEM_TYPE_ITEM inflates the centered button layout.
        if (viewType == ITEM_TYPE_ITEM) {
            view = mLayoutInflater.inflate(R.layout.item_mensagem_chat_template, parent, false);
            holder = new ViewHolder(view);
        } else {
            view = mLayoutInflater.inflate(R.layout.item_button_center, parent, false);
            holder = new ButtonViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(GenericViewHolder holder, int position) {
        // The casts rely on getItemViewType returning the same type that onCreateViewHolder saw
        // when it built this holder.
        if (getItemViewType(position) == ITEM_TYPE_ITEM) {
            ((ViewHolder) holder).bindViewHolder(position);
        } else {
            ((ButtonViewHolder) holder).bindViewHolder(position);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is decided by class, not by position. For example, a list of [template,
        // template, button] gives types 0, 0, 1.
        if (mList.get(position) instanceof MensagemChatTemplate) {
            return ITEM_TYPE_ITEM;
        }
        return ITEM_TYPE_BUTTON;
    }

    // Inserts before the last element of the list
    public void addMensagem(MensagemChatTemplate mensagemChatTemplate) {
        // Example: with 3 elements the position is 2, so the new template goes ahead of the third.
        // With an empty list, size - 1 is -1 and is clamped to 0, so the template becomes the
        // first element.
        int position = (mList.size() - 1);
        if (position < 0) {
            position = 0;
        }

        addItem(position, mensagemChatTemplate);
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewMsg;

        public ViewHolder(View itemView) {
            super(itemView);
            viewMsg = (TextView) itemView.findViewById(R.id.item_mensagem_chat_template_msg);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which may differ from the one
            // it was bound at after inserts such as addMensagem.
            MensagemChatTemplateAdapter.this.onClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return MensagemChatTemplateAdapter.this.onLongClick(view, getAdapterPosition());
        }

        /**
         * This is only called for positions whose element is a MensagemChatTemplate, so the cast
         * holds.
         */
        private void bindViewHolder(int position) {
            MensagemChatTemplate mensagemChatTemplate = (MensagemChatTemplate) mList.get(position);
            viewMsg.setText(mensagemChatTemplate.getMensagem());
        }
    }

    /**
     * Holder for non-template rows. It overrides onClick only, not onLongClick.
     */
    public class ButtonViewHolder extends GenericViewHolder {
        private TextView viewButton;

        public ButtonViewHolder(View view) {
            super(view);
            viewButton = (TextView) view.findViewById(R.id.item_button);
        }

        @Override
        public void onClick(View view) {
            MensagemChatTemplateAdapter.this.onClick(view, getAdapterPosition());
        }

        private void bindViewHolder(int position) {
            // The cast assumes every non-template element is a GenericObject. Any other type
            // throws ClassCastException here.
            GenericObject genericObject = (GenericObject) mList.get(position);
            viewButton.setText(genericObject.getText());
        }
    }
}
