package br.com.wellaren.cluberlibrary.generic;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of a GenericAdapter: a tap on the row (and a long press) goes to onClick (onLongClick),
 * which the adapter's view holder hands to the adapter with its position.
 */
public class GenericViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public GenericViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
