/*
 * Debounces autocomplete lookups. setQuery cancels any posted run and reposts this object 50 ms
 * later, so only a query left unchanged for that long is sent. run sends it as the query form
 * field. consumeResult drops replies that arrive after the query was cleared or cut to one
 * character.
 */
package selrilix.android.sparpionierbase.network.general;

import android.os.Handler;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public abstract class DelayedAutoCompleteRequest extends ApiRequest<List<String>> implements Runnable {

    private Handler handler;
    private String query;
    private boolean queryPending = false;

    protected DelayedAutoCompleteRequest(String urlPart){
        super(urlPart, new TypeToken<List<String>>(){}.getType());
        // Handler() binds to the Looper of the constructing thread, so instances must be created
        // on a thread that has one, such as the main thread.
        handler = new Handler();
    }

    public synchronized void setQuery(String query){
        handler.removeCallbacksAndMessages(null);

        this.query = query;
        // Example: typing "m", "mi" and "mil" within 50 ms of each other sends only "mil"; "m"
        // alone sends nothing.
        if(this.query != null && this.query.length() > 1){
            // the request is only sent once the query has not changed for a short time
            queryPending = true;
            handler.postDelayed(this, 50);
        }else{
            queryPending = false;
        }
    }

    @Override
    public synchronized void run() {
        cancelAll();

        if(this.query == null || this.query.length() <= 1){
            this.query = null;
            return;
        }

        FormParams params = new FormParams();
        params.set("query", this.query);
        deliver(params);

        // Cleared after sending, so a later run without a new setQuery does nothing.
        this.query = null;
    }

    @Override
    protected List<String> consumeResult(List<String> result, boolean fromCache){
        // results arriving after the query was cleared are dropped
        if(!queryPending){
            return null;
        }

        queryPending = false;
        return super.consumeResult(result, fromCache);
    }
}
