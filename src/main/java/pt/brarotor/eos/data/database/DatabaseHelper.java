/*
 * SQLite helper, built on OrmLite, for the eosDB.db file holding four tables: municipal contexts,
 * positions, point positions and news channels. On first open, onCreate creates the tables. When
 * DATABASE_VERSION differs from the stored version, onUpgrade drops all four tables and recreates
 * them, so every stored row is lost. Each DAO is created on first request and cached in a field;
 * StoreInitializer builds one helper and reads all four DAOs once.
 */
package pt.brarotor.eos.data.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import libs.com.blissapplications.android.utils.Logger;

import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.data.models.EOSPointPositionInfoData;
import pt.brarotor.eos.data.models.EOSPositionInfoData;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {


    private final static String DATABASE_NAME="eosDB.db";
    /**
     * Changing this number makes the next open run onUpgrade, which wipes the stored data rather
     * than migrating it.
     */
    private final static int DATABASE_VERSION=26;
    /**
     * Null until the matching getter first runs.
     */
    private Dao<EOSMunicipalContextData, Integer> municipalContextDao=null;
    private Dao<EOSPointPositionInfoData, Integer> pointPositionDao=null;
    private Dao<EOSPositionInfoData, Integer> positionDao=null;
    private Dao<EOSNewsChannel, Integer> newsChannelDao=null;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Logger.debug(DatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, EOSMunicipalContextData.class);
            TableUtils.createTable(connectionSource, EOSPositionInfoData.class);
            TableUtils.createTable(connectionSource, EOSPointPositionInfoData.class);
            // Each table is created from the annotations of its model class.
            TableUtils.createTable(connectionSource, EOSNewsChannel.class);
        } catch (SQLException e) {
            Logger.error(DatabaseHelper.class.getName(), "Can't create database", e);
            // Rethrowing as unchecked lets the failure escape, since the overridden signature
            // declares no checked exceptions.
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            Logger.debug(DatabaseHelper.class.getName(), "onUpgrade");
            // The true flag ignores errors, so a table that does not exist yet does not stop the
            // drop.
            TableUtils.dropTable(connectionSource, EOSMunicipalContextData.class, true);
            TableUtils.dropTable(connectionSource, EOSPointPositionInfoData.class, true);
            TableUtils.dropTable(connectionSource, EOSPositionInfoData.class, true);
            TableUtils.dropTable(connectionSource, EOSNewsChannel.class, true);
            Logger.debug(DatabaseHelper.class.getName(), "Databases dropped");
            // Recreating through onCreate keeps one definition of the schema; the old rows are
            // gone and must be fetched again.
            this.onCreate(sqLiteDatabase, connectionSource);

        } catch (SQLException e) {
            Logger.error(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * On a java.sql.SQLException the error is printed and null is returned without being cached,
     * so a later call tries again.
     */
    public Dao<EOSMunicipalContextData, Integer> getMunicipalContextDao() throws SQLException {
        if (this.municipalContextDao == null) {
            try {
                this.municipalContextDao = getDao(EOSMunicipalContextData.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return this.municipalContextDao;
    }

    /**
     * Returns null if the DAO could not be created; StoreInitializer then holds that null in its
     * final field.
     */
    public Dao<EOSPointPositionInfoData, Integer> getPointPositionDao(){
        if (this.pointPositionDao == null) {
            try {
                this.pointPositionDao = getDao(EOSPointPositionInfoData.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return this.pointPositionDao;
    }

    public Dao<EOSPositionInfoData, Integer> getPositionDao(){
        if (this.positionDao == null) {
            try {
                this.positionDao = getDao(EOSPositionInfoData.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return this.positionDao;
    }

    public Dao<EOSNewsChannel, Integer> getNewsChannelDao(){
        if (this.newsChannelDao == null) {
            try {
                this.newsChannelDao = getDao(EOSNewsChannel.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return this.newsChannelDao;
    }

    @Override
    public void close() {
        super.close();
        this.municipalContextDao = null;
    }
}
