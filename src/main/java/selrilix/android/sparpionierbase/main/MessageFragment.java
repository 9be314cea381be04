/*
 * Displays one message, optionally under a title, taken from the fragment arguments. The two
 * factory methods store either resource ids or literal text. getError and getTitle read these
 * back, checking resource ids before text. onCreateView picks the view with or without a title
 * depending on whether getTitle returns null.
 */
package selrilix.android.sparpionierbase.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;

public class MessageFragment extends BaseFragment {
    public static MessageFragment newInstanceWithResId(Integer resourceId, int description) {
        MessageFragment frag = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt("msgId", description);
        // A null resourceId leaves the title key out, so getTitle returns null and the view
        // without a title is used.
        if (resourceId != null)
            args.putInt("titleId", resourceId);
        frag.setArguments(args);
        return frag;
    }

    public static MessageFragment newInstanceWithText(CharSequence resourceId, CharSequence description) {
        MessageFragment frag = new MessageFragment();
        Bundle args = new Bundle();
        args.putCharSequence("msg", description);
        if (resourceId != null)
            args.putCharSequence("title", resourceId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getTitle() == null)
            super.createSimpleView(inflater, container, savedInstanceState, R.layout.fragment_message);
        else
            super.createViewWithTitle(inflater, container, savedInstanceState, 0, R.layout.fragment_message, getTitle());

        ((TextView) rootView.findViewById(R.id.message_view)).setText(getError());
        return rootView;
    }

    public CharSequence getError() {
        // With neither message key present, the view shows empty text rather than failing.
        if (getArguments().containsKey("msgId"))
            return getText(getArguments().getInt("msgId"));
        else if (getArguments().containsKey("msg"))
            return getArguments().getCharSequence("msg");
        else
            return "";
    }

    public String getTitle() {
        if (getArguments().containsKey("titleId"))
            return getString(getArguments().getInt("titleId"));
        else if (getArguments().containsKey("title"))
            return getArguments().getString("title");
        else
            return null;
    }
}
