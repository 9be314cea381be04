package selrilix.android.sparpionierpro.offer;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

/**
 * Tankstellendetails; "als Adresse setzen" macht die Tankstelle zum Standort der App.
 */
public class GasolineDetailFragment extends selrilix.android.sparpionierbase.gasoline.GasolineDetailFragment {

    @Override
    protected void setStationAsAddress() {
        // Both address lines joined by ", " form the place's text, placed at the station's
        // coordinates.
        AppUtils.setLocation(new GeoPlace(station.getAddress1() + ", " + station.getAddress2(), station.getLatitude(), station.getLongitude()));
    }
}
