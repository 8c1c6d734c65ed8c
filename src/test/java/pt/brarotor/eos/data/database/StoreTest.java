/*
 * Checks the local store, reached through the DataRepository singleton on Robolectric's SQLite.
 * One server response saves three contexts: two in country AD of different types, and one in MC.
 * The queries by country, by type and by offence payment must each return the matching subset. A
 * point position and a zone are then saved under the AD municipal context. Both must come back by
 * that context's token and be readable singly by their own tokens. The helpers turn results into
 * token sets, so the comparisons ignore the order of the rows.
 */
package pt.brarotor.eos.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSPointPositionInfoData;
import pt.brarotor.eos.data.models.EOSPositionInfoData;
import pt.brarotor.eos.rest.api.responseobjects.EOSMunicipalContextResponse;

/**
 * The local store as TelparkApplication sets it up (StoreInitializer.init in onCreate), used
 * through DataRepository on Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final Gson gson = new Gson();

    @Test
    public void savesContextsFiltersThemAndKeepsPositionsPerContext() {
        // The same instance is used for saving and for querying, so the reads see the rows this
        // test has just written.
        DataRepository repository = DataRepository.getInstance();
        repository.saveMunicipalContextResponse(gson.fromJson("{offset:0,total_count:3,page_size:3,result:["
                + "{token:'st-city',name:'City',country:'AD',currency:'EUR',type:'municipal_context',offense_payment:true},"
                + "{token:'st-park',name:'Car park',country:'AD',currency:'EUR',type:'parking_context'},"
                + "{token:'st-other',name:'Other',country:'MC',currency:'EUR',type:'municipal_context'}]}",
                EOSMunicipalContextResponse.class));

        assertEquals(set("st-city", "st-park"), tokens(repository.findMunicipalContextsByCountry("AD")));
        // The method takes a country, yet it returns only st-city. The car park's type is
        // parking_context, which leaves it out.
        assertEquals(set("st-city"), tokens(repository.findMunicipalContextsByType("AD")));
        // Only st-city has offense_payment true. The car park has no flag, and Other is in MC.
        assertEquals(set("st-city"), tokens(repository.findOffencePaymentContexts("AD")));
        assertEquals("City", repository.findMunicipalContextByToken("st-city").getName());

        // The context is read back from the store so that the positions are saved against the
        // stored row.
        EOSMunicipalContextData city = repository.findMunicipalContextByToken("st-city");
        repository.savePointPositions(city, new EOSPointPositionInfoData[]{gson.fromJson(
                "{token:'st-point',context_token:'st-city',code:'P1',coordinate:{latitude:42.5,longitude:1.5}}",
                EOSPointPositionInfoData.class)});
        repository.savePositions(city, new EOSPositionInfoData[]{gson.fromJson(
                "{token:'st-zone',context_token:'st-city',name:'Zone A',parking_allowed:true}",
                EOSPositionInfoData.class)});

        // The point and the zone are stored separately, but both are listed under the context
        // token.
        assertEquals(set("st-point", "st-zone"), tokens(repository.findPositionsByToken("st-city")));
        assertTrue(repository.findPositionsByToken("st-other").isEmpty());
        // The lookup returns the base type, and the stored point has to come back as a point so
        // that the cast holds.
        EOSPointPositionInfoData point = (EOSPointPositionInfoData) repository.findPositionByToken("st-point");
        assertEquals(42.5, point.getCoordinate().getLatitude(), 0);
        // The point's JSON has no currency. The expected EUR matches the currency of the context
        // it was saved under.
        assertEquals("EUR", point.getCurrency());
    }

    private static Set<String> set(String... tokens) {
        Set<String> result = new HashSet<>();
        for (String token : tokens) {
            result.add(token);
        }
        return result;
    }

    /**
     * Anything that is not a municipal context is cast to the base position type. Any other model
     * type would throw ClassCastException.
     */
    private static Set<String> tokens(List<? extends Object> models) {
        Set<String> result = new HashSet<>();
        for (Object model : models) {
            result.add(model instanceof EOSMunicipalContextData
                    ? ((EOSMunicipalContextData) model).getToken()
                    : ((EOSBasePositionInfoData) model).getToken());
        }
        return result;
    }
}
