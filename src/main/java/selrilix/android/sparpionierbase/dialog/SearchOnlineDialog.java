/*
 * Offers a web search for a product name. Tapping the button area starts an activity with the web
 * search action and the product name as the query. The close icon calls
 * DialogManager.dismissCurrent.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;


public class SearchOnlineDialog extends BaseDialog {

    private final String productName;

    public SearchOnlineDialog(Activity activity, String productName) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.productName = productName;
        setContentView(R.layout.dialog_searchonline);

       ((ImageView)findViewById(R.id.dialogMessage2Close)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogManager.dismissCurrent();
                    }
                }
        );

        // The whole button layout is the click target, and starting the search leaves this dialog
        // open.
        findViewById(R.id.dialogSearchOnlineBtnLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches through getActivity, so the search starts from the activity the dialog
                // is currently bound to.
                getActivity().startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, productName));
            }
        });
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        // Only the product name is needed to rebuild the dialog for another activity.
        return new SearchOnlineDialog(activity, productName);
    }
}
