package br.com.wellaren.cluberlibrary.generic;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.util.AppUtil;

/**
 * Listeners of a row of a list (RecyclerView), and the divider between rows.
 */
public class RecyclerViewListenerHack {

    public interface OnClickListener<T> {
        void onClickListener(View view, int position, T object);
    }

    public interface OnLongClickListener<T> {
        void onLongPressClickListener(View view, int position, T object);
    }

    /**
     * A divider with the given insets, in dp, at its start and end.
     */
    public static RecyclerView.ItemDecoration createDivider(Context context, int orientation, int insetStartDp, int insetEndDp) {
        DividerItemDecoration divider = new DividerItemDecoration(context, orientation);
        if (divider.getDrawable() != null) {
            divider.setDrawable(new InsetDrawable(divider.getDrawable(), AppUtil.convertDpToPx(context, insetStartDp), 0,
                    AppUtil.convertDpToPx(context, insetEndDp), 0));
        }
        return divider;
    }
}
