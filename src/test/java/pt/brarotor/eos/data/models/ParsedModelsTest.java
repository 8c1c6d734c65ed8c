/*
 * Checks models parsed from server JSON when they are written out again. An account writes its
 * language and country through toJSONObject. Fares, a parking session, a payment and a
 * notification config pass through Java serialisation by way of roundTrip and must keep their
 * dates, costs and items. A session also writes its start date back as a string that parses to the
 * same instant. Zones are sorted with missing names or descriptions to check that comparison copes
 * with absent fields.
 */
package pt.brarotor.eos.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import pt.brarotor.eos.data.enums.EOSChannelType;
import pt.brarotor.eos.utils.DateTimeUtils;

/**
 * Models read from server JSON, written out again: through Java serialisation (as Intent extras carry them), to JSON,
 * and sorted for a list.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsedModelsTest {

    /**
     * Every parsed date is compared against the instant parsed from this string with the same
     * DateTimeUtils parser.
     */
    private static final String START = "2030-01-01T10:00:00+0000";

    private final Gson gson = new Gson();

    @Test
    public void anAccountReadFromTheServerWritesItsLanguageAndCountry() throws Exception {
        EOSAccount account = gson.fromJson("{token:'a1',username:'u',country:'PT',language:'pt',parkingMode:'VALUE',"
                + "activeBillingAccount:{token:'b1',billingType:'CARD',currencyUnit:'EUR'}}", EOSAccount.class);
        // The account was read with Gson, and toJSONObject must still write the language and
        // country it read.
        JSONObject json = account.toJSONObject();
        assertEquals("pt", json.getString("language"));
        assertEquals("PT", json.getString("country"));
    }

    @Test
    public void parsedModelsKeepTheirDataThroughJavaSerialisation() throws Exception {
        // The second constructor argument is the currency. The fee value stays the string 0.10
        // after the round trip.
        EOSFaresData fares = roundTrip(new EOSFaresData(new JSONObject("{dt_start:{date:'" + START + "'},"
                + "values:[{cost:0.8,charged_duration:3600000,real_duration:3600000}],"
                + "simple_view:[{cost:1.6,charged_duration:7200000,real_duration:7200000}],"
                + "fee:{type:'CONSTANT',value:'0.10'}}"), "EUR"));
        assertEquals(date(START), fares.getDateStart());
        assertEquals(0.8, fares.getFares().get(0).getCost(), 0);
        assertEquals(1.6, fares.getSimpleViewFares().get(0).getCost(), 0);
        assertEquals("0.10", fares.getFee().value);

        EOSParkingSession session = roundTrip(new EOSParkingSession(new JSONObject("{token:'s1',type:'MANAGED',"
                + "position_token:'z1',account_token:'a1',interruptible:true,dtstart:{date:'" + START + "'},"
                + "plate:{type:'PT',id:'AA-00-00'}}")));
        assertEquals(date(START), session.getStartDate());
        // The start date written to JSON must parse back to the same instant as START.
        assertEquals(date(START), date(session.toJSONObject().getJSONObject("dtstart").getString("date")));

        EOSPayment payment = roundTrip(new EOSPayment(new JSONObject("{token:'p1',amount:1.5,currency:'EUR',"
                + "datetime:{date:'" + START + "'}}")));
        assertEquals(date(START), payment.getDateTime());

        EOSNotificationsConfigList config = roundTrip(new EOSNotificationsConfigList(new JSONObject("{token:'n1',"
                + "notif_type:'TIME_TO_END',config_items:[{token:'i1',channel_type:'SMS',is_enabled:true},"
                + "{token:'i2',channel_type:'EMAIL',is_enabled:false}]}")));
        assertEquals(2, config.getItems().size());
        // SMS was enabled in the JSON, so after the round trip its config item must still report
        // enabled.
        assertTrue(config.getConfigItemForChannelType(EOSChannelType.SMS).isEnabled());
    }

    @Test
    public void zonesSortWhenAnotherHasNoNameOrDescription() {
        EOSPositionInfoData named = gson.fromJson("{token:'z1',name:'Zone A',parking_allowed:true}", EOSPositionInfoData.class);
        EOSPositionInfoData described = gson.fromJson("{token:'z2',description:'Rua',parking_allowed:true}", EOSPositionInfoData.class);
        EOSPositionInfoData bare = gson.fromJson("{token:'z3',parking_allowed:true}", EOSPositionInfoData.class);
        // Each order meets a zone whose name or description is compared with a missing one.
        Collections.sort(Arrays.asList(named, described, bare));
        Collections.sort(Arrays.asList(described, named, bare));
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T model) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(model);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    private static java.util.Date date(String iso) {
        return DateTimeUtils.getInstance().parseIsoDate(iso);
    }
}
