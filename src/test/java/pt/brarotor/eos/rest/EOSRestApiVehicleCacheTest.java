/*
 * Checks that the manager answers vehicle lookups from its cache straight after add, update and
 * remove, with no new fetch in between. Each test logs in through TestHost.login, treats a null
 * result as success, runs one asynchronous call and idles until answered() sees the listener's
 * value. The second test expects the account to hold the vehicle AA-00-01, the default right after
 * login.
 */
package pt.brarotor.eos.rest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehicleListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** EOSRestApi's cache of the account's vehicles (PreferencesStore), which the vehicle screens and sessions read. */
@RunWith(RobolectricTestRunner.class)
public class EOSRestApiVehicleCacheTest {

    /**
     * The singleton, so both tests act on the same manager and whatever vehicles it holds after
     * login.
     */
    private final EOSContentManager manager = EOSContentManager.getInstance();

    @Test
    public void anAddedVehicleIsFoundByTokenAndByPlateIgnoringCase() {
        assertNull(TestHost.login("demo@example.com", "demo1234"));
        final EOSVehicle[] added = new EOSVehicle[1];
        manager.addVehicle(new EOSVehicle("12-ab-34", "Van", false, "PT"), new EOSVehicleListener() {
            @Override
            public void onResult(EOSVehicle vehicle, EOSError error) {
                added[0] = vehicle;
            }
        });
        // Waits only for a vehicle; an error leaves the slot null, the wait reports false and the
        // test fails here.
        assertTrue(TestHost.idleUntil(answered(added)));

        // The cache holds the server's copy (plate in capitals), at once and without a new fetch.
        EOSVehicle byPlate = manager.getVehicleFromNumber("12-ab-34");
        assertNotNull(byPlate);
        assertEquals("12-AB-34", byPlate.getNumber());
        // Upper-casing the token still finds the same object, not merely an equal one, so token
        // lookup also ignores case.
        assertSame(byPlate, manager.getVehicle(added[0].getToken().toUpperCase()));
        assertNull(manager.getVehicle("no-such-token"));
        assertNull(manager.getVehicleFromNumber("99-ZZ-99"));
    }

    @Test
    public void anUpdateReplacesTheCachedVehicleAndARemoveDropsItAndTheDefault() {
        assertNull(TestHost.login("demo@example.com", "demo1234"));
        EOSVehicle seed = manager.getVehicleFromNumber("AA-00-01");
        // The seeded vehicle is the default one at once after login.
        assertEquals(seed, manager.getDefaultVehicle());
        // Counted before the update, so the update can be shown to replace the entry rather than
        // add one.
        int count = manager.getVehiclesList().size();

        // Changes the cached object itself before sending it.
        seed.setComment("Old car");
        final EOSVehicle[] updated = new EOSVehicle[1];
        manager.updateVehicle(seed, new EOSVehicleListener() {
            @Override
            public void onResult(EOSVehicle vehicle, EOSError error) {
                updated[0] = vehicle;
            }
        });
        assertTrue(TestHost.idleUntil(answered(updated)));
        assertEquals(count, manager.getVehiclesList().size());
        // The cache now holds the very object handed to the listener, and the lookup by token
        // finds it.
        assertSame(updated[0], manager.getVehicle("veh-demo-0001"));
        assertEquals("Old car", manager.getVehicle("veh-demo-0001").getComment());

        final Boolean[] removed = new Boolean[1];
        manager.removeVehicle(seed, new EOSBooleanListener() {
            @Override
            public void onResult(Boolean result, EOSError error) {
                removed[0] = result;
            }
        });
        assertTrue(TestHost.idleUntil(answered(removed)));
        assertEquals(count - 1, manager.getVehiclesList().size());
        // The lower-case plate finds nothing once the vehicle is removed.
        assertNull(manager.getVehicleFromNumber("aa-00-01"));
        // The removed vehicle was the default, so the default goes with it.
        assertNull(manager.getDefaultVehicle());
    }

    /**
     * Becomes true once slot 0 is set; an error leaves it null, so the wait then ends unanswered.
     */
    private static Callable<Boolean> answered(final Object[] answer) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        };
    }
}
