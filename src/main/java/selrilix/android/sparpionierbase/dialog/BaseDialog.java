package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

/**
 * Abstract base class for all dialogs.
 *
 * Cancelling the dialog or pressing the back button calls the cancel callback, if one is set.
 */
public abstract class BaseDialog extends Dialog {
    private CancelCallback cancelCallback = null;
    private Activity activity = null;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Runs for every cancel of this dialog, so the callback fires on touch-outside cancels as well
     * as explicit cancel() calls.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (cancelCallback != null) {
                cancelCallback.onCancelled(activity);
            }
        }
    };

    public BaseDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;

        // Registered here so every subclass gets the cancel-to-callback forwarding without setting
        // it itself.
        setOnCancelListener(cancelListener);
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }
    public CancelCallback getCancelCallback() {
        return cancelCallback;
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * The string resource msg is used as a format pattern with arg as its only argument; the view
     * id must exist in the content view or this throws on the cast result.
     */
    protected void setFormattedText(int id, int msg, String arg) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(String.format(getActivity().getString(msg), arg));
    }

    /**
     * Integer.MAX_VALUE as position always means append after the last row.
     */
    protected void addTickRowById(int id) {
        addTickRowResource(id, Integer.MAX_VALUE);
    }

    protected void addTickRowText(String text) {
        addTickRow(text, Integer.MAX_VALUE);
    }

    /**
     * The row text comes from the application context, not this dialog's activity.
     */
    protected void addTickRowResource(int id, int idx) {
        addTickRow(AppUtils.getAppContext().getString(id), idx);
    }

    /**
     * Adds a row with a tick and the given text to this dialog.
     * @param text the text of the row
     * @param pos the position where it should be inserted (1 == first position)
     */
    protected void addTickRow(String text, int pos) {
        // Rows are stacked inside this RelativeLayout by BELOW rules, so each row's layout params
        // must point at the row above it.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.haekchen_rl);

        View tick = LayoutInflater.from(getContext()).inflate(R.layout.tick_with_text, rl, false);
        // Example: with three rows already present the new row gets id 23; ids are not unique if
        // rows are inserted after others were added.
        tick.setId(rl.getChildCount() + 20); // id derived from the number of rows

        TextView tv = (TextView) tick.findViewById(R.id.dialogHaekchenText);
        tv.setText(text);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boolean isEmpty = rl.getChildCount() == 0;
        // pos is 1-based, so any value past the current row count, such as Integer.MAX_VALUE,
        // appends.
        boolean append = pos >= rl.getChildCount() + 1;
        // The first row, or one inserted at position 1, gets no BELOW rule and sits at the top.
        if (!isEmpty && (pos > 1)) {
            // When inserting at pos, the row above is child pos - 2; e.g. pos 3 places the row
            // below child 1.
            lp.addRule(RelativeLayout.BELOW, rl.getChildAt(append ? rl.getChildCount() - 1: pos - 2).getId());
        }

        tick.setLayoutParams(lp);

        if (append) {
            rl.addView(tick);
        } else {
            rl.addView(tick, pos - 1);
        }

        // need to fix child views which are already placed
        if (!append) {
            RelativeLayout.LayoutParams prevLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            prevLp.addRule(RelativeLayout.BELOW, tick.getId());
            rl.getChildAt(pos).setLayoutParams(prevLp);
        }
    }

    /**
     * Each entry is {string resource id, 1-based position}.
     */
    protected void addTickRows(int resIds[][]) {
        for (int[] row : resIds) {
            addTickRowResource(row[0], row[1]);
        }
    }

    /**
     * The default behavior only dismisses the current dialog.
     *
     * If the cancel callback is set it will be called after the current dialog has been dismissed.
     */
    @Override
    public void onBackPressed() {
        // Dismisses through DialogManager rather than Dialog's default back handling, so the
        // cancel listener does not run and the callback is called only once here.
        DialogManager.dismissCurrent();

        if (cancelCallback != null) {
            cancelCallback.onCancelled(activity);
        }
    }

    /**
     * Rebuilds the dialog for another activity and carries the cancel callback over; the dismiss
     * listener is not copied.
     */
    public BaseDialog copyFor(Activity newActivity) {
        BaseDialog newDialog = createForActivity(newActivity);
        newDialog.setCancelCallback(this.getCancelCallback());
        return newDialog;
    }

    public abstract BaseDialog createForActivity(Activity newActivity);

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // Kept locally because Dialog offers no getter for its dismiss listener.
        super.setOnDismissListener(listener);
        this.dismissListener = listener;
    }

    public OnDismissListener getDismissListener() {
        return dismissListener;
    }

    public interface CancelCallback {
        public void onCancelled(Activity activity);
    }
}
