package br.com.wellaren.cluberlibrary.generic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the app's list adapters: the list, its inflater, and the row listeners, told of a tap
 * or long press with the row's position and item.
 */
public abstract class GenericAdapter<T, VH extends GenericViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    protected List<T> mList;
    protected LayoutInflater mLayoutInflater;
    private RecyclerViewListenerHack.OnClickListener<T> mOnClickListener;
    private RecyclerViewListenerHack.OnLongClickListener<T> mOnLongClickListener;

    public GenericAdapter(Context context, List<T> list) {
        this(context, list, null, null);
    }

    public GenericAdapter(Context context, List<T> list, RecyclerViewListenerHack.OnClickListener onClickListener,
                          RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        mContext = context;
        mList = list;
        mLayoutInflater = LayoutInflater.from(context);
        mOnClickListener = onClickListener;
        mOnLongClickListener = onLongClickListener;
    }

    /**
     * A tap on the row at position; a position outside the list (a row being removed) is ignored.
     */
    public void onClick(View view, int position) {
        if (mOnClickListener != null && position >= 0 && position < mList.size()) {
            mOnClickListener.onClickListener(view, position, mList.get(position));
        }
    }

    public boolean onLongClick(View view, int position) {
        if (mOnLongClickListener != null && position >= 0 && position < mList.size()) {
            mOnLongClickListener.onLongPressClickListener(view, position, mList.get(position));
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public List<T> getList() {
        return mList;
    }

    /**
     * Shows the list given; the adapter keeps that very list, so changes made through the adapter
     * are seen by whoever holds it.
     */
    public void setList(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void add(T item) {
        mList.add(item);
        notifyItemInserted(mList.size() - 1);
    }

    public void addItem(int position, T item) {
        mList.add(position, item);
        notifyItemInserted(position);
    }

    public void addAll(List<T> items) {
        int start = mList.size();
        mList.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void changeItem(int position, T item) {
        mList.set(position, item);
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }
}
