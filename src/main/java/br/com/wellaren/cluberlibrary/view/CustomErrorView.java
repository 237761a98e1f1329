package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import tr.xip.errorview.ErrorView;

/**
 * The error view of a part of a screen (such as a list inside the chat), with its message and
 * retry button.
 */
public class CustomErrorView extends ErrorView {

    public CustomErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
