/*
 * Gson target pairing nearby gas stations and markets. Both lists start empty, so a response
 * lacking either key yields an empty list rather than null.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class NearbyResults {

	@SerializedName("mGasStationList")
	private List<GasStation> gasStationList = new ArrayList<>();

	@SerializedName("mMarketList")
	private List<Market> marketList = new ArrayList<>();

	public List<GasStation> getGasStationList() {
		return gasStationList;
	}
	
	public List<Market> getMarketList() {
		return marketList;
	}
}
