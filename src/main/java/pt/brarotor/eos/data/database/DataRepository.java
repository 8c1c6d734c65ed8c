/*
 * Facade that the rest of the app calls for stored municipal contexts, positions and news
 * channels. A lazily created single instance forwards each call to StoreInitializer.getInstance(),
 * which throws until StoreInitializer.init has run. Every method catches any Exception, prints it,
 * and then returns null, returns an empty list for the two country lookups, or skips the save. The
 * two country methods combine StoreInitializer.getCountriesWithContexts with a per-country query,
 * so they depend on the stored country values matching the strings passed on.
 */
package pt.brarotor.eos.data.database;

import java.util.LinkedList;
import java.util.List;

import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.data.models.EOSPointPositionInfoData;
import pt.brarotor.eos.data.models.EOSPositionInfoData;
import pt.brarotor.eos.rest.api.responseobjects.EOSMunicipalContextResponse;

public class DataRepository {

    /**
     * Created on the first getInstance call and then reused; it holds no state of its own.
     */
    private static DataRepository instance;

    public static DataRepository getInstance() {
        if (instance == null) {
            instance = new DataRepository();
        }
        return instance;
    }

    /**
     * Returns the saved object, or null when the store is not initialised, the input is null or
     * the write fails.
     */
    public EOSMunicipalContextData saveMunicipalContext(EOSMunicipalContextData municipalContextData) {
        EOSMunicipalContextData result = null;
        try {
            result = StoreInitializer.getInstance().saveMunicipalContext(municipalContextData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null when no context has the token or the store is not ready; when several rows match, the
     * first one returned wins.
     */
    public EOSMunicipalContextData findMunicipalContextByToken(String token) {
        EOSMunicipalContextData result = null;
        try {
            result = StoreInitializer.getInstance().findMunicipalContextByToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<EOSMunicipalContextData> findMunicipalContextsByCountry(String country) {
        List<EOSMunicipalContextData> result = null;
        try {
            result = StoreInitializer.getInstance().findMunicipalContextsByCountry(country);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The parameter holds a country; only contexts whose type column is municipal_context are
     * returned.
     */
    public List<EOSMunicipalContextData> findMunicipalContextsByType(String country) {
        List<EOSMunicipalContextData> result = null;
        try {
            result = StoreInitializer.getInstance().findMunicipalContextsByType(country);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<EOSMunicipalContextData> findOffencePaymentContexts(String country) {
        List<EOSMunicipalContextData> result = null;
        try {
            result = StoreInitializer.getInstance().findOffencePaymentContexts(country);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<EOSMunicipalContextData> getAllMunicipalContexts() {
        List<EOSMunicipalContextData> result = null;
        try {
            result = StoreInitializer.getInstance().getAllMunicipalContexts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Point positions come before the other positions in the list; an unknown token gives an empty
     * list, and an uninitialised store gives null.
     */
    public List<EOSBasePositionInfoData> findPositionsByToken(String token) {
        List<EOSBasePositionInfoData> result = null;
        try {
            result = StoreInitializer.getInstance().findPositionsByToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks in the positions table first and falls back to point positions.
     */
    public EOSBasePositionInfoData findPositionByToken(String token) {
        EOSBasePositionInfoData result = null;
        try {
            result = StoreInitializer.getInstance().findPositionByToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each context in the response is stamped with the current time before it is created or
     * updated.
     */
    public void saveMunicipalContextResponse(EOSMunicipalContextResponse response) {
        try {
            StoreInitializer.getInstance().saveMunicipalContextResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position is linked to the context found by the token; when none is found it is saved
     * with no context.
     */
    public void savePosition(String token, EOSBasePositionInfoData positionInfoData) {
        try {
            StoreInitializer.getInstance().savePosition(token, positionInfoData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void savePositions(EOSMunicipalContextData municipalContextData, EOSPositionInfoData[] positions) {
        try {
            StoreInitializer.getInstance().savePositions(municipalContextData, positions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void savePointPositions(EOSMunicipalContextData municipalContextData, EOSPointPositionInfoData[] positions) {
        try {
            StoreInitializer.getInstance().savePointPositions(municipalContextData, positions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only countries with at least one context of type municipal_context, in the sorted
     * order that getCountriesWithContexts returns.
     */
    public List<EOSKeyValueModel> getCountriesWithMunicipalContexts() {
        List<EOSKeyValueModel> result = new LinkedList<>();
        try {
            List<EOSKeyValueModel> countries = StoreInitializer.getInstance().getCountriesWithContexts();
            for (EOSKeyValueModel keyValueModel : countries) {
                // The query matches the country column exactly against the upper-cased value. For
                // example, a country whose value is pt is kept only if its contexts are stored
                // under PT.
                List<EOSMunicipalContextData> municipalContextDatas = DataRepository.getInstance().findMunicipalContextsByType(keyValueModel.getValue().toUpperCase());
                // Null covers a failed query; both null and empty lists drop the country.
                if (!(municipalContextDatas == null || municipalContextDatas.isEmpty())) {
                    result.add(keyValueModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<EOSKeyValueModel> getCountriesWithOffencePayments() {
        List<EOSKeyValueModel> result = new LinkedList<>();
        try {
            for (EOSKeyValueModel keyValueModel : StoreInitializer.getInstance().getCountriesWithContexts()) {
                // Here the value is passed unchanged, and a country is kept only when it has a
                // context with offence_payment set to true.
                List<EOSMunicipalContextData> municipalContextDatas = DataRepository.getInstance().findOffencePaymentContexts(keyValueModel.getValue());
                if (!(municipalContextDatas == null || municipalContextDatas.isEmpty())) {
                    result.add(keyValueModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public EOSNewsChannel findNewsChannelByToken(String token) {
        EOSNewsChannel result = null;
        try {
            result = StoreInitializer.getInstance().findNewsChannelByToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<EOSNewsChannel> getNewsChannels() {
        List<EOSNewsChannel> result = null;
        try {
            result = StoreInitializer.getInstance().getNewsChannels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * All channels are written in one batch; a failure is printed and nothing is reported to the
     * caller.
     */
    public void saveNewsChannels(List<EOSNewsChannel> channels) {
        try {
            StoreInitializer.getInstance().saveNewsChannels(channels);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveNewsChannel(EOSNewsChannel channel) {
        try {
            StoreInitializer.getInstance().saveNewsChannel(channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
