/*
 * One end-to-end pass through the rest layer on the singleton manager: log in, read the account,
 * add a vehicle, then list the vehicles. Each listener writes its value and error into the shared
 * result pair, answered() idles until either slot is filled, and reset() clears both before the
 * next call. The steps run in order in one test, so every later call uses the manager just after a
 * successful login.
 */
package pt.brarotor.eos.rest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.data.models.EOSAccount;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.rest.api.listeners.EOSAccountListener;
import pt.brarotor.eos.rest.api.listeners.EOSLoginListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehicleListener;
import pt.brarotor.eos.rest.api.listeners.EOSVehiclesListener;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rest layer against the stand-in: log in, read the account, add a vehicle and read it back. */
@RunWith(RobolectricTestRunner.class)
public class EOSContentManagerTest {

    /**
     * Slot 0 holds the value and slot 1 the error; all steps share this pair, which is why it is
     * cleared between them.
     */
    private final Object[] result = new Object[2];

    /**
     * True once either slot is filled, so an error also ends the wait; each step asserts the error
     * slot is null before it reads the value.
     */
    private boolean answered() {
        return TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null || result[1] != null;
            }
        });
    }

    /**
     * Without this, answered() would return at once on the previous step's answer.
     */
    private void reset() {
        result[0] = null;
        result[1] = null;
    }

    @Test
    public void logsInReadsTheAccountAndAddsAVehicle() {
        TestHost.server();
        EOSContentManager manager = EOSContentManager.getInstance();

        manager.login("demo@example.com", "demo1234", new EOSLoginListener() {
            @Override
            public void onResult(Boolean ok, EOSError error) {
                result[0] = ok;
                result[1] = error;
            }
        });
        assertTrue(answered());
        assertNull(result[1]);
        assertEquals(Boolean.TRUE, result[0]);

        reset();
        manager.getAccount(new EOSAccountListener() {
            @Override
            public void onResult(EOSAccount account, EOSError error) {
                result[0] = account;
                result[1] = error;
            }
        });
        assertTrue(answered());
        assertNull(result[1]);
        assertEquals("demo@example.com", ((EOSAccount) result[0]).getEmail());

        reset();
        manager.addVehicle(new EOSVehicle("11-AA-22", "Van", false, "PT"), new EOSVehicleListener() {
            @Override
            public void onResult(EOSVehicle vehicle, EOSError error) {
                result[0] = vehicle;
                result[1] = error;
            }
        });
        assertTrue(answered());
        // The returned vehicle is not checked here; the listing below shows what was stored.
        assertNull(result[1]);

        reset();
        manager.getVehicles(new EOSVehiclesListener() {
            @Override
            public void onResult(List<EOSVehicle> vehicles, EOSError error) {
                result[0] = vehicles;
                result[1] = error;
            }
        });
        assertTrue(answered());
        // The match needs both plate and comment, so the comment sent with the vehicle is checked
        // as well; |= keeps scanning once a match is found.
        boolean found = false;
        for (EOSVehicle vehicle : (List<EOSVehicle>) result[0]) {
            found |= "11-AA-22".equals(vehicle.getNumber()) && "Van".equals(vehicle.getComment());
        }
        assertTrue(found);
    }
}
