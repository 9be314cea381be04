/*
 * Keeps the map's market, gas-station, cluster and own-location markers in step with results
 * loaded by a MapDetailRequest. When the centre moves far enough, onCenterChanged restores hidden
 * markers and asks the loader to fetch. onSuccess turns the response into typed marker lists.
 * clusterNearbyMarkers then merges markers closer than 30 m into ClusterMarkers and hides their
 * members, and rebuildLayers pushes everything into the OverlayManager. hiddenLayers collects
 * layers that the next forced rebuild must take off the overlay. The shared icon bitmaps are
 * reference counted and must be released by destroy when the map is left.
 */
package selrilix.android.sparpionierbase.map.marker;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.map.MapDetailRequest;
import selrilix.android.sparpionierbase.cache.FileCache;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.MapUtils;
import selrilix.android.sparpionierbase.map.MapView;
import selrilix.android.sparpionierbase.map.marker.item.ClusterMarker;
import selrilix.android.sparpionierbase.map.marker.item.GasolineMarker;
import selrilix.android.sparpionierbase.map.marker.item.MarketMarker;
import selrilix.android.sparpionierbase.map.marker.item.PositionedLayer;
import selrilix.android.sparpionierbase.map.marker.item.SelectableMarker;
import selrilix.android.sparpionierbase.map.marker.item.YouMarker;
import selrilix.android.sparpionierbase.map.marker.listener.MarkerListener;
import selrilix.android.sparpionierbase.ads.GasStation;
import selrilix.android.sparpionierbase.ads.Market;
import selrilix.android.sparpionierbase.ads.NearbyResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;

/**
 * Der MarkerManager verwaltet alle Marker auf der Karte.
 * Nahe beieinander liegende Marker werden zu Clustern zusammengefasst.
 *
 * Die Bitmaps muessen beim Verlassen der Karte in destroy() freigegeben werden.
 *
 * @see OverlayManager
 * @see NearbyResults
 */
public class MarkerManager {
	private final OverlayManager markerLayer;
	private final View errorView, contentView;
	private MapView mapView;
	private FileCache tracker;
	/**
	 * Id of an externally chosen entry; a market or station with this id is drawn with the
	 * own-location bitmap and the marked drawable.
	 */
	private String selectedId;
	
