/*
 * Shows smiley information in a dialog whose layout and headline are resource ids; the short
 * layout and its headline are the default. After inflating, it fills the smileyInfoEmoticons
 * container through AppUtils.showSmileyInfo. It wires the close icon to
 * DialogManager.dismissCurrent and, only when the layout has one, an extra button to
 * DialogManager.showStatusDialog(true). Both ids are kept so createForActivity can rebuild the
 * same variant.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class SmileyInfoDialog2 extends BaseDialog {
    private int layoutRes;
    private int headlineRes;

    public SmileyInfoDialog2(Activity activity) {
        // Default variant: the short smiley info layout with its emoticon headline.
        this(activity, R.layout.dialog_smileyinfo_short, R.string.dialog_smileyinfoshort_emoticons_headline);
    }

    public SmileyInfoDialog2(Activity activity, int layoutRes, int headlineRes) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        this.layoutRes = layoutRes;
        this.headlineRes = headlineRes;

        setContentView(this.layoutRes);
        // Whatever layout is chosen must contain a smileyInfoEmoticons view group, because that
        // container is passed in along with the headline id.
        AppUtils.showSmileyInfo(activity, true, false, (ViewGroup)findViewById(R.id.smileyInfoEmoticons), this.headlineRes);

        findViewById(R.id.dialogSmileyInfoClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogManager.dismissCurrent();
                    }
                }
        );

        // Only some layouts have this button; findViewById returns null for the others, so it is
        // wired only when present.
        View b = findViewById(R.id.dialogButton);
        if (b != null) {
            b.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            DialogManager.showStatusDialog(true);
                        }
                    }
            );
        }
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new SmileyInfoDialog2(activity, layoutRes, headlineRes);
    }
}
