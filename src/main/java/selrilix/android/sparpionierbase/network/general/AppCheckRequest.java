/*
 * Posts an empty form to the app-check endpoint through ApiRequest's deliver and decodes the reply
 * as AppConfig.
 */
package selrilix.android.sparpionierbase.network.general;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.ads.AppConfig;

public class AppCheckRequest extends ApiRequest<AppConfig> {

    public AppCheckRequest(){
        super("checkApp_3nwe12.php", AppConfig.class);
    }

    public void requestStatus(){
        deliver(new FormParams());
    }
}
