/*
 * Shows a mapsforge map set up from stored settings, fragment arguments and the current location,
 * then loads a server-backed map data store off the main thread. onCreateView sets zoom, center
 * and the zoom buttons and starts a MapLoaderTask. That task's onLoadResult adds the tile renderer
 * layer, builds the MarkerManager with market and gasoline listeners, and wires touch and tap
 * handling. updateCenter keeps the location field in step with the map center and passes it to the
 * marker manager. The destroyed flag, set in onDestroy, makes a late load result close its store
 * instead of touching views; subclasses supply showSpecialOffers.
 */
package selrilix.android.sparpionierbase.map;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.FileCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.gasoline.GasolineDetailFragment;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.LocationMenuFragment;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.datastore.ServerMapDataStore;
import selrilix.android.sparpionierbase.map.marker.MarkerManager;
import selrilix.android.sparpionierbase.map.marker.TapLayer;
import selrilix.android.sparpionierbase.map.marker.listener.MarkerListener;
import selrilix.android.sparpionierbase.map.marker.listener.TapCallback;
import selrilix.android.sparpionierbase.market.MarketDetailFragment;
import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierbase.module.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public abstract class MapFragmentBase extends LocationMenuFragment {
	private LoadingStateView loadingOverlay;
	private GeoPlace location;
	private MapView mapView;
	private MarkerManager overlayManager;
	/**
	 * Key-value store for this screen that holds the zoom level; it is loaded in onCreateView,
	 * saved in onPause and handed to the MarkerManager.
	 */
	private FileCache settings = new FileCache("MapsForgeActivity");

	/**
	 * Set in onDestroy so that a MapLoaderTask finishing afterwards discards its result instead of
	 * touching released views.
	 */
	private boolean destroyed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.createViewWithTitleRes(inflater, container, savedInstanceState,
				3,
				R.layout.fragment_map,
				R.string.label_map);

		// When isViewInflated() reports false, the existing rootView is returned as is and none of
		// the map setup below runs again.
		if (!isViewInflated()) {
			return rootView;
		}

		settings.load();

		// Center priority: a gpsLocation argument overrides the app's current location, and fixed
		// fallback coordinates are used when neither has coordinates.
		location = AppUtils.getLocation();

		if (this.getArguments().containsKey("gpsLocation")) {
			location = (GeoPlace) this.getArguments().getSerializable(
					"gpsLocation");
			// One-shot arguments are removed once read, so a later view creation does not apply
			// them again.
			this.getArguments().remove("gpsLocation");
		}

		if (GeoPlace.isMissingCoordinates(location)) {
			location = new GeoPlace("", 52.510371d, 13.389941d);
		}

		// set default zoom
		if (settings.get("zoom", Integer.class) == null) {
			settings.put("zoom", 15);// default to 15
			settings.save();
		}

		mapView = (MapView) rootView.findViewById(R.id.mapview);
		// The stored zoom is clamped to 12..17 for the start view: 15 stays 15, 20 becomes 17, and
		// a missing value falls to 0 and then to 12.
		Byte zoom = settings.get("zoom", Byte.class);
		if (zoom == null) {
			zoom = 0;
		}
		byte mapZoom = (byte) Math.max(12, Math.min(17, zoom));
		mapView.setZoomLevel(mapZoom);

		LatLong center = location.toLatLong();

		// An explicit map center needs both argument keys; with only one of them, the center stays
		// at the location chosen above.
		if (this.getArguments().containsKey("mapCenterLatitude")
				&& this.getArguments().containsKey("mapCenterLongitude")) {
			double mapLatitude = this.getArguments().getDouble(
					"mapCenterLatitude");
			double mapLongitude = this.getArguments().getDouble(
					"mapCenterLongitude");

			center = new LatLong(mapLatitude, mapLongitude);

			this.getArguments().remove("mapCenterLatitude");
			this.getArguments().remove("mapCenterLongitude");
		}

		this.mapView.getModel().mapViewPosition.setCenter(center);

		// After startup the user may zoom between 10 and 18, a wider range than the 12..17 start
		// range.
		this.mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 10);
		this.mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 18);

		((ZoomControls) rootView.findViewById(R.id.zoomControls))
				.setOnZoomInClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapView.getModel().mapViewPosition.zoomIn();
					}
				});

		((ZoomControls) rootView.findViewById(R.id.zoomControls))
				.setOnZoomOutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapView.getModel().mapViewPosition.zoomOut();
					}
				});

		// hide buildin zoom controls
		this.mapView.setBuiltInZoomControls(false);

		TextView contribute = (TextView) this.rootView
				.findViewById(R.id.mapcontribute);
		contribute.setMovementMethod(LinkMovementMethod.getInstance());
		contribute.setText(Html.fromHtml(this
				.getString(R.string.fragment_map_mapcontribute_standardtext)));

		// Retry starts a fresh MapLoaderTask with the map's current zoom level.
		this.loadingOverlay = new LoadingStateView(
				R.id.loading_overlay,
				R.id.reload_overlay,
				R.id.error_status, new LoadingStateView.RetryCallback() {
					@Override
					public void onRetry() {
						new MapLoaderTask().execute(mapView.getZoomLevel());
					}
				});
		this.loadingOverlay.bindViews(rootView);
		// The overlay shows LOADING until onLoadResult switches it to FINISHED or to the timeout
		// error.
		this.loadingOverlay.showState(LoadingStateView.LoadingState.LOADING);
		new MapLoaderTask().execute(mapView.getZoomLevel());

		return rootView;
	}

	/**
	 * Builds the ServerMapDataStore on a background thread and applies the result on the main
	 * thread; mapStore carries the store from one step to the other.
	 */
	private class MapLoaderTask extends AsyncTask<Byte, Void, Boolean> {
		MapDataStore mapStore;

		@Override
		protected Boolean doInBackground(Byte... params) {
			return loadMap(params);
		}

		@Override
		protected void onPostExecute(Boolean data) {
			onLoadResult(data);
		}

		protected Boolean loadMap(Byte... params) {
			// Stays false when no tile server is configured, when the fragment is detached or when
			// an IOException occurs; it becomes true only after the store is created.
			Boolean result = false;
			try {
				if ((ServerConfig.getTileServers() != null)
						&& (!ServerConfig.getTileServers().isEmpty())) {
					Activity activity = getActivity();
					if (activity == null) {
						return result;
					}
					final ActivityManager activityManager = (ActivityManager) activity
							.getSystemService(Context.ACTIVITY_SERVICE);
					// The memory class is in megabytes, so a class of 64 gives 64 * 0.1 / 0.6 =
					// 10.67, truncated to 10.
					int cacheSize = (int) ((activityManager.getMemoryClass() * 0.1) / 0.6);
					// Only the first configured tile server is used, together with the current
					// location and the requested zoom.
					mapStore = new ServerMapDataStore(
							(String) ServerConfig.getTileServers().get(0), location
									.toLatLong(), params[0], cacheSize);

					AppLog.info(this, "In Memory Base Cache Size: " + cacheSize);

					result = true;
				}
			} catch (IOException e) {
				result = false;
			}

			return result;
		}

		protected void onLoadResult(Boolean result) {
			// After destruction, a successfully created store is closed here because no renderer
			// layer will take it over.
			if (destroyed) {
				if (result) {
					mapStore.close();
				}
				return;
			}
			if (!result) {
				loadingOverlay.showError(AppUtils
						.getAppContext()
						.getString(R.string.remote_error_timeout));
			} else {
				// The renderer layer reads from mapStore and keeps rendered tiles in the cache
				// built by createTileCache.
				TileRendererLayer tileRendererLayer = new TileRendererLayer(
						createTileCache(), mapStore, mapView.getModel().mapViewPosition,
						false, true, false, AndroidGraphicFactory.INSTANCE);

				tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
				mapView.getLayerManager().getLayers().add(tileRendererLayer);

				View loadIcon = rootView
						.findViewById(R.id.mapLoadIndicator);
				View errorIcon = rootView
						.findViewById(R.id.mapErrorIndicator);
				// The first MarkerListener opens market detail pages and the second opens gasoline
				// detail pages. In each, onDetailClicked differs from onInfoClicked only by the
				// extra true argument passed to the page group.
				overlayManager = new MarkerManager(mapView, loadIcon, errorIcon,
						settings, new MarkerListener() {
							@Override
							public void onInfoClicked(String markerId) {
								MarketDetailFragment nextPage = AppUtils.getPageGroup().getMarketFragment(markerId);
								tracker.showFragment(nextPage, false);
							}

							@Override
							public void onDetailClicked(String markerId) {
								MarketDetailFragment nextPage = AppUtils.getPageGroup().getMarketFragment(markerId, true);
								tracker.showFragment(nextPage, false);
							}
						}, new MarkerListener() {
							@Override
							public void onInfoClicked(String markerId) {
								GasolineDetailFragment nextPage = AppUtils.getPageGroup().getGasolineFragment(markerId);
								tracker.showFragment(nextPage, false);
							}

							@Override
							public void onDetailClicked(String markerId) {
								GasolineDetailFragment nextPage = AppUtils.getPageGroup().getGasolineFragment(markerId, true);
								tracker.showFragment(nextPage, false);
							}
						});

				// With a markedID argument, that marker is preselected and the own-location marker
				// comes from the app location, or is cleared when that location has no
				// coordinates. Without the argument, the map center is used as the own location.
				if (getArguments().containsKey("markedID")) {
					overlayManager.setSelectedId(getArguments().getString("markedID"));
					GeoPlace markedLocation = AppUtils.getLocation();
					if (!GeoPlace.isMissingCoordinates(markedLocation)) {
						overlayManager.setMyLocation(markedLocation.toLatLong());
					}else {
						overlayManager.setMyLocation(null);
					}
				} else {
					overlayManager.setMyLocation(mapView.getModel().mapViewPosition.getCenter());
				}

				// While dragging, onCenterChanged gets force false, and when the finger lifts it
				// gets force true.
				mapView.addTouchListener(new MapView.TouchListener() {
					@Override
					public void onMove() {
						updateCenter(false);
					}

					@Override
					public void onRelease() {
						updateCenter(true);
					}
				});
				// A tap on the map resumes the marker manager.
				mapView.getLayerManager().getLayers().add(
						new TapLayer(new TapCallback() {
							@Override
							public void onTapped() {
								overlayManager.resume();
							}
						}));
				// A forced initial update hands the starting center to the marker manager before
				// any touch happens.
				updateCenter(true);

				loadingOverlay.showState(LoadingStateView.LoadingState.FINISHED);
			}
		}
	}

	@Override
	public void onLocationSelected(GeoPlace place) {
		super.onLocationSelected(place);
		// Ignored until the map has loaded, since updateCenter needs both mapView and
		// overlayManager.
		if (mapView == null || overlayManager == null || place == null) {
			return;
		}
		mapView.getModel().mapViewPosition.setCenter(place.toLatLong());
		overlayManager.setMyLocation(place.toLatLong());
		updateCenter(true);
	}

	@Override
	public void onPause() {
		// Persists settings changes whenever the fragment leaves the foreground.
		settings.save();
		super.onPause();
	}

	/**
	 * Copies the map center into location, which a later MapLoaderTask retry uses as the store
	 * position, and forwards it to the marker manager; callers must ensure overlayManager exists.
	 */
	private void updateCenter(boolean force) {
		LatLong center = mapView.getCenter();
		location = new GeoPlace(center.latitude, center.longitude);
		overlayManager.onCenterChanged(center, force);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before the views are torn down, so an in-flight loader sees it in onLoadResult.
		destroyed = true;
		if (mapView != null) {
			this.mapView.destroyAll();
		}
		if (overlayManager != null) {
			overlayManager.destroy();
		}
		System.gc();
	}
	
	/**
	 * Returns an empty list until the map has loaded and the marker manager exists.
	 */
	protected List<String> getMarketIds() {
		return overlayManager == null ? new ArrayList<String>() : overlayManager.getMarketIds();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_overflowmenu_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The map error report dialog is given the current map center.
		if (id == R.id.menu_reportMapError) {
			DialogManager.showFeedbackDialog(
					R.string.errorReportMapTitle,
					R.array.errorReportMapType,
					R.array.errorReportMapInfo,
					mapView.getCenter());
			return true;
		}
		if (id == R.id.menu_mapSpecialOffers) {
			showSpecialOffers();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	protected abstract void showSpecialOffers();

	/**
	 * Builds a memory tile cache and, when a writable mapsforge directory under the activity cache
	 * dir has a positive estimated size, pairs it with a file system cache in a TwoLevelTileCache.
	 */
	private TileCache createTileCache() {
		TileCache mapTileCache;
		int tileSize = this.mapView.getModel().displayModel.getTileSize();
		double overdrawFactor = this.mapView.getModel().frameBufferModel
				.getOverdrawFactor();
		// The memory size comes from mapsforge's estimate for this screen, tile size and overdraw
		// factor, counted for one map view.
		int cacheSize = Math.round(AndroidUtil.getMinimumCacheSize(
				AppUtils.getAppContext(), tileSize, overdrawFactor, 1));
		AppLog.info(this, "In Memory Cache Size: " + cacheSize);

		TileCache inMemoryTileCache = new InMemoryTileCache(cacheSize);

		File cacheDirectory = getActivity().getCacheDir();
		if (cacheDirectory != null) {
			String fileSystemCacheFilePath = cacheDirectory.getAbsolutePath()
					+ File.separator + "mapsforge";
			File fileSystemCacheDirectory = new File(fileSystemCacheFilePath);
			// The directory is reused if present or created otherwise; if creation fails, the code
			// falls through to the memory-only cache.
			if (fileSystemCacheDirectory.exists()
					|| fileSystemCacheDirectory.mkdir()) {
				int fileSystemCacheSize = AndroidUtil
						.estimateSizeOfFileSystemCache(
								fileSystemCacheFilePath, cacheSize, tileSize);
				if (fileSystemCacheDirectory.canWrite() && fileSystemCacheSize > 0) {
					try {
						AppLog.info(this, "File Cache Size: "
								+ Integer.toString(fileSystemCacheSize));
						FileSystemTileCache fileSystemTileCache = new FileSystemTileCache(
								fileSystemCacheSize, fileSystemCacheDirectory,
								AndroidGraphicFactory.INSTANCE, false);
						mapTileCache = new TwoLevelTileCache(inMemoryTileCache,
								fileSystemTileCache);
						return mapTileCache;
					} catch (IllegalArgumentException e) {
						AppLog.warn(this, e.getMessage());
					}
				}
			}
		}

		// no suitable cache directory
		mapTileCache = inMemoryTileCache;

		return mapTileCache;
	}

}
