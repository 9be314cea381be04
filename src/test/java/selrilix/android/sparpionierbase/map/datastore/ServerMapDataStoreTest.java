/*
 * Checks ServerMapDataStore against the tiles path of StubServer. setUp builds a store centred on
 * the market coordinates, tests read tiles computed from coordinates with MercatorProjection, and
 * tearDown closes the store. The "name" tags of the returned ways show which ways a tile holds. A
 * raw byte array checks that MapReadResultReader rejects bad input.
 */
package selrilix.android.sparpionierbase.map.datastore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.Way;
import org.robolectric.RobolectricTestRunner;

import selrilix.android.sparpionierbase.map.binary.MapReadResultReader;
import stubserver.StubServer;

/** Map data from the stand-in's tile server: ServerInfo, XZ tiles, the binary reader. */
@RunWith(RobolectricTestRunner.class)
public class ServerMapDataStoreTest {

    private static final LatLong MARKT = new LatLong(51.5339, 9.9356);

    private ServerMapDataStore store;

    @Before
    public void setUp() throws Exception {
        store = new ServerMapDataStore(StubServer.start().baseUrl() + "tiles/", MARKT, (byte) 15, 8);
    }

    @After
    public void tearDown() {
        store.close();
    }

    private static Tile tileAt(LatLong position, int zoom) {
        // Tile X comes from the longitude and Y from the latitude at the given zoom, with
        // 256-pixel tiles.
        return new Tile(MercatorProjection.longitudeToTileX(position.longitude, (byte) zoom),
                MercatorProjection.latitudeToTileY(position.latitude, (byte) zoom), (byte) zoom, 256);
    }

    private static List<String> names(List<Way> ways) {
        List<String> names = new ArrayList<>();
        for (Way way : ways)
            for (Tag tag : way.tags)
                if (tag.key.equals("name")) names.add(tag.value);
        return names;
    }

    /** Zoom 14 is the server's own tile; a zoom-16 tile is cut from it (ways within 20 m). */
    @Test
    public void tilesComeFromTheServerAndDeeperZoomsAreClipped() {
        assertTrue(store.boundingBox().contains(MARKT));

        // The list of names is the failure message, so a miss shows what the tile held.
        List<String> server = names(store.readMapData(tileAt(MARKT, 14)).ways);
        assertTrue(server.toString(), server.containsAll(Arrays.asList("Altes Rathaus", "Markt", "Kornkammer Bio")));
        List<String> clipped = names(store.readMapData(tileAt(MARKT, 16)).ways);
        assertTrue(clipped.toString(), clipped.containsAll(Arrays.asList("Altes Rathaus", "Markt", "Weender Straße")));
        // The zoom-16 tile keeps the ways near the centre but drops Kornkammer Bio, which the
        // zoom-14 tile has.
        assertFalse(clipped.toString(), clipped.contains("Kornkammer Bio"));
        // The POI read of the same tile returns no ways.
        assertTrue(store.readPoiData(tileAt(MARKT, 14)).ways.isEmpty());
    }

    /** A tile the server does not have ends as null after the retries instead of blocking. */
    @Test(timeout = 30000)
    public void failedTileEndsAsNull() throws Exception {
        // The read runs on its own thread, so a blocking fetch fails at get's 20 s limit, inside
        // the test's 30 s timeout; the point lies outside the area the server serves.
        Future<MapReadResult> read = Executors.newSingleThreadExecutor().submit(
                () -> store.readMapData(tileAt(new LatLong(48.137, 11.575), 14)));
        assertNull(read.get(20, TimeUnit.SECONDS));
        // the fetch thread still serves the next tile
        assertTrue(names(store.readMapData(tileAt(MARKT, 14)).ways).contains("Markt"));
    }

    @Test(expected = NotSerializableException.class)
    public void readerRejectsAWaterFlagOtherThanZeroOrOne() throws Exception {
        // The first byte, 2, is the water flag, followed by eight zero bytes; the reader throws
        // NotSerializableException on it.
        new MapReadResultReader(new ByteArrayInputStream(new byte[]{2, 0, 0, 0, 0, 0, 0, 0, 0})).read();
    }
}
