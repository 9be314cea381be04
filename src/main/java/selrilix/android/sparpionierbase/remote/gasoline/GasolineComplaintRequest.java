/*
 * Sends a user complaint about a gas station to the server as a form post and expects an Integer
 * reply; the station is identified by its id together with its version, and the complaint type
 * goes as the enum constant's name.
 */
package selrilix.android.sparpionierbase.remote.gasoline;

import selrilix.android.sparpionierbase.gasoline.Complaint;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

public class GasolineComplaintRequest extends ApiRequest<Integer>
{
    public GasolineComplaintRequest()
    {
        super( "sendGasolineComplaint.php", Integer.class );
    }

    /**
     * A price takes precedence over the note, so when a price is present the note is not sent;
     * with neither set, only the station fields and the complaint type go out.
     */
    public void sendComplaint(Complaint complaint)
    {
        FormParams params = new FormParams();
        params.set("gasStationID", complaint.getStation().getId());
        params.set("gasStationVersion", String.valueOf(complaint.getStation().getVersion()));
        params.set("complaintType", complaint.getComplaintType().name());

        if (complaint.getPrice() != null)
            params.set("price", String.valueOf(complaint.getPrice()));

        else if (complaint.getNote() != null)
            params.set("content", complaint.getNote());

        deliver(params);
    }
}