	/**
	 * Public because YouMarker reads it in its constructor; field initializers run in declaration
	 * order, so this must stay above myLocationMarker.
	 */
	public final Bitmap youBitmap = MapUtils.loadIconBitmap(R.drawable.flag_you);
	private final Drawable markedDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.flag_marked_active);
	
	private final Bitmap gasolineBitmap = MapUtils.loadIconBitmap(R.drawable.flag_gasoline);
	private final Drawable gasolineActiveDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.flag_gasoline_active);
	
	private final Bitmap marketBitmap = MapUtils.loadIconBitmap(R.drawable.flag_market);
	/**
	 * Markets without offers reuse the own-location bitmap and marked drawable, so destroy
	 * releases this bitmap only once, through youBitmap.
	 */
	private final Bitmap plainBitmap = youBitmap;
	private final Drawable marketActiveDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.flag_market_active);
	private final Drawable plainDrawable = markedDrawable;
	
	private final Bitmap gasolineGroupBitmap = MapUtils.loadIconBitmap(R.drawable.flag_gasoline_group);
	private final Bitmap marketGroupBitmap = MapUtils.loadIconBitmap(R.drawable.flag_market_group);
	
	private MapDetailRequest loader = new MapDetailRequest();
	private final YouMarker myLocationMarker = new YouMarker(new LatLong(0, 0), this);
	private MarkerListener marketListener, gasolineListener;
	private boolean centerEnabled = true;


	/**
	 * Holds only markers drawn on their own; clustering moves members out of these lists into
	 * hiddenLayers.
	 */
	private List<MarketMarker> marketMarkers = new ArrayList<MarketMarker>();
	private List<GasolineMarker> gasolineMarkers = new ArrayList<GasolineMarker>();
	private List<ClusterMarker> clusterMarkers = new ArrayList<ClusterMarker>();

	private List<PositionedLayer> hiddenLayers = new ArrayList<PositionedLayer>(); // Layer, die beim naechsten Neuaufbau entfernt werden
	/**
	 * Mirrors the content view: showContent sets it to its argument and showError clears it;
	 * onCenterChanged skips small moves only while it is true.
	 */
	private boolean clustered = false;
	
	
	public MarkerManager(MapView mapView, View contentView, View errorView, FileCache tracker, MarkerListener marketListener, MarkerListener gasolineListener) {
		this.mapView = mapView;
		markerLayer = new OverlayManager(this.mapView.getLayerManager().getLayers());
		this.marketListener = marketListener;
		this.gasolineListener = gasolineListener;
		
		this.contentView = contentView;
		this.errorView = errorView;
		this.tracker = tracker;
		
		// laden
		loader.setListener(new ResponseListener<NearbyResults>() {
					@Override
					public void onFailure(String message, boolean isParseError) {
						showError();
					}
		
					@Override
					public void onSuccess(NearbyResults response, boolean isParseError) {
						// The current markers are queued for removal before the lists are rebuilt,
						// so even a null response leaves them queued for the next forced rebuild.
						hiddenLayers.addAll(marketMarkers);
						hiddenLayers.addAll(gasolineMarkers);
						
						if (response == null) {
							MarkerManager.this.showError();
							return;
						}
		
						addMarketMarkers(response.getMarketList());
						addGasolineMarkers(response.getGasStationList());
						// Layers are only rebuilt above zoom level 10; at 10 or below, the new
						// lists are built and clustered but not pushed to the overlay.
						refresh(mapView.getModel().mapViewPosition.getZoomLevel() > 10);
					}
		});
	}


	private void addMarketMarkers(List<Market> marketList) {
		// The selected id is read before clear() so that the same market in the new response comes
		// back selected; oldSelectedId is nulled after the first match, so at most one marker is
		// reselected.
		String oldSelectedId = findSelectedTitle(marketMarkers);
		marketMarkers.clear();
		
		for (Market market : marketList) {
			// A market with 3 offers gets the market bitmap and active drawable, one with 0 gets
			// the plain ones; a match with selectedId then overrides both.
			Bitmap icon = (market.getOffers() > 0) ? marketBitmap : plainBitmap;
			Drawable image = (market.getOffers() > 0) ? marketActiveDrawable : plainDrawable;
			if (market.getSecId().equals(selectedId)) {
				icon = youBitmap;
				image = markedDrawable;
			}
			
			MarketMarker marker = new MarketMarker(market, icon, image, marketListener, this);
			if (marker.getMarket().getSecId().equals(oldSelectedId)) {
				marker.setSelected(true);
				oldSelectedId = null;
			}
			
			marketMarkers.add(marker);
		}
	}
	
	
	private void addGasolineMarkers(List<GasStation> stationList) {
		String oldSelectedId = findSelectedTitle(gasolineMarkers);
		gasolineMarkers.clear();
		
		for (GasStation station : stationList){
			Bitmap bg = gasolineBitmap;
			Drawable marker = gasolineActiveDrawable;
			if (station.getId().equals(selectedId)) {
				bg = youBitmap;
				marker = markedDrawable;
			}

			GasolineMarker latLongMarker = new GasolineMarker(station, bg, marker, gasolineListener, this);
			if (latLongMarker.getStation().getId().equals(oldSelectedId)) {
				latLongMarker.setSelected(true);
				oldSelectedId = null;
			}
			
			gasolineMarkers.add(latLongMarker);
		}
	}


	private String findSelectedTitle(List<? extends SelectableMarker> layerList) {
		for (SelectableMarker layer  : layerList) {
			if (layer.isSelected())
				return layer.getId();
		}
		return null;
	}
	
	
	public void onCenterChanged(LatLong newPosition, boolean isTile) {
		if (isTile)
			tracker.put("mapCenter", newPosition);
		
		if (clustered) {
			if (!loader.hasMovedFar(newPosition))
				return;
			
			loader.cancel();
			// Markers hidden by clustering go back into their type lists, without the selection
			// that grouping gave them. Clusters stay in hiddenLayers, because neither branch
			// matches them.
			for (Iterator<PositionedLayer> iterator = hiddenLayers.iterator(); iterator.hasNext();) {
				Layer layer = iterator.next();
				if (layer instanceof MarketMarker) {
					iterator.remove();
					((MarketMarker) layer).setSelected(false);
					marketMarkers.add((MarketMarker) layer);
				} else if (layer instanceof GasolineMarker) {
					iterator.remove();
					((GasolineMarker) layer).setSelected(false);
					gasolineMarkers.add((GasolineMarker) layer);
				}
			}
		}

		// The boolean from requestIfMoved goes to showContent, which sets clustered and the
		// content view's visibility to match.
		showContent(loader.requestIfMoved(newPosition));
	}

	
	public List<String> getMarketIds() {
		List<String> markerIds = new ArrayList<String>();
		for (MarketMarker marker : marketMarkers)
			markerIds.add(marker.getId());
		return markerIds;
	}
	
	
	public void setMyLocation(LatLong myLocation) {
		// Null takes the own-location marker off the map; any other value moves the one shared
		// instance and adds it again.
		if (myLocation == null) {
			markerLayer.removeItem(myLocationMarker);
		}
		else {
			myLocationMarker.setPosition(myLocation);
			markerLayer.addItem(myLocationMarker);
		}
		
		markerLayer.refreshLayers();
	}
	
	
	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
		// A forced rebuild reuses the current marker objects, so the new id only changes icons
		// once the next response builds new markers.
		rebuildLayers(true);
	}
	
	
	public void selectMarker(SelectableMarker marker) {
		markerLayer.selectItem(marker);
		
		mapView.getModel().mapViewPosition.animateTo(marker.getPosition());
		centerEnabled = false;
		
		onCenterChanged(marker.getPosition(), true);
	}

	
	public void destroy() {
		loader.cancel();
		markerLayer.clearItems();
		markerLayer.refreshLayers();
		
		// Each bitmap loaded by this class gets one decrement; plainBitmap is the same object as
		// youBitmap and is not decremented again.
		youBitmap.decrementRefCount();
		
		gasolineBitmap.decrementRefCount();
		marketBitmap.decrementRefCount();
		
		gasolineGroupBitmap.decrementRefCount();
		marketGroupBitmap.decrementRefCount();
	}
	

	public void resume() {
		if (!centerEnabled) {
			markerLayer.clearSelection();
			centerEnabled = true;
		}
	}

	
	/**
	 * after successful response.
	 */
	private synchronized void refresh(boolean keepLayers) {
		loader.confirmLocation();
		
		// Clustering must run before the rebuild, so that cluster members are already in
		// hiddenLayers and stay off the overlay.
		clusterNearbyMarkers();
		if (keepLayers) rebuildLayers(true);

		showContent(false);
	}

	
	private void rebuildLayers(boolean force) {
		// A forced rebuild first takes every known marker and every queued hidden layer off the
		// overlay, then adds the current lists back.
		if (force) addAllToLayers();
		
		// If several markers are selected, the last one found wins: a selected cluster takes
		// precedence over a station, and a station over a market.
		SelectableMarker marker = null;
		
		for (MarketMarker layer : marketMarkers) {
			if (layer.isSelected()) marker = layer;
			markerLayer.addItem(layer);
		}
		
		for (GasolineMarker layer : gasolineMarkers) {
			if (layer.isSelected()) marker = layer;
			markerLayer.addItem(layer);
		}
		
		for (ClusterMarker layer : clusterMarkers) {
			if (layer.isSelected()) marker = layer;
			markerLayer.addItem(layer);
		}
		
		markerLayer.sortByLatitude();
		markerLayer.refreshLayers();
		
		if (marker != null)
			markerLayer.selectItem(marker);
	}

	
	private void addAllToLayers() {
		markerLayer.removeItems(marketMarkers);
		markerLayer.removeItems(gasolineMarkers);
		markerLayer.removeItems(clusterMarkers);
		markerLayer.removeItems(hiddenLayers);
		hiddenLayers.clear();
	}

	
	private void clusterNearbyMarkers() {
		// Layer zuruecksetzen
		hiddenLayers.addAll(clusterMarkers);
		clusterMarkers = new ArrayList<ClusterMarker>();
		
		List<SelectableMarker> items = new ArrayList<SelectableMarker>();
		items.addAll(marketMarkers);
		items.addAll(gasolineMarkers);
		
		boolean hasClusters = true;
		
		// Repeats passes until one finds no group; each pass builds at most one cluster and then
		// breaks out of the for-each before its iterator sees the removals.
		while (hasClusters) {
			hasClusters = false;
			for (SelectableMarker item : items) {
				// looking for a cluster for this item
				List<SelectableMarker> group = new ArrayList<SelectableMarker>();
				group.add(item);
				
				for (int i = 0; i < items.size(); i++) {
					SelectableMarker candidate = items.get(i);
					
					if (item == candidate) continue;
					// The centroid is recomputed as the group grows, so distance is measured to
					// the middle of the group, not to the first item.
					LatLong groupCentroid = ClusterMarker.computeCentroid(group);
					double distance = MapUtils.distanceMeters(groupCentroid, candidate.getPosition());
		            
		            // Example: a station 20 m from a market joins its group; a third marker must
		            // then lie within 30 m of the mean of those two.
		            if (distance < 30) {
		            	group.add(candidate);
		            	// Grouped markers are flagged selected, queued as hidden, and dropped from
		            	// items and from their type list; onCenterChanged can later restore them
		            	// with selection cleared.
		            	candidate.setSelected(true);
		            	hiddenLayers.add(candidate);
		            	items.remove(i);
		            	if (candidate instanceof MarketMarker)
		            		marketMarkers.remove(candidate);
		            	else if (candidate instanceof GasolineMarker)
		            		gasolineMarkers.remove(candidate);
		            	i = 0; // restart search
		            }
				}
				
				// building a cluster
				if (group.size() > 1) {
					hasClusters = true;
					hiddenLayers.add(item); // add first element too
					if (item instanceof MarketMarker)
						marketMarkers.remove(item);
					else if (item instanceof GasolineMarker)
						gasolineMarkers.remove(item);
					
	            	item.setSelected(true);
					
					// Defaults to the gasoline group look; one market anywhere in the group
					// switches bitmap, drawable and title colour to the market style.
					Bitmap groupBitmap = gasolineGroupBitmap;
					int titleColor = ContextCompat.getColor(AppUtils.getAppContext(), R.color.primary_color);
					Drawable groupDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.flag_gasoline_active);
					for (SelectableMarker element : group) {
						if (element instanceof MarketMarker) { // render market group if one is in it
							groupBitmap = marketGroupBitmap;
							groupDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.flag_market_active);
							titleColor = Color.WHITE;
							break;
						}
					}

					// highest priority first
					Collections.sort(group, ClusterMarker.byPriority());

					// The group is sorted before the cluster is built, so its first entry gives
					// the cluster label and its bubble rows follow priority order.
					ClusterMarker cluster = new ClusterMarker(group, groupBitmap, groupDrawable, titleColor, this);
					clusterMarkers.add(cluster);
					
					break; // restart the scan
				}
			}
		}
	}
	
	
	private void showContent(boolean show) {
		if (clustered != show) {
			clustered = show;
			
			errorView.setVisibility(View.INVISIBLE);
			
			if (clustered)
				contentView.setVisibility(View.VISIBLE);
			else
				contentView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	private void showError() {
		clustered = false;
		contentView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.VISIBLE);
	}
}
