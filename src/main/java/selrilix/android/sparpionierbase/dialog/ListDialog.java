/*
 * Shows a titled list of strings. Item clicks go straight to the listener, which is also an
 * AdapterView.OnItemClickListener. onConfirmed fires when the close icon is pressed and also when
 * BaseDialog reports a cancel. Title, items and listener are kept so createForActivity can rebuild
 * the dialog.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import selrilix.android.sparpionierbase.R;

public class ListDialog extends BaseDialog
{

    /**
     * One object handles both item clicks and the end of the dialog through onConfirmed.
     */
    public interface ListDialogListener extends AdapterView.OnItemClickListener
    {
        void onConfirmed();
    }

    private CharSequence title;
    private List<String> items;
    private ListDialogListener listener;

    public ListDialog(Activity activity, CharSequence title, List<String> items, ListDialogListener dialogListener)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.title = title;
        this.items = items;
        this.listener = dialogListener;

        setContentView(R.layout.dialog_list);

        TextView textTitleView = (TextView) findViewById(R.id.dialogListTitle);
        textTitleView.setText(title);

        ListView listView = (ListView) findViewById(R.id.dialogListList);
        // Strings are added to the adapter one at a time, so changes made later to the items list
        // do not show until the dialog is rebuilt.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(activity, R.layout.one_line_string);
        for (String item : items)
        {
            listAdapter.add(item);
        }
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this.listener);


        // Schließen Button
        //
        ImageView closeButton = (ImageView) findViewById(R.id.dialogListClose);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed before onConfirmed runs.
                DialogManager.dismissCurrent();
                ListDialog.this.listener.onConfirmed();
            }
        });

        // A cancel also ends in onConfirmed, so the listener is told the same way however the
        // dialog closes.
        setCancelCallback(new CancelCallback()
        {
            @Override
            public void onCancelled(Activity activity)
            {
                ListDialog.this.listener.onConfirmed();
            }
        });

    }


    @Override
    public BaseDialog createForActivity(Activity activity)
    {
        return new ListDialog(activity, title, items, listener);
    }
}
