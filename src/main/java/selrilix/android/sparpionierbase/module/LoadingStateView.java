/*
 * Switches between a loading indicator and a reload/error view found by id in a root view, and
 * wires the reload view to a retry callback. bindViews must run before showState or showError,
 * since both use the views it looks up.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.R;

import android.view.View;
import android.widget.TextView;

import selrilix.android.sparpionierbase.main.AppLog;

public class LoadingStateView {

    public static enum LoadingState {LOADING, RELOAD, FINISHED}

    private int loadingViewId;
    private int reloadViewId;
    private int errorTextId;
    private View loadingView;
    private View reloadView;
    private TextView errorText;
    private RetryCallback retryCallback;

    /**
     * Only the ids are stored here; the views themselves are looked up later in bindViews.
     */
    public LoadingStateView(int loadingViewId, int reloadViewId, int errorTextId, RetryCallback retryCallback) {
        this.loadingViewId = loadingViewId;
        this.reloadViewId = reloadViewId;
        this.errorTextId = errorTextId;
        this.retryCallback = retryCallback;
    }

    public void bindViews(View rootView) {
        loadingView = rootView.findViewById(loadingViewId);
        reloadView = rootView.findViewById(reloadViewId);
        errorText = (TextView) rootView.findViewById(errorTextId);
    }

    public void showState(LoadingState state) {
        int loading, reload;

        if (state == LoadingState.LOADING) {
            reload = View.GONE;
            loading = View.VISIBLE;
        } else if (state == LoadingState.RELOAD) {
            reload = View.VISIBLE;
            loading = View.GONE;
        } else {
            // FINISHED, or any other value, hides both views.
            reload = View.GONE;
            loading = View.GONE;
        }

        loadingView.setVisibility(loading);
        reloadView.setVisibility(reload);
    }

    public void showError(String message) {
        showState(LoadingState.RELOAD);
        // A null message falls back to the default error string.
        if (message == null)
            errorText.setText(R.string.error_default);
        else
            errorText.setText(message);

        // The click listener is replaced on each call. A tap switches back to LOADING before
        // calling onRetry; with no callback set, only an error is logged.
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showState(LoadingState.LOADING);
                if (retryCallback != null) {
                    retryCallback.onRetry();
                } else {
                    AppLog.error(this, "Loading Listener is not set!");
                }
            }
        });
    }

    public interface RetryCallback {
        void onRetry();
    }
}
