/*
 * Sends the device's current time in milliseconds as currentTime to the payload endpoint and
 * expects a String back.
 */
package selrilix.android.sparpionierpro.loader;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

public class DeveloperPayloadRequest extends ApiRequest<String> {

    public DeveloperPayloadRequest() {
        super("developerPayload.php", String.class);
    }

    public void sendTimeRequest() {
        FormParams params = new FormParams();
        params.set("currentTime", String.valueOf(System.currentTimeMillis()));
        deliver(params);
    }

}
