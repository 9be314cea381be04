/*
 * Asks the user to turn on location. Accept removes the dialog and opens the system location
 * settings for a result, while deny, the close view and the back key remove it and call the
 * callback. Content is set in the constructor, so the views are wired there.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;

public class GpsDialog extends BaseDialog {

    private Callback callback;

    private CharSequence title;
    private CharSequence message;
    private boolean denyEnabled = true;

    public GpsDialog(Activity activity, CharSequence title, CharSequence message, boolean denyEnabled, Callback callback) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_gps);

        // A null callback becomes a no-op, so the close paths can call it without checks and
        // copies keep a non-null one.
        if (callback != null)
            this.callback = callback;
        else {
            this.callback = new Callback() {
                @Override
                public void onClosed() {

                }
            };
        }

        this.title = title;
        this.message = message;
        this.denyEnabled = denyEnabled;

        TextView titleText = (TextView) findViewById(R.id.dialogGPSTitle);
        titleText.setText(this.title);

        TextView messageText = (TextView) findViewById(R.id.dialogGPSMessage);
        messageText.setText(this.message);


        View.OnClickListener onAccept = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Accept does not call onClosed; the outcome comes back through the activity's
                // result for that request code.
                DialogManager.dismissCurrent();
                // Open the location settings, request code 12346
                getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 12346);
            }
        };

        View.OnClickListener close = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogManager.dismissCurrent();
                GpsDialog.this.callback.onClosed();

            }
        };

        this.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only events with repeat count 0 act, so holding back does not close repeatedly.
                // Returning false leaves the event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    DialogManager.dismissCurrent();
                    GpsDialog.this.callback.onClosed();
                }
                return false;
            }
        });

        findViewById(R.id.dialogGPSAccept).setOnClickListener(onAccept);

        TextView deny = (TextView) findViewById(R.id.dialogGPSDeny);
        // With deny disabled, the button is hidden, but the close view still dismisses the dialog
        // and calls onClosed.
        if (this.denyEnabled)
            deny.setOnClickListener(close);
        else
            deny.setVisibility(View.GONE);

        findViewById(R.id.dialogGPSClose).setOnClickListener(close);
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new GpsDialog(activity, title, message, denyEnabled, callback);
    }

    public interface Callback {
        public void onClosed();
    }
}
