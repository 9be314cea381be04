/*
 * Requests changelog text for a version: the version number is sent as a form field, and the reply
 * is decoded as a String.
 */
package selrilix.android.sparpionierbase.network.general;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

public class ChangelogRequest extends ApiRequest<String> {

    public ChangelogRequest(){
        super("getChangelog_3Uf9L.php", String.class);
    }

    public void requestVersion(int version){
        FormParams params = new FormParams();
        params.set("version", String.valueOf(version));
        deliver(params);
    }
}
