package selrilix.android.sparpionierbase.map.marker.listener;

/**
 * Callbacks for taps on a marker's icon or callout.
 */
public interface MarkerListener {
	/**
	 * id is a market secId or a station id.
	 */
	public void onInfoClicked(String id);
	public void onDetailClicked(String id);

}
