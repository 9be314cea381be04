package selrilix.android.sparpionierbase.map.marker.listener;

/**
 * Interface for TapLayer users to react on tap interactions via onTapped()
 */
public interface TapCallback {
	/**
	 * Called for each tap a TapLayer receives.
	 */
	public void onTapped();
}
