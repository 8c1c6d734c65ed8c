/*
 * Performs the reads and writes against the four OrmLite DAOs for municipal contexts, positions,
 * point positions and news channels. init(Context) must run once before getInstance, which
 * otherwise throws; DataRepository wraps every call and catches that exception. Lookups go by
 * token, country, type or the offence_payment flag. Writes use createOrUpdate, and multi-row saves
 * run as one callBatchTasks call. SQL failures are printed and turn into null, an empty list or a
 * skipped write.
 */
package pt.brarotor.eos.data.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import libs.com.blissapplications.android.utils.Logger;

import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSKeyValueModel;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.data.models.EOSPointPositionInfoData;
import pt.brarotor.eos.data.models.EOSPositionInfoData;
import pt.brarotor.eos.rest.api.responseobjects.EOSMunicipalContextResponse;
import pt.brarotor.eos.utils.CountryHelper;

public class StoreInitializer {

    /**
     * Set by init; until then it stays null and getInstance keeps throwing.
     */
    private static StoreInitializer instance;

    private final Dao<EOSMunicipalContextData, Integer> municipalContextDao;
    private final Dao<EOSPointPositionInfoData, Integer> pointPositionDao;
    private final Dao<EOSPositionInfoData, Integer> positionDao;
    private final Dao<EOSNewsChannel, Integer> newsChannelDao;

    /**
     * The helper is used only to obtain the DAOs and is not kept. The DAO fields are final, so a
     * DAO that failed to load stays null for this instance's lifetime.
     */
    private StoreInitializer(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        this.municipalContextDao = helper.getMunicipalContextDao();
        this.pointPositionDao = helper.getPointPositionDao();
        this.positionDao = helper.getPositionDao();
        this.newsChannelDao = helper.getNewsChannelDao();
    }

