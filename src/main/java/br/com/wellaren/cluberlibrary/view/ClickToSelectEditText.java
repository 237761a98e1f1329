package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A field that is not typed in: a tap opens the list of its items and the one chosen is shown by
 * its label. Items are selected by the code by id or by item (matched by id among the items);
 * only a choice of the user tells the OnItemSelectedListener. The items and the selection are
 * kept when the screen is recreated.
 */
public class ClickToSelectEditText<T extends ClickToSelectEditText.Listable> extends AppCompatEditText {

    public interface Listable extends Serializable {
        long getId();

        String getLabel();
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelectedListener(T item, int selectedIndex);
    }

    private List<T> mItems;
    private T mSelectedItem;
    private OnItemSelectedListener<T> mOnItemSelectedListener;

    public ClickToSelectEditText(Context context) {
        this(context, null);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(false);
        setCursorVisible(false);
        setLongClickable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showItems();
            }
        });
    }

    private void showItems() {
        if (mItems == null || mItems.isEmpty()) {
            return;
        }
        CharSequence[] labels = new CharSequence[mItems.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = mItems.get(i).getLabel();
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(mItems.get(which));
                        if (mOnItemSelectedListener != null) {
                            mOnItemSelectedListener.onItemSelectedListener(mSelectedItem, which);
                        }
                    }
                })
                .show();
    }

    private void select(T item) {
        mSelectedItem = item;
        setText(item == null ? null : item.getLabel());
    }

    public void setItems(List<T> items) {
        mItems = items;
    }

    public List<T> getItems() {
        return mItems;
    }

    public T getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Selects the item of the list with the same id, or none (null, or not in the list).
     */
    public void setSelectedItem(T item) {
        if (item == null) {
            select(null);
        } else {
            setSelectedItem(item.getId());
        }
    }

    public void setSelectedItem(long id) {
        T found = null;
        if (mItems != null) {
            for (T item : mItems) {
                if (item != null && item.getId() == id) {
                    found = item;
                    break;
                }
            }
        }
        select(found);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mOnItemSelectedListener = listener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putSerializable("items", mItems == null ? null : new ArrayList<>(mItems));
        state.putSerializable("selected", mSelectedItem);
        return state;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        mItems = (List<T>) bundle.getSerializable("items");
        mSelectedItem = (T) bundle.getSerializable("selected");
    }
}
