/*
 * Shows a loading state until a result fragment is placed into R.id.loading_fragment_holder
 * through setChildFragment or its aliases showResult and showFragment. The owner must call
 * setListener before the view is created, because onCreateView calls notifyListeners, which calls
 * listener.onRetry to start loading. The retry button of the state view calls that same method.
 * Once a child is shown, the listener is cleared, so trackPageEnd stops reporting onDetach, and
 * later ad state changes are forwarded to the child.
 */
package selrilix.android.sparpionierbase.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.module.LoadingStateView;

/**
 * Fragment, welches einen Ladezustand anzeigt, bis es durch das eigentliche Fragment ersetzt wird.
 */
public class LoadingFragment extends BaseFragment {
	private LoadingListener listener;
    private BaseFragment childFragment;
	private LoadingStateView stateView = new LoadingStateView(R.id.loading_overlay,
            R.id.reload_overlay, R.id.error_status,
            new LoadingStateView.RetryCallback() {
        @Override
        public void onRetry() {
            listener.onRetry();
        }
    });

    /**
     * Mache eine Instanz, deren Ansicht einen Titel hat.
     *
     * @return Instanz der Loading Fragment
     */
	public static LoadingFragment withTitle() {
		return createInstance(false);
	}

    /**
     * Mache eine Instanz, deren Ansicht ohne Titel erzeugt wird.
     *
     * @return Instanz des Loading Fragments
     */
	public static LoadingFragment withoutTitle() {
		return createInstance(true);
	}

	public static LoadingFragment newInstance() {
		return withTitle();
	}

	private static LoadingFragment createInstance(boolean withoutTitle) {
		LoadingFragment frag = new LoadingFragment();
		Bundle args = new Bundle();
		// Key "0" holds whether the title bar is left out. onCreateView reads it with a default of
		// false, so missing arguments give a view with a title.
		args.putBoolean("0", withoutTitle);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		boolean withoutTitle = getArguments().getBoolean("0", false);
        if(withoutTitle) {
			super.createSimpleView(inflater, container, savedInstanceState, R.layout.fragment_loading);
        } else {
            super.createViewWithTitleRes(inflater, container, savedInstanceState, 0,
                    R.layout.fragment_loading, R.string.label_loading);
        }
		
		// If the base class did not inflate a view, the method returns early, without binding the
		// state view or starting a load through the listener.
		if(!isViewInflated())
			return rootView;
		
        stateView.bindViews(rootView);
        stateView.showState(LoadingStateView.LoadingState.LOADING);
		
		notifyListeners();
		
		return rootView;
	}

    public void setListener(LoadingListener listener) {
        this.listener = listener;
    }

    public void notifyListeners() {
        listener.onRetry();
    }
    
	/**
     * Ersetze diesen Fragment durch einen anderen
     *
     * @param child Fragment, welches den Fragment ablösen soll
     */
    public void setChildFragment(BaseFragment child) {
    	// If showing the child throws IllegalStateException, the user-abort message is shown
    	// instead; if that throws too, the call returns silently. In both cases the listener and
    	// childFragment stay unchanged and the state never becomes FINISHED.
    	try {
    		showChildFragment(R.id.loading_fragment_holder, child);
    	} catch(IllegalStateException e) {
    		try {
                stateView.showError(getString(R.string.user_abort));
                return;
    		} catch(IllegalStateException e1) {
    			return;
    		}
    	}
    	stateView.showState(LoadingStateView.LoadingState.FINISHED);
		// Clearing the listener marks loading as done, so trackPageEnd no longer calls onDetach.
		listener = null;
		this.childFragment = child;
    }

    public void showResult(BaseFragment child) {
        setChildFragment(child);
    }

    public void showFragment(BaseFragment child) {
        setChildFragment(child);
    }

	@Override
	public void onAdStateChanged(boolean hasAd) {
		// Before a child has been shown, ad changes are ignored.
		if(childFragment != null)
			childFragment.onAdStateChanged(hasAd);
	}

	public void showError(String errorMessage) {
        stateView.showError(errorMessage);
    }

	@Override
	public void trackPageEnd() {
		// A listener that is still set means loading never finished, so the owner is told that the
		// page was left.
		if(listener != null)
			listener.onDetach();
			
		super.trackPageEnd();
	}


	public interface LoadingListener {

        void onRetry();

        void onDetach();
    }
}
