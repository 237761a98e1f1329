/*
 * Helpers that subclass screens call: a main-thread handler for delayed posts, a progress dialog
 * shown once at a time, and an error or empty view that swaps places with a data view. Lifecycle
 * callbacks drive two flags. transactionSafe follows onPostResume and onSaveInstanceState. The
 * guarded release step cancels pending posts, dismisses the dialog and then calls the
 * onPause_onDestroy hook. Only the error flag survives recreation through the saved bundle; the
 * views themselves are not redrawn here.
 */
package br.com.wellaren.cluberlibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.wellaren.cluberlibrary.network.ErrorMessage;

import tr.xip.errorview.ErrorView;

/**
 * Base activity of the screens: progress dialog, error and empty views, the home button and a
 * handler whose callbacks end with the screen. Like BaseFragment, onPause_onDestroy runs once,
 * at onPause when the activity is finishing or at onDestroy otherwise.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Bundle key under which the error flag is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_ERROR_VISIBLE = "BaseActivity.STATE_ERROR_VISIBLE";

    /**
     * Becomes true the first time release runs, so a finishing activity does not release again in
     * onDestroy.
     */
    private boolean onPause_onDestroy = false;
    private boolean homeAsUpFinish = false;
    private boolean stateErrorVisible = false;
    private boolean transactionSafe = false;
    private ProgressDialog progressDialog;
    /**
     * Created on the first handlerPost. It stays null if the screen never posts, and release then
     * skips it.
     */
    private Handler handler;

    private View mViewData;
    private View mErrorContainer;
    private ErrorView mErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the flag is restored. After super.onCreate a subclass can read
            // isStateErrorVisible to know whether an error was showing.
            stateErrorVisible = savedInstanceState.getBoolean(STATE_ERROR_VISIBLE, false);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        transactionSafe = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing activity releases at onPause rather than waiting for onDestroy, which can
        // come later. A pause without finishing does nothing here.
        if (isFinishing() && !onPause_onDestroy) {
            onPause_onDestroy = true;
            release();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before super, so isTransactionSafe reports false from the moment state is saved
        // until the next onPostResume.
        transactionSafe = false;
        outState.putBoolean(STATE_ERROR_VISIBLE, isStateErrorVisible());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reached when the activity is destroyed without having finished at onPause, for example
        // on a configuration change.
        if (!onPause_onDestroy) {
            onPause_onDestroy = true;
            release();
        }
    }

    private void release() {
        if (handler != null) {
            // A null token removes every pending callback and message of this handler.
            handler.removeCallbacksAndMessages(null);
        }
        dismissProgressDialog();
        // The subclass hook runs last, after pending posts and the dialog are gone.
        onPause_onDestroy();
    }

    //Tem que ser chamado apenas no método onPause ou onDestroy
    protected void onPause_onDestroy() {
    }

    /**
     * True between onPostResume and onSaveInstanceState, when fragment transactions can be
     * committed.
     */
    public boolean isTransactionSafe() {
        return transactionSafe;
    }

    public void setCustomToolbar(int toolbarId) {
        // Looks the toolbar up in the current content, so it must be called after setContentView.
        Toolbar toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
    }

    /**
     * Shows the home button; with finish set, a tap on it closes the screen as back does.
     */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp, boolean finish) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
        // Stored even when there is no action bar, so onOptionsItemSelected still follows it if a
        // home item arrives.
        homeAsUpFinish = finish;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && homeAsUpFinish) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts runnable after delayMillis; with removePrevious a pending post of the same runnable
     * is dropped first. Pending posts are dropped when the screen ends.
     */
    public void handlerPost(Runnable runnable, long delayMillis, boolean removePrevious) {
        if (handler == null) {
            // Bound to the main looper, so runnables run on the UI thread whichever thread posts
            // them.
            handler = new Handler(Looper.getMainLooper());
        }
        if (removePrevious) {
            // removeCallbacks matches the same Runnable instance, so only earlier posts of this
            // object are dropped.
            handler.removeCallbacks(runnable);
        }
        handler.postDelayed(runnable, delayMillis);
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
        // A dialog that is already showing is kept, and the new title and message are ignored. A
        // dismissed dialog, or none at all, is replaced by a new one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
        }
    }

    public void dismissProgressDialog() {
        if (isShowingProgressDialog()) {
            progressDialog.dismiss();
        }
    }

    public boolean isShowingProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void setupErrorView(int errorViewId, int viewDataId) {
        mErrorView = findViewById(errorViewId);
        // Without a separate container, the error view itself is what gets shown and hidden.
        mErrorContainer = mErrorView;
        mViewData = findViewById(viewDataId);
    }

    /**
     * For an error view inside a swipe layout: the swipe layout is shown and hidden with it.
     */
    public void setupErrorView(int errorViewId, int viewDataId, int errorContainerId) {
        setupErrorView(errorViewId, viewDataId);
        mErrorContainer = findViewById(errorContainerId);
    }

    public boolean isStateErrorVisible() {
        return stateErrorVisible;
    }

    public void hideErrorView() {
        stateErrorVisible = false;
        // The data view is optional, but the container and the error view are dereferenced
        // directly, so setupErrorView must run first.
        if (mViewData != null) {
            mViewData.setVisibility(View.VISIBLE);
        }
        mErrorContainer.setVisibility(View.GONE);
        mErrorView.setSubtitle(null);
        mErrorView.setRetryText(null);
    }

    public void showErrorView(String message, ErrorView.RetryListener retryListener) {
        // showEmptyView clears the error flag, so the flag is set again after the call.
        showEmptyView(message, getString(R.string.app_error_view_retry), retryListener);
        stateErrorVisible = true;
    }

    public void showErrorView(ErrorMessage errorMessage, String defaultMessage, ErrorView.RetryListener retryListener) {
        // ErrorMessage chooses between its own text and defaultMessage.
        showErrorView(errorMessage.getMessageOrDefault(defaultMessage), retryListener);
    }

    public void showEmptyView(String message) {
        showEmptyView(message, null, null);
    }

    public void showEmptyView(String message, String retryMessage, ErrorView.RetryListener retryListener) {
        stateErrorVisible = false;
        if (mViewData != null) {
            mViewData.setVisibility(View.GONE);
        }
        mErrorContainer.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(message);
        mErrorView.setRetryText(retryMessage);
        mErrorView.setRetryListener(retryListener);
        // Without a listener the retry button is hidden; that is the difference between the plain
        // empty state and the error state.
        mErrorView.setRetryVisible(retryListener != null);
    }

    public void showErrorToast(Context context, ErrorMessage errorMessage, String defaultMessage) {
        Toast.makeText(context, errorMessage.getMessageOrDefault(defaultMessage), Toast.LENGTH_LONG).show();
    }
}
