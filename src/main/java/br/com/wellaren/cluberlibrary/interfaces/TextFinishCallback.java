package br.com.wellaren.cluberlibrary.interfaces;

import android.widget.EditText;

/**
 * Told when a masked field has been typed in full.
 */
public interface TextFinishCallback {
    void onFinish(EditText editText);
}
