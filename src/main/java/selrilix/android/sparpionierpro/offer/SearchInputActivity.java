/*
 * Pro search input: the multi-search menu appears only when the launching intent asks for it, and
 * adding a row starts another instance of this same activity to get that row's term.
 */
package selrilix.android.sparpionierpro.offer;

import android.content.Intent;
import android.view.Menu;

import selrilix.android.sparpionierbase.offer.SearchInputActivity2;
import selrilix.android.sparpionierpro.R;

/**
 * Sucheingabe; in der Mehrfachsuche holt jede neue Zeile ihren Begriff aus einer weiteren
 * Sucheingabe.
 */
public class SearchInputActivity extends SearchInputActivity2 {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A missing extra defaults to false, so single searches get no extra menu; the base menu
        // is added in either case.
        if (getIntent().getBooleanExtra("Enable_Multi", false)) {
            getMenuInflater().inflate(R.menu.actionbar_searchinput, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onAddItem() {
        Intent intent = new Intent(this, SearchInputActivity.class);
        intent.putExtra("Title", getString(R.string.label_search));
        startActivityForResult(intent, 6729);
    }
}
