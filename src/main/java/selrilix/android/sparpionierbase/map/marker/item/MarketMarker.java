/*
 * Map marker for one market. Its bubble shows the short name, full name and an offer-count
 * subtitle in white. Icon and callout taps go to the MarkerListener with the market's secId, as
 * info and detail clicks.
 */
package selrilix.android.sparpionierbase.map.marker.item;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import selrilix.android.sparpionierbase.map.marker.InfoBubble;
import selrilix.android.sparpionierbase.map.marker.MarkerManager;
import selrilix.android.sparpionierbase.map.marker.listener.MarkerListener;
import selrilix.android.sparpionierbase.ads.Market;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;

/**
 * Dieser InfoMarker bindet ein Maerkte-Callout mit einer Position, einer Bitmap und einem Stil ein.
 *
 * @see IconLayer
 * @see InfoBubble
 * @see MarkerManager
 */
public class MarketMarker extends SelectableMarker {
    private final Market market;
    private final MarkerListener listener3;

	
	public MarketMarker(Market market, Bitmap backgroundBitmap, Drawable mode, MarkerListener listener, MarkerManager markerManager) {
		// The subtitle text is fixed at construction, so a changed offer count needs a new marker.
		super(new LatLong(market.getLatitude(), market.getLongitude()),
			  new InfoBubble(market.getShortName(), market.getName(), markerSubtitle(market.getOffers()), backgroundBitmap, mode, Color.WHITE, 0.5f, 0.5f, 0.97f, 52),
			  markerManager);
		this.market = market;
		this.listener3 = listener;
	}

	
	public Market getMarket() {
		return market;
	}
	

	@Override
	public String getLabel() {
		return market.getShortName();
	}


	@Override
	public String getId() {
		// The secId also serves as the marker id, which MarkerManager compares with selectedId and
		// uses to restore a selection after a reload.
		return market.getSecId();
	}


	@Override
	protected void onCalloutTapped(int index) {
		listener3.onDetailClicked(market.getSecId());
	}

	
	@Override
	protected void onIconTapped(int index) {
		listener3.onInfoClicked(market.getSecId());
	}
}