    /**
     * Only the first call builds the store; later calls, even with another Context, are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new StoreInitializer(context);
        }
    }

    /**
     * Throws a plain checked Exception when init has not run, so callers must catch or declare it.
     */
    public static StoreInitializer getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("Forgot Database setup()");
        }
        return instance;
    }

    /**
     * A null argument returns null without touching the database.
     */
    public EOSMunicipalContextData saveMunicipalContext(EOSMunicipalContextData municipalContextData) {
        EOSMunicipalContextData result = null;
        if (municipalContextData != null) {
            try {
                // Inserts when the row's id is not present in the table, and otherwise updates
                // that row.
                municipalContextDao.createOrUpdate(municipalContextData);
                result = municipalContextData;
            } catch (SQLException e) {
                e.printStackTrace();
                Logger.warn("Database", "createOrUpdateMunicipalContext: " + e.getMessage());
            }
        }

        return result;
    }

    public EOSMunicipalContextData findMunicipalContextByToken(String token) {
        try {
            // Matches the token column exactly; if several contexts share a token, only the first
            // one returned is used.
            List<EOSMunicipalContextData> result = municipalContextDao.queryForEq("token", token);
            if (result != null && !result.isEmpty()) {
                return result.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<EOSMunicipalContextData> findMunicipalContextsByCountry(String country) {
        List<EOSMunicipalContextData> result = null;
        try {
            result = municipalContextDao.queryForEq("country", country);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The map's entries are combined with AND, so a row must have this country and the type
     * municipal_context.
     */
    public List<EOSMunicipalContextData> findMunicipalContextsByType(String country) {
        List<EOSMunicipalContextData> result = null;
        try {
            HashMap<String, Object> query = new HashMap<>();
            query.put("country", country);
            query.put("type", "municipal_context");
            result = municipalContextDao.queryForFieldValues(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<EOSMunicipalContextData> findOffencePaymentContexts(String country) {
        List<EOSMunicipalContextData> result = null;
        try {
            HashMap<String, Object> query = new HashMap<>();
            query.put("country", country);
            // Only contexts whose offence_payment column is true match, together with the country.
            query.put("offence_payment", true);
            result = municipalContextDao.queryForFieldValues(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<EOSMunicipalContextData> getAllMunicipalContexts() {
        List<EOSMunicipalContextData> result = null;
        try {
            result = municipalContextDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Positions are read from the context row found by token, not from the position tables
     * directly, and point positions are placed first. An unknown token yields an empty list.
     */
    public List<EOSBasePositionInfoData> findPositionsByToken(String token) {
        EOSMunicipalContextData municipalContextData = findMunicipalContextByToken(token);
        List<EOSBasePositionInfoData> result;
        if (municipalContextData != null) {
            Collection<EOSPointPositionInfoData> pointPositions = municipalContextData.getPointPositionInfoDatas();
            Collection<EOSPositionInfoData> positions = municipalContextData.getPositionsInfoDatas();
            result = new ArrayList<>(pointPositions);
            result.addAll(positions);
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Queries point positions only when no position has the token, and returns the first match or
     * null.
     */
    public EOSBasePositionInfoData findPositionByToken(String token) {
        EOSBasePositionInfoData result = null;
        List<EOSPositionInfoData> positionInfoDatas = queryPositionsByToken(token);
        if (!positionInfoDatas.isEmpty()) {
            result = positionInfoDatas.get(0);
        } else {
            List<EOSPointPositionInfoData> pointPositionInfoDatas = queryPointPositionsByToken(token);
            if (!pointPositionInfoDatas.isEmpty()) {
                result = pointPositionInfoDatas.get(0);
            }
        }
        return result;
    }

    public void saveMunicipalContextResponse(final EOSMunicipalContextResponse response) {
        try {
            // Runs all writes inside one OrmLite batch call; an exception from any row ends the
            // loop and is printed below.
            municipalContextDao.callBatchTasks(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    for (EOSMunicipalContextData municipalContext : response.result) {
                        // Each context is stamped with the time of this save before it is written.
                        municipalContext.setLastModified(new Date());
                        municipalContextDao.createOrUpdate(municipalContext);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If no context has the token, the position is linked to null and still saved.
     */
    public void savePosition(String token, EOSBasePositionInfoData positionInfoData) {
        EOSMunicipalContextData municipalContextData = findMunicipalContextByToken(token);
        savePositionForContext(municipalContextData, positionInfoData);
    }

    public void savePositionForContext(EOSMunicipalContextData municipalContextData, EOSBasePositionInfoData positionInfoData) {
        positionInfoData.setMunicipalContextData(municipalContextData);
        // Dispatches on the runtime class to the matching table; an object of neither class is not
        // saved.
        if (positionInfoData instanceof EOSPointPositionInfoData) {
            savePointPositionInfo((EOSPointPositionInfoData) positionInfoData);
        } else if (positionInfoData instanceof EOSPositionInfoData) {
            savePositionInfo((EOSPositionInfoData) positionInfoData);
        }
    }

    public void savePositions(final EOSMunicipalContextData municipalContextData, final EOSPositionInfoData[] positions) {
        try {
            positionDao.callBatchTasks(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    // Every position is linked to the given context before being written,
                    // replacing any context it carried.
                    for (EOSPositionInfoData position : positions) {
                        position.setMunicipalContextData(municipalContextData);
                        positionDao.createOrUpdate(position);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a single position without changing its context link; savePositionForContext sets the
     * link before calling it.
     */
    public void savePositionInfo(EOSPositionInfoData position) {
        try {
            positionDao.createOrUpdate(position);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Point positions are linked and written in one batch, in the same way as savePositions.
     */
    public void savePointPositions(final EOSMunicipalContextData municipalContextData, final EOSPointPositionInfoData[] positions) {
        try {
            pointPositionDao.callBatchTasks(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    for (EOSPointPositionInfoData position : positions) {
                        position.setMunicipalContextData(municipalContextData);
                        pointPositionDao.createOrUpdate(position);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void savePointPositionInfo(EOSPointPositionInfoData positionInfo) {
        try {
            pointPositionDao.createOrUpdate(positionInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with an empty list so that a failed query yields an empty list rather than null;
     * findPositionByToken relies on this when it calls isEmpty.
     */
    private List<EOSPositionInfoData> queryPositionsByToken(String token) {
        List<EOSPositionInfoData> result = new LinkedList<>();
        try {
            result = positionDao.queryForEq("token", token);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private List<EOSPointPositionInfoData> queryPointPositionsByToken(String token) {
        List<EOSPointPositionInfoData> result = new LinkedList<>();
        try {
            result = pointPositionDao.queryForEq("token", token);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<EOSNewsChannel> getNewsChannels() {
        List<EOSNewsChannel> channels = null;
        try {
            channels = newsChannelDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return channels;
    }

    /**
     * Null when no channel has the token or the query fails; with duplicates, the first row wins.
     */
    public EOSNewsChannel findNewsChannelByToken(String token) {
        try {
            List<EOSNewsChannel> result = newsChannelDao.queryForEq("token", token);
            if (result != null && !result.isEmpty()) {
                return result.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Channels are written as given, with no context link or timestamp, in one batch.
     */
    public void saveNewsChannels(final List<EOSNewsChannel> channels) {
        try {
            newsChannelDao.callBatchTasks(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    for (EOSNewsChannel channel : channels) {
                        newsChannelDao.createOrUpdate(channel);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveNewsChannel(EOSNewsChannel channel) {
        try {
            newsChannelDao.createOrUpdate(channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<EOSKeyValueModel> getCountriesWithContexts() {
        List<EOSKeyValueModel> result = new LinkedList<>();

        try {
            // Selecting only the country column with distinct gives one partly filled object per
            // distinct stored country.
            List<EOSMunicipalContextData> contextDatas = municipalContextDao.queryBuilder()
                    .selectColumns("country")
                    .distinct()
                    .query();
            List<EOSKeyValueModel> countryList = CountryHelper.getCountryList();
            for (EOSMunicipalContextData contextData : contextDatas) {
                for (EOSKeyValueModel keyValueModel : countryList) {
                    // Stored countries are compared case-insensitively with each entry of
                    // CountryHelper's list; for example, a stored PT matches an entry whose value
                    // is pt. The break keeps one entry per stored country, and a country with no
                    // list entry is dropped.
                    if (keyValueModel.getValue().toLowerCase().equals(contextData.getCountry().toLowerCase())) {
                        result.add(keyValueModel);
                        break;
                    }
                }
            }
            // Sorted by EOSKeyValueModel's natural ordering; DataRepository keeps this order when
            // it filters the list.
            Collections.sort(result);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
