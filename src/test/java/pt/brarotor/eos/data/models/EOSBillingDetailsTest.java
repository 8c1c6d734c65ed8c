/*
 * Checks how EOSBillingDetails is written back to the server. Details are read from JSON, edited
 * with setFiscalId and setVatCountry, and then written by Gson. The test also checks that both
 * ways of reading the same JSON, with the JSONObject constructor or with Gson, write the same
 * countries and fiscal id through Gson and through toJSONObject. The address country and the VAT
 * country are kept in two separate fields the whole way through.
 */
package pt.brarotor.eos.data.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The billing details as EOSRestApi sends them (Gson): the fiscal id travels nested with type GENERIC, and the
 * VAT country and the address country are two separate fields (setVatCountry once wrote the address country).
 */
@RunWith(RobolectricTestRunner.class)
public class EOSBillingDetailsTest {

    private final Gson gson = new Gson();

    @Test
    public void sendsTheFiscalIdNestedAndBothCountriesApart() {
        // The details start with fiscal id type PT_NIF and with PT for both countries.
        EOSBillingDetails details = gson.fromJson("{token:'b1',account:'acc',country:'PT',vat_country:'PT',"
                + "fiscal_id:{type:'PT_NIF',fiscal_id:'123456789'}}", EOSBillingDetails.class);
        // After a new fiscal id is set, the written type is expected to be GENERIC, not the PT_NIF
        // that was read in.
        details.setFiscalId("12345678Z");
        // The VAT country is set from a country item looked up by its value, ES.
        details.setVatCountry(EOSKeyValueModel.countryItemForValue("ES"));

        JsonObject sent = JsonParser.parseString(gson.toJson(details)).getAsJsonObject();
        assertEquals("12345678Z", sent.getAsJsonObject("fiscal_id").get("fiscal_id").getAsString());
        assertEquals("GENERIC", sent.getAsJsonObject("fiscal_id").get("type").getAsString());
        assertEquals("ES", sent.get("vat_country").getAsString());
        // The address country must stay PT even though the VAT country changed to ES.
        assertEquals("PT", sent.get("country").getAsString());
    }

    @Test
    public void detailsReadEitherWayWriteTheirCountriesAndFiscalId() throws Exception {
        String json = "{token:'b1',account:'acc',address:'Rua',city:'Porto',county:'Porto',zip:'4000',"
                + "country:'PT',vat_country:'ES',fiscal_id:{type:'PT_NIF',fiscal_id:'123456789'}}";
        // The same JSON is read once through the JSONObject constructor and once through Gson.
        // Both objects must then write identical values.
        for (EOSBillingDetails details : Arrays.asList(new EOSBillingDetails(new JSONObject(json)),
                gson.fromJson(json, EOSBillingDetails.class))) {
            JsonObject sent = JsonParser.parseString(gson.toJson(details)).getAsJsonObject();
            // toJSONObject is a second write path, checked against the Gson output field by field.
            JSONObject written = details.toJSONObject();
            assertEquals("PT", sent.get("country").getAsString());
            assertEquals("PT", written.getString("country"));
            assertEquals("ES", sent.get("vat_country").getAsString());
            assertEquals("ES", written.getString("vat_country"));
            assertEquals("123456789", sent.getAsJsonObject("fiscal_id").get("fiscal_id").getAsString());
            assertEquals("123456789", written.getJSONObject("fiscal_id").getString("fiscal_id"));
        }
    }
}
