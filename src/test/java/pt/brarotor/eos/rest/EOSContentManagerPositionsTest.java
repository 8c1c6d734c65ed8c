/*
 * Runs one geo search for the ctx-pt-lisboa context through EOSContentManager and checks how the
 * answer is typed, linked and stored. The helper lisboa() starts the request, idles until the
 * listener has answered, and indexes the returned list by token. The child lookups read what that
 * search left in the manager, so they are only meaningful after lisboa() has run. Listener lambdas
 * cannot assign locals, so every answer is written into a small Object array. One test swaps the
 * singleton and its position map by reflection to record which threads store positions.
 */
package pt.brarotor.eos.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import libs.com.cocoahero.android.geojson.Position;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSPointPositionInfoData;
import pt.brarotor.eos.data.models.EOSPositionInfoData;
import pt.brarotor.eos.rest.api.listeners.EOSListBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.requestobjects.EOSGeoPointPositionInfoDataRequest;

/**
 * The positions of a city as EOSContentManager hands them out: Lisboa's geo search on the stand-in (zones Baixa,
 * Belem and Residentes; Baixa's points 1001 and 1002), split, stored and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class EOSContentManagerPositionsTest {

    /** Zones come back as polygons with their GeoJSON outline, points as points with their coordinate. */
    @Test
    public void splitsPointsFromZonesAndKeepsThePolygons() {
        Map<String, EOSBasePositionInfoData> positions = lisboa();
        // Three zones plus Baixa's two points give five, and each needs its own token: two
        // positions sharing a token would collapse into one map entry and fail this count.
        assertEquals(5, positions.size());

        // Zones must come back as EOSPositionInfoData; a zone typed as a point would fail on this
        // cast before any assertion.
        EOSPositionInfoData baixa = (EOSPositionInfoData) positions.get("zone-lx-baixa");
        assertEquals("Baixa", baixa.getTitle());
        assertTrue(baixa.hasGeodata());
        // Ring 0 is the outer boundary in GeoJSON, and a ring repeats its first position at the
        // end to close it, so five positions are four corners plus the closing point.
        List<Position> outline = baixa.getGeoInfo().getRings().get(0).getPositions();
        assertEquals(5, outline.size());
        // GeoJSON lists longitude before latitude, so checking both values of the same position
        // catches a parse that swaps the axes.
        assertEquals(-9.1420, outline.get(0).getLongitude(), 1e-9);
        assertEquals(38.7070, outline.get(0).getLatitude(), 1e-9);
        assertTrue(positions.get("zone-lx-residents") instanceof EOSPositionInfoData);

        EOSPointPositionInfoData point = (EOSPointPositionInfoData) positions.get("pt-lx-1001");
        // The code is read apart from the token; for this point it equals the token's numeric
        // suffix.
        assertEquals("1001", point.getCode());
        assertEquals(38.7098, point.getCoordinate().getLatitude(), 1e-9);
        assertEquals(-9.1370, point.getCoordinate().getLongitude(), 1e-9);
    }

    /** A zone lists the points whose parent it is; a zone without points and a point have no children. */
    @Test
    public void listsTheChildrenOfAParentPosition() {
        // Called only to fill the manager with Lisboa's positions; the returned map is not needed
        // here.
        lisboa();
        // Compared as sets, so the order in which the children come back does not matter.
        assertEquals(set("pt-lx-1001", "pt-lx-1002"), tokens(children("zone-lx-baixa")));
        // A zone without points answers null with no error rather than an empty list; children()
        // asserts the missing error.
        assertNull(children("zone-lx-belem"));
        assertNull(children("pt-lx-1001"));
        Object[] answer = new Object[2];
        // Called directly because children() asserts there is no error. There is no wait: the
        // answer comes from what the manager already holds, so the listener has run before the
        // call returns.
        EOSContentManager.getInstance().getChildrenPositionsForToken("no-such-position", (list, error) -> {
            answer[0] = list;
            answer[1] = error;
        });
        assertNull(answer[0]);
        assertNotNull(answer[1]);
    }

    /** A city the server doesn't know gets an error, not a crash. */
    @Test
    public void anUnknownCityGetsAnError() {
        // The server is up, but this context is not one it answers for.
        TestHost.server();
        Object[] answer = new Object[2];
        EOSContentManager.getInstance().getBasePositionsByMunicipalContextDataToken("ctx-pt-nowhere", (list, error) -> {
            answer[0] = list;
            answer[1] = error;
        });
        // Waits only for the error slot; the list slot is checked afterwards to be null.
        assertTrue(TestHost.idleUntil(() -> answer[1] != null));
        assertNull(answer[0]);
    }

    /** The position cache, which the screens read on the main thread, is written there only. */
    @Test
    public void thePositionCacheIsWrittenOnTheMainThread() throws Exception {
        // Clearing the static instance makes the next getInstance() build a new manager, so the
        // recording map is in place before any position is stored.
        Field instance = EOSContentManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Synchronized because puts may come from any thread, including the network one.
        Set<Thread> writers = Collections.synchronizedSet(new HashSet<Thread>());
        Field cache = EOSContentManager.class.getDeclaredField("basePositionInfoDataForPositionTokenMap");
        cache.setAccessible(true);
        // Only put is overridden, and each call adds the current thread to writers before storing
        // the position as usual.
        cache.set(EOSContentManager.getInstance(), new HashMap<String, EOSBasePositionInfoData>() {
            @Override
            public EOSBasePositionInfoData put(String token, EOSBasePositionInfoData position) {
                writers.add(Thread.currentThread());
                return super.put(token, position);
            }
        });
        // The search runs after the map swap, so all five stores pass through the recording put.
        assertEquals(5, lisboa().size());
        // Exactly one writer, the main looper's thread; a single put from any other thread adds a
        // second element and breaks the equality.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), writers);
    }

    /** The polygon search asks polygon_info once, after the filter, or alone with no filter. */
    @Test
    public void thePolygonQueryAsksPolygonInfoOnce() {
        // The context filter comes first and polygon_info is joined with &; an empty token drops
        // the filter, leaving polygon_info alone after the ?.
        assertEquals("?context_token=ctx-pt-lisboa&polygon_info=true", EOSGeoPointPositionInfoDataRequest.newGeoPolygonParameters("ctx-pt-lisboa"));
        assertEquals("?polygon_info=true", EOSGeoPointPositionInfoDataRequest.newGeoPolygonParameters(""));
    }

    private static Map<String, EOSBasePositionInfoData> lisboa() {
        TestHost.server();
        Object[] answer = new Object[1];
        // The listener puts either the list or the error into the one slot, so an error also ends
        // the wait and then fails the test where the answer is cast to a List.
        EOSContentManager.getInstance().getBasePositionsByMunicipalContextDataToken("ctx-pt-lisboa",
                (EOSListBasePositionInfoDataListener) (list, error) -> answer[0] = error == null ? list : error);
        assertTrue(TestHost.idleUntil(() -> answer[0] != null));
        // A token that occurs twice overwrites the earlier entry, which the size check of five
        // then catches.
        Map<String, EOSBasePositionInfoData> byToken = new HashMap<>();
        for (Object position : (List<?>) answer[0]) {
            byToken.put(((EOSBasePositionInfoData) position).getToken(), (EOSBasePositionInfoData) position);
        }
        return byToken;
    }

    /**
     * Synchronous lookup that fails on any error and may return null, which callers assert
     * directly.
     */
    private static List<EOSBasePositionInfoData> children(String token) {
        Object[] answer = new Object[2];
        EOSContentManager.getInstance().getChildrenPositionsForToken(token, (list, error) -> {
            answer[0] = list;
            answer[1] = error;
        });
        assertNull(answer[1]);
        @SuppressWarnings("unchecked")
        List<EOSBasePositionInfoData> list = (List<EOSBasePositionInfoData>) answer[0];
        return list;
    }

    /**
     * Expects a non-null list; it is only used where the children must exist.
     */
    private static Set<String> tokens(List<EOSBasePositionInfoData> positions) {
        Set<String> result = new HashSet<>();
        for (EOSBasePositionInfoData position : positions) {
            result.add(position.getToken());
        }
        return result;
    }

    private static Set<String> set(String... tokens) {
        Set<String> result = new HashSet<>();
        for (String token : tokens) {
            result.add(token);
        }
        return result;
    }
}
