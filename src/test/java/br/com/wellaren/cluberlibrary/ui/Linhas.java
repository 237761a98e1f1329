package br.com.wellaren.cluberlibrary.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list as the user sees them, scrolling to each: the row showing a text, and the
 * texts of all rows.
 */
class Linhas {
    /** The row (item view) of the list that shows a text containing the given one, scrolled to. */
    static View linha(RecyclerView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = mostrar(list, i);
            if (String.join("|", textos(row)).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + text + " in " + todas(list));
    }

    /** The visible texts of every row, in order. */
    static List<String> todas(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.addAll(textos(mostrar(list, i)));
        }
        return texts;
    }

    /**
     * Scrolls to the row and lays the list out at once, with the changes of its adapter. The
     * callers idle the looper before they count the rows, not here, so that no answer of the
     * network changes the rows while they are walked.
     */
    private static View mostrar(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> textos(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textos(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
