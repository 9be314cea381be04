/*
 * Base class for start-up dialogs that share one layout with a close icon. Each runs a
 * caller-supplied action whenever the dialog is dismissed. The dialog registers itself as its own
 * dismiss listener, so the action runs both after DialogManager.dismissCurrent and after any other
 * dismissal. Subclasses can read the action back through getOnDismissAction.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;


abstract public class StartupDialog extends BaseDialog implements DialogInterface.OnDismissListener {
    private Runnable onDismissAction;

    public StartupDialog(Activity activity, Runnable onDismissAction) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_startup);

        this.onDismissAction = onDismissAction;

        ((ImageView)findViewById(R.id.dialogClose)).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.dismissCurrent();
                }
            }
        );

        // Because the dialog listens to itself, onDismiss covers every way it is dismissed, not
        // only the close icon.
        setOnDismissListener(this);
    }

    public void onDismiss(DialogInterface dlg) {
        onDismissAction.run();
    }

    /**
     * Lets a subclass hand the same action on to another instance.
     */
    protected Runnable getOnDismissAction() {
        return onDismissAction;
    }
}
