/*
 * Sends an error report with the type and comment as given, the info object serialized to JSON
 * with Gson, an optional market rating and a fixed os value of android. The reply is decoded as an
 * Integer.
 */
package selrilix.android.sparpionierbase.network.general;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

import com.google.gson.Gson;

public class ErrorReportRequest extends ApiRequest<Integer> {

    public ErrorReportRequest(){
        super("reportError.php", Integer.class);
    }

    public void sendReport(String type, String comment, Object info, String marketRating){
        Gson gson = new Gson();

        FormParams params = new FormParams();
        params.set("type", type);
        params.set("info", gson.toJson(info));
        params.set("comment", comment);

        if(marketRating != null){
            params.set("marketrating", marketRating);
        }

        params.set("os", "android");
        deliver(params);
    }
}
