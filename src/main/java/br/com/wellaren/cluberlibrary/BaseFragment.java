/*
 * Base fragment that gives subclasses a one-time teardown hook, a single reused progress dialog,
 * and helpers that swap a content container for an ErrorView to show error or empty states, plus
 * toast and alert reporting. Teardown runs in onPause when the fragment is being removed.
 * Otherwise it runs in onDestroy, and a flag keeps it from running twice. setupErrorView must be
 * called before any show or hide method for the error view, because those dereference mErrorView
 * without a null check.
 */
package br.com.wellaren.cluberlibrary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.network.ErrorMessage;

import tr.xip.errorview.ErrorView;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    /**
     * Set once teardown has run, so onDestroy can tell that onPause already handled a removal.
     */
    private boolean onPause_onDestroy = false;
    private ProgressDialog progressDialog;

    private ViewGroup mViewData;
    private ErrorView mErrorView;

    @Override
    public void onPause() {
        super.onPause();

        // Only a removal triggers teardown here. An ordinary pause, such as the app going to the
        // background, leaves the dialog and subclass state alone.
        if (isRemoving()) {
            onPause_onDestroy = true;
            dismissProgressDialog();
            onPause_onDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Skips only when the fragment is being removed and onPause already did the teardown. In
        // every other case, such as the host being destroyed without removing the fragment,
        // teardown runs here.
        if (!isRemoving() || !onPause_onDestroy) {
            onPause_onDestroy = true;
            dismissProgressDialog();
            onPause_onDestroy();
        }
    }

    //Tem que ser chamado apenas no método onPause ou onDestroy
    protected void onPause_onDestroy() {
    }

    public void showProgressDialog(Context context, CharSequence title, CharSequence message) {
        showProgressDialog(context, title, message, false);
    }

    public void showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        showProgressDialog(context, title, message, indeterminate, false);
    }

    public void showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        showProgressDialog(context, title, message, indeterminate, cancelable, null);
    }

    public void showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // While a dialog is visible, further calls are ignored, so a new title or message doesn't
        // replace the one on screen. A dismissed dialog is replaced by a fresh one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
        }
    }

    //Chamado no método onPause ou onDestroy
    public void dismissProgressDialog() {
        // Does nothing when no dialog was ever shown or the last one is already gone, so teardown
        // can call it unconditionally.
        if (isShowingProgressDialog()) {
            progressDialog.dismiss();
        }
    }

    public boolean isShowingProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }


    public void setupErrorView(View view, int errorViewId) {
        // Leaves mViewData as it was. After only this overload, the show and hide methods toggle
        // just the error view.
        mErrorView = (ErrorView) view.findViewById(errorViewId);
    }

    public void setupErrorView(View view, int errorViewId, int viewDataId) {
        mErrorView = (ErrorView)view.findViewById(errorViewId);
        mViewData = (ViewGroup)view.findViewById(viewDataId);
    }

    public void hideErrorView() {
        if (mViewData != null) {
            mViewData.setVisibility(View.VISIBLE);
        }
        // Clearing the subtitle and retry text means a later show call starts from blank content
        // rather than the previous message.
        mErrorView.setVisibility(View.GONE);
        mErrorView.setSubtitle(null);
        mErrorView.setRetryText(null);
    }

    public void showErrorView(String message, ErrorView.RetryListener retryListener) {
        if (mViewData != null) {
            mViewData.setVisibility(View.GONE);
        }
        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(message);
        mErrorView.setRetryText(R.string.app_error_view_retry);
        mErrorView.setRetryListener(retryListener);
        // An empty view shown before may have hidden the retry button.
        mErrorView.setRetryVisible(retryListener != null);
    }

    public void showEmptyView(String message) {
        showEmptyView(message, null, null);
    }

    public void showEmptyView(String message, String retryMessage, ErrorView.RetryListener retryListener) {
        if (mViewData != null) {
            mViewData.setVisibility(View.GONE);
        }
        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(message);
        mErrorView.setRetryText(retryMessage);
        mErrorView.setRetryListener(retryListener);
        mErrorView.setRetryVisible(retryListener != null);
    }

    public void showErrorView(ErrorMessage errorMessage, String defaultMessage, ErrorView.RetryListener retryListener) {
        // The shown text is whatever errorMessage.getMessageOrDefault returns for the given
        // fallback. The retry button follows the same listener rule as the String overload.
        showErrorView(errorMessage.getMessageOrDefault(defaultMessage), retryListener);
    }

    public void showErrorToast(Context context, ErrorMessage errorMessage, String defaultMessage) {
        Toast.makeText(context, errorMessage.getMessageOrDefault(defaultMessage), Toast.LENGTH_LONG).show();
    }

    public void showErrorAlert(Context context, String message, DialogInterface.OnClickListener listener) {
        // The positive button reuses the retry label and calls the listener. The negative button
        // has no listener, so clicking it only dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.app_error_view_retry, listener)
                .setNegativeButton(R.string.app_error_view_retry_no, null).show();
    }
}
