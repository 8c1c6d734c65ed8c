/*
 * Checks EOSOffenceStatus.getStatus, which turns the server's status text into an enum value.
 * Known names match regardless of case, a null or empty string gives INVALID, and any other text
 * gives ERROR. The second test checks that two models read the status from their own JSON keys,
 * and that a model with no status key still reports INVALID.
 */
package pt.brarotor.eos.data.enums;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import pt.brarotor.eos.data.models.EOSOffenceInformation;
import pt.brarotor.eos.data.models.EOSOffencePaymentResult;

/** The offence status the app routes on (O1) and confirms a payment by (O2), from the server's text. */
public class EOSOffenceStatusTest {

    @Test
    public void mapsTheServersStatusIgnoringCaseMissingAsInvalidAndUnknownAsError() {
        assertEquals(EOSOffenceStatus.ACTIVE, EOSOffenceStatus.getStatus("ACTIVE"));
        assertEquals(EOSOffenceStatus.PAID, EOSOffenceStatus.getStatus("paid"));
        assertEquals(EOSOffenceStatus.EXPIRED, EOSOffenceStatus.getStatus("Expired"));
        assertEquals(EOSOffenceStatus.INVALID, EOSOffenceStatus.getStatus("INVALID"));
        assertEquals(EOSOffenceStatus.ERROR, EOSOffenceStatus.getStatus("ERROR"));
        // A missing status is treated as INVALID, not as an error.
        assertEquals(EOSOffenceStatus.INVALID, EOSOffenceStatus.getStatus(null));
        assertEquals(EOSOffenceStatus.INVALID, EOSOffenceStatus.getStatus(""));
        // Text that matches no known status, such as CANCELLED, maps to ERROR.
        assertEquals(EOSOffenceStatus.ERROR, EOSOffenceStatus.getStatus("CANCELLED"));
    }

    @Test
    public void modelsReadTheStatusUnderTheServersFieldNames() {
        Gson gson = new Gson();
        assertEquals(EOSOffenceStatus.PAID,
                gson.fromJson("{\"status\":\"PAID\"}", EOSOffenceInformation.class).getStatus());
        // There is no status key at all, so getStatus must still return INVALID rather than null.
        assertEquals(EOSOffenceStatus.INVALID,
                gson.fromJson("{\"token\":null,\"reference\":\"ZZZ9999999\"}", EOSOffenceInformation.class).getStatus());
        // The payment result reads its status from the key spelled offense_satus, exactly as
        // written in this JSON.
        assertEquals(EOSOffenceStatus.PAID,
                gson.fromJson("{\"offense_satus\":\"PAID\",\"paid_amount\":50}", EOSOffencePaymentResult.class).getStatus());
    }
}
