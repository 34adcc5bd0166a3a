/*
 * Stores the app's per-user data in one SQLite database through a single shared helper, obtained
 * with getInstance, which also records the current user id that scopes most reads and writes.
 * Devices, friends, points of interest, routes, route follows and enclosures are each saved as a
 * serialized JSON column plus a few key columns used for filtering, and reads parse that JSON back
 * through getDomain and getDomainList. Bulk setters replace a user's whole set inside one
 * transaction and hand the open database to the single-item adders, which then skip their own
 * delete. Track records, poi lines and markers, cached mobile GPS payloads and offline tracks with
 * their points use plain columns and explicit SQL. Writers are synchronized on the instance, and a
 * few also take a shared byte-array lock.
 */
package com.prirevan.hhlt.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MFriendExt;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiLine;
import com.prirevan.hhlt.models.MPoiLineMarkerList;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MRouteConcern;
import com.prirevan.hhlt.models.MTrackRecord;
import com.prirevan.hhlt.models.MobileGps;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
 * version is lower than DATABASE_VERSION. Both run during the first database open, which happens
 * in the constructor.
 */
public class DBHelper extends SQLiteOpenHelper {

	/*
	 * Changing DATABASE_VERSION triggers onUpgrade, which drops and recreates
	 * all tables.
	 */
	private static final int DATABASE_VERSION = 55;

	/**
	 * Used by the JSON-backed tables so that running a create statement against an existing table
	 * does nothing. The OfflineGps tables are built without it and rely on onUpgrade dropping them
	 * before onCreate runs again.
	 */
	private static final String SQL_CREATE_PREFIX = "CREATE TABLE IF NOT EXISTS ";
	/**
	 * Paired with every table name in onUpgrade. IF EXISTS lets the drop succeed even when the
	 * older schema never had that table.
	 */
	private static final String SQL_DROP_PREFIX = "DROP TABLE IF EXISTS ";

	// Device table
	private static final String SQL_DEVICE_NAME = "Device";
	/**
	 * JsonData holds the full serialized model. The other columns copy a few model fields so rows
	 * can be filtered and replaced without parsing JSON. UserId is filled with the signed-in
	 * user's id at write time, not with a model field.
	 */
	private static final String SQL_DEVICE_CREATE = SQL_CREATE_PREFIX + SQL_DEVICE_NAME + " ("
			+ "TerminalId INTEGER," + "TerminalCode VARCHAR," + "TerminalModeType INTEGER,"
			+ "TerminalType INTEGER," + "UserId INTEGER," + "JsonData VARCHAR)";

	// Friend table
	private static final String SQL_FRIEND_NAME = "Friend";
	/**
	 * Id is the key that addFriendExt deletes by before inserting. OwnerId and UserId are both
	 * written with the current user id.
	 */
	private static final String SQL_FRIEND_CREATE = SQL_CREATE_PREFIX + SQL_FRIEND_NAME + " (" + "Id INTEGER,"
			+ "FriendId INTEGER," + "OwnerId INTEGER," + "UserId INTEGER," + "JsonData VARCHAR)";

	// Poi table
	private static final String SQL_POI_NAME = "Poi";
	/**
	 * For child rows, PoiCategory holds the parent poi's PoiId, which is how deletePoi and
	 * getPoisByCategoryId find children. Rows with a value of zero or less are treated as top
	 * level. CreateTime is text, so ordering by it is lexical.
	 */
	private static final String SQL_POI_CREATE = SQL_CREATE_PREFIX + SQL_POI_NAME + " (" + "PoiId INTEGER,"
			+ "PoiType INTEGER," + "PoiCategory INTEGER," + "UserId INTEGER," + "CreateTime VARCHAR,"
			+ "JsonData VARCHAR)";

	// Route table
	private static final String SQL_ROUTE_NAME = "Route";
	/**
	 * CreatorId and UserId are both filled with the current user id on insert. RouteId is the key
	 * used for replacement.
	 */
	private static final String SQL_ROUTE_CREATE = SQL_CREATE_PREFIX + SQL_ROUTE_NAME + "(" + "RouteId INTEGER,"
			+ "CreatorId INTEGER," + "UserId INTEGER," + "JsonData VARCHAR)";

	// RouteConcern table
	private static final String SQL_ROUTECONCERN_NAME = "RouteConcern";
	/**
	 * ConcernerId and UserId both receive the current user id on insert. ConcernId is the key used
	 * for replacement.
	 */
	private static final String SQL_ROUTECONCERN_CREATE = SQL_CREATE_PREFIX + SQL_ROUTECONCERN_NAME + "("
			+ "ConcernId INTEGER," + "ConcernerId INTEGER," + "UserId INTEGER," + "JsonData VARCHAR)";

	// TrackRecord table
	private static final String SQL_TRACKRECORD_NAME = "TrackRecord";
	/**
	 * Unlike the other JSON tables, UserId and terminalId here come from the record itself.
	 * Queries filter on the user and terminal pair the caller passes, not on the stored current
	 * user id.
	 */
	private static final String SQL_TRACKRECORD_CREATE = SQL_CREATE_PREFIX + SQL_TRACKRECORD_NAME + " (" + "Id INTEGER,"
			+ "UserId INTEGER," + "terminalId INTEGER," + "JsonData VARCHAR)";

	private static final String TABLE_MOBILEGPS = "MobileGps";
	/**
	 * ID is INTEGER PRIMARY KEY, so SQLite assigns it when insertMobileGps leaves it out. LOSTTIME
	 * is written but no method here reads it back.
	 */
	private static final String TABLE_MOBILEGPS_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_MOBILEGPS
			+ " ( ID INTEGER PRIMARY KEY," + "UPGPSDATA varchar(500)," + "LOSTTIME varchar(50));";

    private static final String TABLE_OFFLINEGPS = "OfflineGps";
    /**
     * Holds one row per recorded track. ID comes from the caller, so inserting an existing ID
     * breaks the primary key. STATE defaults to 0, and TOTALTIME, LENGTH and ENDTIME stay null
     * until updateOfflineGPSById sets them.
     */
    private static final String TABLE_OFFLINEGPS_SQL =  "CREATE TABLE " + TABLE_OFFLINEGPS + " (ID INTEGER PRIMARY KEY , " +
            "USERID INTEGER,"+
            "TYPE CHAR(1),"+
            "NAME VARCHAR(100), "+
            "CREATETIME VARCHAR(20) , "+
            "STATE INTEGER default 0 , "+
            "REMARK VARCHAR(4000) , "+
            "TERMINALID INTEGER , "+
            "TOTALTIME INTEGER, "+
            "LENGTH INTEGER," +
            "ENDTIME VARCHAR(20) " +
            ")";

    private static final String TABLE_OFFLINEGPSDATA = "OfflineGpsData";

    /**
     * Holds one row per sampled point. AUTOINCREMENT gives ids that grow with insert order, which
     * getOfflineGPSDataListForPId sorts by. PID holds the ID of the owning OfflineGps row.
     */
    private static final String TABLE_OFFLINEGPSDATA_SQL =  "CREATE TABLE  " + TABLE_OFFLINEGPSDATA + "  (ID INTEGER PRIMARY KEY AUTOINCREMENT , " +
            "PID INTEGER , "+
            "INFOTYPE INTEGER,"+
            "LATITUDE DOUBLE,"+
            "LONGITUDE DOUBLE,"+
            "HIGH DOUBLE,"+
            "DIRECT INTEGER,"+
            "SPEED DOUBLE,"+
            "GPSTIME VARCHAR(20),"+
            "TERMINALID VARCHAR,"+
            "MCC INTEGER,"+
            "MNC INTEGER,"+
            "LAC INTEGER,"+
            "CellId INTEGER " +
            ")";

    // PoiLine
    private static final String TABLE_POILINE = "PoiLine";
    /**
     * Rows are grouped by UID, POIID and POITYPE. addPoiMarkerLineByList deletes by that group
     * before it reinserts a poi's lines.
     */
    private static final String TABLE_POILINE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_POILINE + " (" +
            "LineId INTEGER," +
            "POIID INTEGER, " +
            "USERID INTEGER," +
            "NAME Varchar(50)," +
            "LATLNGS VARCHAR(4000)," +
            "BEARINGS VARCHAR(4000), " +
            "UID INTEGER," +
            "POITYPE INTEGER, " +
            "ICONSETTING INTEGER)";

    // LineMarker
    private static final String TABLE_LINEMARKER = "LineMarker";
    /**
     * LATITUDE and LONGITUDE are text columns that getLineMarker turns back into doubles. Rows use
     * the same UID, POIID and POITYPE grouping as PoiLine.
     */
    private static final String TABLE_LINEMARKER_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_LINEMARKER + " (" +
            "MARKERID INTEGER," +
            "POIID INTEGER, " +
            "USERID INTEGER, " +
            "LINEID INTEGER, " +
            "DESCRIPTION VARCHAR(4000)," +
            "LATITUDE VARCHAR(20)," +
            "LONGITUDE VARCHAR(20)," +
            "UID INTEGER,"+
            "POITYPE INTEGER," +
            "STYLE INTEGER,"+
            "ISIMG INTEGER,"+
            "TYPE INTEGER)";

    // TABLE_POIVCODE
    private static final String TABLE_POIVCODE = "PoiGuideVersion";
    /**
     * Holds the marker version code for each UID, POIID and POITYPE group. It is rewritten
     * together with that group's lines and markers.
     */
    private static final String TABLE_POIVCODE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_POIVCODE + " (" +
            "POIID INTEGER, " +
            "MarkerVcode Varchar(20)," +
            "UID INTEGER,"+
            "POITYPE INTEGER)";

    //Enclosure
    private static final String SQL_ENCLOSURE_NAME = "Enclosure";
    /**
     * Same layout as Route: CreatorId and UserId both receive the current user id on insert.
     */
    private static final String SQL_ENCLOSURE_CREATE = SQL_CREATE_PREFIX + SQL_ENCLOSURE_NAME + "(" +
            "EnclosureId INTEGER," +
            "CreatorId INTEGER ," +
            "UserId INTEGER," +
            "JsonData VARCHAR)";

	/**
	 * A zero-length array used only as a monitor. Every method that takes it is also synchronized,
	 * so it always locks this instance first and this object second.
	 */
	private static final byte[] MUTEX_LOCKER = new byte[0];
	/**
	 * Static and overwritten on each getInstance call. Every per-user filter and insert therefore
	 * uses the user of the latest caller, not the user at construction time.
	 */
	private static int mUserId;
	private static DBHelper mDbHelper;
	private static final String DATABASE_NAME = "inwhere.db";
	private Context mContext;
	/**
	 * The same preferences file that addDevices writes its version flag to.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Both connections are opened once in the constructor and shared by every method. No method
	 * here closes them.
	 */
	private SQLiteDatabase mDbReadable;
	private SQLiteDatabase mDbWritable;

	// Singleton mode
	public static synchronized DBHelper getInstance(Context context) {
		if (null == mDbHelper) {
			mDbHelper = new DBHelper(context);
		}
		// Runs on every call, not just the first, so a user switch reaches the shared helper. The
		// context given to the first call is the only one the helper keeps.
		mUserId = UserHelper.getUserInfo(context).getUserId();
		return mDbHelper;
	}

	/**
	 * mContext is assigned before the databases are opened because opening can run onUpgrade, and
	 * onUpgrade passes mContext to UserHelper.clearDeviceVersion.
	 */
	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		mSharedPreferences = mContext.getSharedPreferences("global.preferences",
				Context.MODE_PRIVATE);
		// Opening here rather than on first use means the first getInstance call creates or
		// upgrades the schema.
		mDbReadable = super.getReadableDatabase();
		mDbWritable = super.getWritableDatabase();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Runs a query whose first selected column is JSON and parses only the first row into clazz.
	 * Returns null when there is no row or when that row fails to parse; later rows are ignored.
	 * Parameters bind to ? placeholders, and callers that build values into the SQL pass none.
	 */
	private synchronized <T> T getDomain(Class<T> clazz, String cmdText, String... parameters) {
		T t = null;
		Cursor cursor = mDbReadable.rawQuery(cmdText, parameters);
		if (cursor.moveToNext()) {
			String jsonData = cursor.getString(0);
			try {
				t = JsonHelper.parseObject(jsonData, clazz);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return t;
	}

	/**
	 * Works like getDomain but parses every row. Rows whose JSON fails to parse are skipped, so
	 * the list can be shorter than the row count. It is empty, never null, when nothing matches.
	 */
	private synchronized <T> List<T> getDomainList(Class<T> clazz, String cmdText, String... parameters) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = mDbReadable.rawQuery(cmdText, parameters);
		while (cursor.moveToNext()) {
			try {
				String jsonData = cursor.getString(0);
				list.add(JsonHelper.parseObject(jsonData, clazz));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Runs one write statement and reports the result as a boolean instead of throwing. A null db
	 * means the shared writable connection. True means only that no SQLException occurred: a
	 * DELETE or UPDATE that matches no row still returns true.
	 */
	private synchronized boolean execModifySQL(SQLiteDatabase db, String cmdText, Object... bindArgs) {
		boolean result = false;
		if (db == null) {
			db = mDbWritable;
		}
		try {
			db.execSQL(cmdText, bindArgs);
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_DEVICE_CREATE);
		db.execSQL(SQL_FRIEND_CREATE);
		db.execSQL(SQL_POI_CREATE);
		db.execSQL(SQL_ROUTE_CREATE);
		db.execSQL(SQL_ROUTECONCERN_CREATE);
		db.execSQL(SQL_TRACKRECORD_CREATE);
		db.execSQL(TABLE_MOBILEGPS_SQL);
		db.execSQL(TABLE_POILINE_SQL);
        db.execSQL(TABLE_LINEMARKER_SQL);
        db.execSQL(TABLE_POIVCODE_SQL);
        db.execSQL(TABLE_OFFLINEGPS_SQL);
        db.execSQL(TABLE_OFFLINEGPSDATA_SQL);
        db.execSQL(SQL_ENCLOSURE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(SQL_DROP_PREFIX + SQL_DEVICE_NAME);
		db.execSQL(SQL_DROP_PREFIX + SQL_FRIEND_NAME);
		db.execSQL(SQL_DROP_PREFIX + SQL_POI_NAME);
		db.execSQL(SQL_DROP_PREFIX + SQL_ROUTE_NAME);
		db.execSQL(SQL_DROP_PREFIX + SQL_ROUTECONCERN_NAME);
		db.execSQL(SQL_DROP_PREFIX + SQL_TRACKRECORD_NAME);
		db.execSQL(SQL_DROP_PREFIX + TABLE_MOBILEGPS);
		db.execSQL(SQL_DROP_PREFIX + TABLE_POILINE);
		db.execSQL(SQL_DROP_PREFIX + TABLE_LINEMARKER);
        db.execSQL(SQL_DROP_PREFIX + TABLE_POIVCODE);
        db.execSQL(SQL_DROP_PREFIX + TABLE_OFFLINEGPS);
        db.execSQL(SQL_DROP_PREFIX + TABLE_OFFLINEGPSDATA);
        db.execSQL(SQL_DROP_PREFIX + SQL_ENCLOSURE_NAME);
		onCreate(db);
		UserHelper.clearDeviceVersion(mContext);
	}

	/**
	 * Two modes, chosen by db. With null, it works alone on the writable connection and first
	 * deletes any row with the same TerminalId for the current user, so it acts as a replace; if
	 * that delete fails, nothing is inserted. With a db, as when called from addDevices, it only
	 * inserts and relies on the caller's earlier wipe. A null model returns false.
	 */
	public synchronized boolean addDevice(MDevice model, SQLiteDatabase db) {
		boolean result = false;
		if (null != model) {
			boolean transaction = (db == null);
			if (transaction) {
				db = mDbWritable;
			}
			int terminalId = model.getTerminalId();
			if (transaction) {
				// The delete matches only TerminalId and UserId. A device stored with the same id
				// under another TerminalModeType is therefore replaced as well.
				if (!deleteDevice(terminalId, db)) {
					return result;
				}
			}
			String jsonData = JsonHelper.toJSON(model);
			String cmdText = "INSERT INTO Device(TerminalId,TerminalCode,TerminalModeType,TerminalType,UserId,JsonData)"
					+ " VALUES(?,?,?,?,?,?)";
			result = execModifySQL(db, cmdText, model.getTerminalId(), model.getTerminalCode(),
					model.getTerminalModeType(), model.getTerminalType(), mUserId, jsonData);
		}
		return result;
	}

	/**
	 * Replaces every device of one TerminalModeType for the current user in one transaction. An
	 * early return after a failed insert skips setTransactionSuccessful, so endTransaction in
	 * finally rolls back the delete as well. A null list just empties that mode type and returns
	 * true.
	 */
	public synchronized boolean addDevices(List<MDevice> devices, int terminalModeType, int newTerminalVersion) {
		boolean result = false;
		try {
			mDbWritable.beginTransaction();
			// Every value concatenated here is an int, so no quoting is needed.
			String cmdText = "DELETE FROM Device WHERE TerminalModeType=" + terminalModeType + " AND UserId=" + mUserId;
			result = execModifySQL(mDbWritable, cmdText);
			if (result) {
				if (null != devices) {
					for (MDevice model : devices) {
						result = addDevice(model, mDbWritable);
						if (!result) {
							return result;
						}
					}
				}
			}
			// A negative newTerminalVersion means no version is recorded. Example: mode type 1
			// with version 7 stores 7 through UserHelper and sets the IKownTerminalVersionCode
			// flag; with -1, only the rows change. Both run before the commit.
			if (result && newTerminalVersion >= 0) {
				UserHelper.updateDeviceVersion(mContext, terminalModeType, newTerminalVersion);
				mSharedPreferences.edit().putBoolean("IKownTerminalVersionCode", true).commit();
			}
			mDbWritable.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			mDbWritable.endTransaction();
		}
		return result;
	}

	/**
	 * Ints are concatenated into the SQL text. Returns null when no row matches or when the stored
	 * JSON fails to parse.
	 */
	public MDevice getDevice(int terminalId, int terminalModeType) {
		Class<MDevice> clazz = MDevice.class;
		String cmdText = "SELECT JsonData FROM Device WHERE "
				+ " TerminalId=" + terminalId
				+ " AND TerminalModeType=" + terminalModeType
				+ " AND UserId=" + mUserId;
		return getDomain(clazz, cmdText);
	}

	public List<MDevice> getDevices(int terminalModeType) {
		Class<MDevice> clazz = MDevice.class;
		String cmdText = "SELECT JsonData FROM Device WHERE "
				+ " TerminalModeType=" + terminalModeType
				+ " AND UserId=" + mUserId;
		return getDomainList(clazz, cmdText);
	}

	/**
	 * Updates in place without deleting, keyed on TerminalId, TerminalModeType and the current
	 * user, so the mode type itself cannot change here. A null model returns false before any SQL
	 * runs. Matching zero rows still returns true.
	 */
	public synchronized boolean updateDevice(MDevice model) {
		String cmdText = "UPDATE Device SET TerminalCode=?,TerminalType=?,JsonData=? WHERE TerminalId=? AND TerminalModeType=? AND UserId=?";
		return model != null && execModifySQL(null, cmdText, model.getTerminalCode(), model.getTerminalType(),
				JsonHelper.toJSON(model), model.getTerminalId(), model.getTerminalModeType(), mUserId);
	}

	/**
	 * A null db falls back to the writable connection inside execModifySQL.
	 */
	public synchronized boolean deleteDevice(int terminalId, SQLiteDatabase db) {
		String cmdText = "DELETE FROM Device WHERE TerminalId=? AND UserId=?";
		return execModifySQL(db, cmdText, terminalId, mUserId);
	}

	/**
	 * Unlike the other adders, the delete of the same Id runs in both modes. A list with a
	 * repeated Id therefore keeps only its last entry. OwnerId is written with the current user
	 * id, not a model field.
	 */
	public synchronized boolean addFriendExt(MFriendExt model, SQLiteDatabase db) {
		boolean result = false;
		if (null != model) {
			int id = model.getId();
			String cmdText = "DELETE FROM Friend WHERE Id=? AND UserId=?";
			result = execModifySQL(db, cmdText, id, mUserId);
			if (result) {
				String jsonData = JsonHelper.toJSON(model);
				cmdText = "INSERT INTO Friend(Id,FriendId,OwnerId,UserId,JsonData) VALUES(?,?,?,?,?)";
				result = execModifySQL(db, cmdText, id, model.getFriendId(), mUserId, mUserId, jsonData);
			}
		}
		return result;
	}

	/**
	 * Replaces all of the current user's friends. A failing delete or insert returns early, which
	 * leaves the transaction unmarked, so endTransaction rolls everything back. A null or empty
	 * list leaves no friends for this user and returns true.
	 */
	public synchronized boolean addFriendExts(List<MFriendExt> models) {
		boolean result = false;
		try {
			mDbWritable.beginTransaction();
			String cmdText = "DELETE FROM Friend WHERE UserId=" + mUserId;
			result = execModifySQL(mDbWritable, cmdText);
			if (!result) {
				return result;
			}
			if ((null != models) && (!models.isEmpty())) {
				for (MFriendExt model : models) {
					result = addFriendExt(model, mDbWritable);
					if (!result) {
						return result;
					}
				}
			}
			mDbWritable.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			mDbWritable.endTransaction();
		}
		return result;
	}

	/**
	 * addFriendExt sets both columns to the current user, so this returns every friend stored for
	 * them.
	 */
	public List<MFriendExt> getFriendExts() {
		Class<MFriendExt> clazz = MFriendExt.class;
		String cmdText = "SELECT JsonData FROM Friend WHERE OwnerId=" + mUserId + " AND UserId=" + mUserId;
		return getDomainList(clazz, cmdText);
	}

    /**
     * poiType comes from the argument rather than the model, which lets callers store children
     * under their parent's type. With a null db it replaces: deletePoi removes the old row and any
     * rows whose PoiCategory equals this PoiId, then the row is inserted. With a db, it only
     * inserts.
     */
    public synchronized boolean addPoi(MPoi model, int poiType, SQLiteDatabase db) {
        boolean result = false;
        if (null != model) {
            int poiId = model.getPoiId();
            if (db == null) {
                db = mDbWritable;
                if (!deletePoi(poiId, poiType, db)) {
                    return result;
                }
            }
            String jsonData = JsonHelper.toJSON(model);
            String cmdText = "INSERT INTO Poi(PoiId,PoiType,PoiCategory,UserId,CreateTime,JsonData) VALUES(?,?,?,?,?,?)";
            result = execModifySQL(db, cmdText, poiId, poiType, model.getPoiCategory(), mUserId, model.getCreateTime(),
                    jsonData);
        }
        return result;
    }

	/**
	 * Upserts each poi and its children without wiping the table. For each model, deletePoi clears
	 * the old row and its child rows, then the model and each child are inserted under the model's
	 * type. A failed delete stops the loop and makes the result false, while rows already written
	 * are still committed. Null or empty input returns true.
	 */
	public synchronized boolean addPois(List<MPoi> pois) {
		synchronized (MUTEX_LOCKER) {
			boolean result = true;
			try {
				mDbWritable.beginTransaction();
				if ((null != pois) && (!pois.isEmpty())) {
					for (MPoi model : pois) {
						result = deletePoi(model.getPoiId(), model.getPoiType(), mDbWritable);
						if (!result) {
							break;
						}
						addPoi(model, model.getPoiType(), mDbWritable);
						List<MPoi> childs = model.getPoiList();
						if ((null != childs) && (!childs.isEmpty())) {
							for (MPoi child : childs) {
								addPoi(child, model.getPoiType(), mDbWritable);
							}
						}
					}
				}
				mDbWritable.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				result = false;
			} finally {
				mDbWritable.endTransaction();
			}
			return result;
		}
	}

	/**
	 * Full replace for one poi type. Every row of that type for the current user is deleted, then
	 * each model and its children are inserted with poiType. If the delete fails, nothing is
	 * inserted, and the unchanged transaction is still marked successful while false is returned.
	 */
	public synchronized boolean addPois(List<MPoi> pois, int poiType) {
		synchronized (MUTEX_LOCKER) {
			boolean result = false;
			try {
				mDbWritable.beginTransaction();
				result = execModifySQL(mDbWritable, "DELETE FROM Poi WHERE PoiType=? AND UserId=?", poiType, mUserId);
				if ((result) && (null != pois) && (!pois.isEmpty())) {
					for (MPoi model : pois) {
						addPoi(model, poiType, mDbWritable);
						List<MPoi> childs = model.getPoiList();
						if ((null != childs) && (!childs.isEmpty())) {
							for (MPoi child : childs) {
								addPoi(child, poiType, mDbWritable);
							}
						}
					}
				}
				mDbWritable.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				result = false;
			} finally {
				mDbWritable.endTransaction();
			}
			return result;
		}
	}

	/**
	 * Moves the listed pois and their children from oldUserId to newUserId, matching on PoiId and
	 * each entry's own PoiType. A failed top-level update stops the whole loop; a failed child
	 * update stops only that model's children. The transaction commits only when the last executed
	 * update succeeded. A null or empty list, or a negative newUserId, returns false without
	 * touching the database.
	 */
	public synchronized boolean updatePoisUserId(List<MPoi> pois, int oldUserId, int newUserId) {
		synchronized (MUTEX_LOCKER) {
			boolean result = false;
			if ((null != pois) && !pois.isEmpty() && (newUserId >= 0)) {
				String cmdText = "UPDATE Poi SET UserId=? WHERE UserId=? AND PoiId=? AND PoiType=?";
				try {
					mDbWritable.beginTransaction();
					for (MPoi model : pois) {
						result = execModifySQL(mDbWritable, cmdText, newUserId, oldUserId, model.getPoiId(),
								model.getPoiType());
						if (result) {
							if ((null != model.getPoiList()) && (!model.getPoiList().isEmpty())) {
								for (MPoi child : model.getPoiList()) {
									result = execModifySQL(mDbWritable, cmdText, newUserId, oldUserId, child.getPoiId(),
											child.getPoiType());
									if (!result) {
										break;
									}
								}
							}
						} else {
							break;
						}
					}
					if (result) {
						mDbWritable.setTransactionSuccessful();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					mDbWritable.endTransaction();
				}
			}
			return result;
		}
	}

	/**
	 * Deletes the poi and then every row whose PoiCategory equals its PoiId, across all poi types.
	 * Example: deleting PoiId 12 also removes the rows stored with PoiCategory 12. The second
	 * delete is skipped when the first fails.
	 */
	public synchronized boolean deletePoi(int poiId, int poiType, SQLiteDatabase db) {
		if (db == null) {
			db = mDbWritable;
		}
		String cmdText = "DELETE FROM Poi WHERE PoiId=? AND PoiType=? AND UserId=?";
		boolean result = execModifySQL(db, cmdText, poiId, poiType, mUserId);
		if (result) {
			result = deletePoisByCategoryId(poiId, db);
		}
		return result;
	}

	public synchronized boolean deletePoisByCategoryId(int categoryId, SQLiteDatabase db) {
		if (db == null) {
			db = mDbWritable;
		}
		// Matches children by parent id for the current user only; rows of every poi type are
		// included.
		String cmdText = "DELETE FROM Poi WHERE PoiCategory=? AND UserId=?";
		return execModifySQL(db, cmdText, categoryId, mUserId);
	}

	public List<MPoi> getTopPois(int poiType) {
		Class<MPoi> clazz = MPoi.class;
		// Top-level rows have a PoiCategory of zero or less. They sort by PoiCategory ascending,
		// then by CreateTime text descending.
		String cmdText = "SELECT JsonData FROM Poi WHERE PoiCategory<=0 AND UserId= ? AND PoiType=? ORDER BY PoiCategory,CreateTime DESC";
		String[] parameters = { String.valueOf(mUserId), String.valueOf(poiType) };
		List<MPoi> returnList = getDomainList(clazz, cmdText, parameters);
        if (returnList != null && !returnList.isEmpty()) {
            for (MPoi model : returnList) {
                // Each row whose model reports isCategory gets its children from one extra query,
                // so n categories cost n+1 queries. Those children are not limited to poiType.
                if (model.isCategory()) {
                    model.setPoiList(getPoisByCategoryId(model.getPoiId()));
                }
            }
        }
        return returnList;
	}

	/**
	 * Returns a flat list with no child nesting. A negative poiType means every type. With
	 * isCategory false, rows with a negative PoiCategory are left out. Example: getPois(-1, true)
	 * returns every poi row of the current user.
	 */
	public List<MPoi> getPois(int poiType, boolean isCategory) {
		String cmdText = "SELECT JsonData FROM Poi WHERE UserId=" + mUserId;
		if (!isCategory) {
			cmdText += " AND PoiCategory>=0";
		}
		if (poiType >= 0) {
			cmdText += " AND PoiType=" + poiType;
		}
		return getDomainList(MPoi.class, cmdText);
	}

	private List<MPoi> getPoisByCategoryId(int categoryId) {
		Class<MPoi> clazz = MPoi.class;
		// Children are returned newest first by CreateTime text.
		String cmdText = "SELECT JsonData FROM Poi WHERE PoiCategory=" + categoryId + " AND UserId= " + mUserId + " ORDER BY CreateTime DESC";
		return getDomainList(clazz, cmdText);
	}

	/**
	 * With a null db it replaces, deleting any route with the same RouteId for the current user
	 * first. With a db, as from addRoutes, it only inserts inside the caller's transaction.
	 * CreatorId is always written with the current user id.
	 */
	public synchronized boolean addRoute(MRoute model, SQLiteDatabase db) {
		boolean result = false;
		if (null != model) {
			int routeId = model.getRouteId();
			boolean transaction = (db == null);
			if (transaction) {
				db = mDbWritable;
				if (!deleteRoute(routeId, db)) {
					return result;
				}
			}
			String jsonData = JsonHelper.toJSON(model);
			String cmdText = "INSERT INTO Route(RouteId,CreatorId,UserId,JsonData) VALUES(?,?,?,?)";
			result = execModifySQL(db, cmdText, routeId, mUserId, mUserId, jsonData);
		}
		return result;
	}

	/**
	 * Replaces all of the current user's routes. A failure returns early, leaving the transaction
	 * unmarked, so endTransaction rolls back the delete too. A null or empty list clears the
	 * user's routes and returns true.
	 */
	public synchronized boolean addRoutes(List<MRoute> routes) {
		boolean result = false;
		try {
			mDbWritable.beginTransaction();
			String cmdText = "DELETE FROM Route WHERE UserId=" + mUserId;
			result = execModifySQL(mDbWritable, cmdText);
			if (!result) {
				return result;
			}
			if ((null != routes) && (!routes.isEmpty())) {
				for (MRoute model : routes) {
					result = addRoute(model, mDbWritable);
					if (!result) {
						return result;
					}
				}
			}
			mDbWritable.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			mDbWritable.endTransaction();
		}
		return result;
	}

	public synchronized boolean deleteRoute(int routeId, SQLiteDatabase db) {
		String cmdText = "DELETE FROM Route WHERE RouteId=? AND UserId=?";
		return execModifySQL(db, cmdText, routeId, mUserId);
	}

	public MRoute getRoute(int routeId) {
		MRoute model = null;
		// Filters on RouteId alone, without the UserId condition the other route queries use. It
		// returns the first row that parses, or null when none does.
		String cmdText = "SELECT JsonData FROM Route WHERE  RouteId=" + routeId;
		Cursor cursor = mDbReadable.rawQuery(cmdText, null);
		// Rows that fail to parse are skipped
		while (cursor.moveToNext()) {
			try {
				String jsonData = cursor.getString(0);
				model = JsonHelper.parseObject(jsonData, MRoute.class);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			cursor.close();
			return model;
		}
		cursor.close();
		return null;
	}

	public List<MRoute> getOwnedRoutes() {
		Class<MRoute> clazz = MRoute.class;
		// addRoute writes both columns with the current user, so this returns every route saved
		// for that user.
		String cmdText = "SELECT JsonData FROM Route WHERE CreatorId=" + mUserId + " AND UserId=" + mUserId;
		return getDomainList(clazz, cmdText);
	}

	/**
	 * Same two modes as addRoute. With a null db, any row with the same ConcernId for the current
	 * user is deleted first. ConcernerId is written with the current user id.
	 */
	public synchronized boolean addRouteConcern(MRouteConcern model, SQLiteDatabase db) {
		boolean result = false;
		if (null != model) {
			int concernId = model.getConcernId();
			boolean transaction = (db == null);
			if (transaction) {
				db = mDbWritable;
				if (!deleteRouteConcern(concernId, db)) {
					return result;
				}
			}
			String jsonData = JsonHelper.toJSON(model);
			String cmdText = "INSERT INTO RouteConcern(ConcernId,ConcernerId,UserId,JsonData) VALUES(?,?,?,?)";
			result = execModifySQL(db, cmdText, concernId, mUserId, mUserId, jsonData);
		}
		return result;
	}

	/**
	 * Replaces all of the current user's route follows. An early return after a failure leaves the
	 * transaction unmarked, so the delete is rolled back with it.
	 */
	public synchronized boolean addRouteConcerns(List<MRouteConcern> routeConcerns) {
		boolean result = false;
		try {
			mDbWritable.beginTransaction();
			String cmdText = "DELETE FROM RouteConcern WHERE UserId=" + mUserId;
			result = execModifySQL(mDbWritable, cmdText);
			if (!result) {
				return result;
			}
			if ((null != routeConcerns) && (!routeConcerns.isEmpty())) {
				for (MRouteConcern model : routeConcerns) {
					result = addRouteConcern(model, mDbWritable);
					if (!result) {
						return result;
					}
				}
			}
			mDbWritable.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			mDbWritable.endTransaction();
		}
		return result;
	}

	public synchronized boolean deleteRouteConcern(int concernId, SQLiteDatabase db) {
		String cmdText = "DELETE FROM RouteConcern WHERE ConcernId=? AND UserId=?";
		return execModifySQL(db, cmdText, concernId, mUserId);
	}

	public List<MRouteConcern> getConcernRoutes() {
		Class<MRouteConcern> clazz = MRouteConcern.class;
		String cmdText = "SELECT JsonData FROM RouteConcern WHERE ConcernerId=" + mUserId + " AND UserId=" + mUserId;
		return getDomainList(clazz, cmdText);
	}

	/**
	 * Deletes by primary key. Errors are printed and swallowed, so a failed delete looks the same
	 * to callers as a missing row.
	 */
	public synchronized void deleteMobileById(Context context, int id) {
		try {
			mDbWritable.execSQL("DELETE FROM " + TABLE_MOBILEGPS + "  WHERE id=" + id + ";");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a MobileGps with default fields rather than null when the id is absent. ID is the
	 * primary key, so at most one row fills it. LOSTTIME is not read.
	 */
	public MobileGps getMobileGpsById(Context context, int id) {
		MobileGps u = new MobileGps();
		String sql = "SELECT ID,UPGPSDATA  FROM " + TABLE_MOBILEGPS + " WHERE id=" + id;
		Cursor cur = mDbReadable.rawQuery(sql, null);
		while (cur.moveToNext()) {
			u.setId(cur.getInt(0));
			u.setUpGpsData(cur.getString(1));
		}
		cur.close();
		return u;
	}

	/**
	 * String.valueOf turns a null payload or lost time into the text "null". ID is left out so
	 * SQLite assigns the next row id. SQL errors are not caught here.
	 */
	public synchronized void insertMobileGps(Context context, MobileGps u) {
		String insertSQL = "INSERT INTO " + TABLE_MOBILEGPS + " (UPGPSDATA,LOSTTIME) VALUES (?,?)";
		mDbWritable.execSQL(insertSQL, new Object[] { String.valueOf(u.getUpGpsData()), String.valueOf(u.getLostTime()) });
	}

	/**
	 * Returns every cached row, with only id and payload set, or an empty list when the table is
	 * empty.
	 */
	public ArrayList<MobileGps> getMobileGps(Context context) {
		String selectSQL = "SELECT ID,UPGPSDATA  FROM " + TABLE_MOBILEGPS + ";";
		Cursor cursor = mDbReadable.rawQuery(selectSQL, null);
		ArrayList<MobileGps> list = new ArrayList<MobileGps>();
		while (cursor.moveToNext()) {
			MobileGps u = new MobileGps();
			u.setId(cursor.getInt(0));
			u.setUpGpsData(cursor.getString(1));
			list.add(u);
		}
		cursor.close();
		return list;
	}

	/**
	 * Inserts through the given db, which must not be null. The stored UserId and terminalId come
	 * from the record's own fields. Failures are logged and swallowed, so inside addTrackRecords a
	 * bad record is skipped without aborting the transaction.
	 */
	public synchronized void addTrackRecord(MTrackRecord mTrackRecord, int userId, int terminalId, SQLiteDatabase db) {
		String insertSQL = "insert into " + SQL_TRACKRECORD_NAME + " (Id ,UserId ,terminalId ,JsonData ) values (?,?,?,?)";
		Object[] bindArgs = new Object[] { mTrackRecord.getId(), mTrackRecord.getUserId(), mTrackRecord.getTerminalId(), JsonHelper.toJSON(mTrackRecord)  };
		try {
			db.execSQL(insertSQL, bindArgs);
			Log.i("AddTrackRecord", "执行了一次" + TimeUtils.getStringDataNow());
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("AddTrackRecord", "执行了一次,出现异常：" + e.getMessage() + " " + TimeUtils.getStringDataNow());
		}
	}

	public synchronized void delTrackRecordById(int id) {
		try {
			mDbWritable.execSQL("DELETE FROM " + SQL_TRACKRECORD_NAME + " WHERE  Id=" + id + ";");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the shared writable connection, so when called from addTrackRecords it joins that
	 * open transaction.
	 */
	public synchronized void delTrackRecordByUIdAndTerminalId(int uid ,int terminalId) {
		try {
			mDbWritable.execSQL("DELETE FROM " + SQL_TRACKRECORD_NAME + " WHERE   UserId=" + uid + " and terminalId = "
					+ terminalId + ";");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces all records for one user and terminal pair in one transaction: the delete runs
	 * first, then each record is inserted. addTrackRecord swallows insert errors, so the
	 * transaction is still marked successful; only an exception reaching the inner catch leaves it
	 * to roll back. A null list just clears the pair.
	 */
	public synchronized void addTrackRecords(List<MTrackRecord> datas, int userId, int terminalId) {
		try {
			mDbWritable.beginTransaction();
			try {
				delTrackRecordByUIdAndTerminalId(userId,terminalId) ;
				if (null != datas) {
					for (MTrackRecord m1 : datas) {
						addTrackRecord(m1, userId,terminalId,mDbWritable);
					}
				}
				mDbWritable.setTransactionSuccessful(); // 标记事务成功
				Log.i("AddTrackRecords", "执行了一次" + TimeUtils.getStringDataNow());
			} catch (Exception e) {
                e.printStackTrace() ;
				Log.i("AddTrackRecords", "执行了一次,出现异常：" + e.getMessage() + " " + TimeUtils.getStringDataNow());
			} finally {
				mDbWritable.endTransaction(); // 提交事务
			}
		} catch (SQLException e) {

		}
	}

	/**
	 * Uses bound parameters. A row whose JSON fails to parse is still added as a new empty
	 * MTrackRecord, so the list length always equals the row count. With no ORDER BY, the row
	 * order is whatever SQLite returns.
	 */
	public List<MTrackRecord> getTrackRecords(int userId, int terminalId) {
		List<MTrackRecord> datas = new ArrayList<MTrackRecord>();
		String selectSQL = "SELECT Id ,UserId ,terminalId ,JsonData From " + SQL_TRACKRECORD_NAME + " where userId = ?" +
                " and terminalId = ?";
		String[] bindArgs = new String[] { String.valueOf(userId),String.valueOf(terminalId) } ;
		Cursor cursor = mDbWritable.rawQuery(selectSQL, bindArgs);
		while (cursor.moveToNext()) {
			MTrackRecord m1 = new MTrackRecord();
            String jsonData = cursor.getString(3) ;
            try {
                m1 = JsonHelper.parseObject(jsonData, MTrackRecord.class);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("GetTrackRecords", "执行了一次,出现异常：" + e.getMessage() + " " + TimeUtils.getStringDataNow());
            }
			datas.add(m1);
		}
		cursor.close();
		Log.i("GetTrackRecords", "执行了一次" + TimeUtils.getStringDataNow());
		return datas;
	}

	public List<MTrackRecord> getTrackRecordsPage(int userId, int terminalId, int pageNo, int pageSize) {
		List<MTrackRecord> datas = new ArrayList<MTrackRecord>();
		String selectSQL = "SELECT Id ,UserId ,terminalId ,JsonData From " + SQL_TRACKRECORD_NAME + " where userId = ?" +
                " and terminalId = ? ";
		selectSQL += " order by ID desc ";
		// pageNo counts from 1, and LIMIT takes the offset first, then the count. Example: pageNo
		// 3 with pageSize 20 gives limit 40, 20, which is rows 41 to 60 by descending Id. pageNo 0
		// gives a negative offset, which SQLite treats as 0.
		selectSQL += " limit " + ((pageNo - 1) * pageSize) + ", " + pageSize;

		String[] bindArgs = new String[] { String.valueOf(userId),String.valueOf(terminalId) } ;
		Cursor cursor = mDbWritable.rawQuery(selectSQL, bindArgs);
		while (cursor.moveToNext()) {
			MTrackRecord m1 = new MTrackRecord();
            String jsonData = cursor.getString(3) ;
            try {
                m1 = JsonHelper.parseObject(jsonData, MTrackRecord.class);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("GetTrackRecords", "执行了一次,出现异常：" + e.getMessage() + " " + TimeUtils.getStringDataNow());
            }
			datas.add(m1);
		}
		cursor.close();
		Log.i("GetTrackRecords", "执行了一次" + TimeUtils.getStringDataNow());
		return datas;
	}

	/**
	 * COUNT yields exactly one row, which the loop reads. Rows are counted for the user and
	 * terminal pair passed in.
	 */
	public int getTrackRecordCount(int userId, int terminalId) {
		int recordCount = 0;
		String selectSQL = "SELECT count(*) From " + SQL_TRACKRECORD_NAME + " where userId = ?" +
                " and terminalId = ? ";

		String[] bindArgs = new String[] { String.valueOf(userId),String.valueOf(terminalId) } ;
		Cursor cursor = mDbWritable.rawQuery(selectSQL, bindArgs);
		while (cursor.moveToNext()) {
			recordCount = cursor.getInt(0);
		}
		cursor.close();
		Log.i("getTrackRecordCount", "执行了一次" + TimeUtils.getStringDataNow());
		return recordCount;
	}

    public List<MPoiLine> getPoiLines(int userId, int poiId, int poiType) {
        List<MPoiLine> poiLines = new ArrayList<MPoiLine>();
        // The ints are quoted as text, yet still match because SQLite applies the INTEGER column
        // affinity to the literal. Only POIID and PoiType filter the rows.
        String selectSQL = "SELECT LineId ,POIID , USERID ,NAME ,LATLNGS ,BEARINGS , ICONSETTING , UID from " + TABLE_POILINE +
                " where POIID='" + poiId + "' and PoiType='" + poiType + "';";
        Cursor cursor = mDbReadable.rawQuery(selectSQL, null);
        while (cursor.moveToNext()) {
            MPoiLine mPoiLine = new MPoiLine();
            mPoiLine.setLineId(cursor.getInt(0));
            mPoiLine.setPoiId(cursor.getInt(1));
            mPoiLine.setUserId(cursor.getInt(2));
            mPoiLine.setName(cursor.getString(3));
            mPoiLine.setLatLngs(cursor.getString(4));
            mPoiLine.setBearings(cursor.getString(5));
            mPoiLine.setIconSetting(cursor.getInt(6));
            poiLines.add(mPoiLine);
        }
        cursor.close();
        return poiLines;
    }

    /**
     * Numeric fields are written into the SQL text, while name, coordinates and bearings are
     * bound. String.valueOf turns a null name or bearings into the text "null", but LATLNGS is
     * passed as is. The quoted uid and poiType are stored as integers through column affinity. db
     * must not be null.
     */
    public synchronized void addPoiLine(MPoiLine mPoiLine, int uid, int poiType, SQLiteDatabase db) {
        String insertSQL = "INSERT INTO " + TABLE_POILINE  + " (" +
                "LineId ," +
                "POIID , " +
                "USERID ," +
                "NAME ," +
                "LATLNGS ," +
                "BEARINGS , " +
                "ICONSETTING , " +
                "UID," +
                "POITYPE" +
                ") VALUES ("+
                mPoiLine.getLineId()+","+
                mPoiLine.getPoiId()+","+
                mPoiLine.getUserId()+","+
                "?,"+
                "?,"+
                "?,'" +
                mPoiLine.getIconSetting()+"','"+
                uid+"','"+
                poiType+ "'"+
                ")";
        db.execSQL(insertSQL, new String[] { String.valueOf(mPoiLine.getName()), mPoiLine.getLatLngs(),
                String.valueOf(mPoiLine.getBearings()) });
    }

    /**
     * Coordinates are stored as text and read back with getDouble, which converts numeric text.
     * Rows are filtered by poi and type, regardless of uid.
     */
    public List<MPoiMarker> getLineMarker(int userId, int poiId, int poiType) {
        List<MPoiMarker> lineMarkers = new ArrayList<MPoiMarker>();
        String selectSQL = "SELECT MARKERID,POIID,USERID,LINEID,DESCRIPTION,LATITUDE,LONGITUDE,STYLE,ISIMG,TYPE," +
                "UID  from " + TABLE_LINEMARKER +
                " where POIID=" + poiId + " and PoiType='" + poiType + "';";
        Cursor cursor = mDbReadable.rawQuery(selectSQL, null);
        while (cursor.moveToNext()) {
            MPoiMarker mLineMarker = new MPoiMarker();
            mLineMarker.setMarkerId(cursor.getInt(0));
            mLineMarker.setPoiId(cursor.getInt(1));
            mLineMarker.setLineId(cursor.getInt(3));
            mLineMarker.setDescription(cursor.getString(4));
            mLineMarker.setLatitude(cursor.getDouble(5));
            mLineMarker.setLongitude(cursor.getDouble(6));
            mLineMarker.setStyle(cursor.getInt(7));
            mLineMarker.setIsImg(cursor.getInt(8));
            mLineMarker.setType(cursor.getInt(9));
            lineMarkers.add(mLineMarker);
        }
        cursor.close();
        return lineMarkers;
    }

    /**
     * Returns null when no version row exists. When several rows match, the last one read wins.
     * MarkerVcode comes back as the stored string.
     */
    public HashMap<String, Object> getPoiMarkerVcodeById(int poiId, int poiType) {
        HashMap<String, Object> poiMarkerVcode = null;
        String selectSQL = "SELECT POIID , MarkerVcode ,UID,POITYPE   from " + TABLE_POIVCODE +
                " where POIID='" + poiId + "' and PoiType='"+poiType+"';";
        Cursor cursor = mDbReadable.rawQuery(selectSQL, null);
        while (cursor.moveToNext()) {
            poiMarkerVcode = new HashMap<String,Object>();
            poiMarkerVcode.put("PoiId", cursor.getInt(0));
            poiMarkerVcode.put("MarkerVcode", cursor.getString(1));
            poiMarkerVcode.put("UID", cursor.getInt(2));
            poiMarkerVcode.put("POITYPE", cursor.getInt(3));
        }
        cursor.close();
        return poiMarkerVcode;
    }

    /**
     * The long version code is saved as quoted text in a Varchar column, so readers get a string
     * back, not a number.
     */
    public synchronized void addPoiMarkerVcode(int poiId, long markerVcode, int uid, int poiType, SQLiteDatabase db) {
        String insertSQL = "INSERT INTO "+ TABLE_POIVCODE + " (POIID,MarkerVcode,UID,POITYPE) VALUES (" +
                poiId+",'"+
                markerVcode + "', " +
                "'" + uid + "','"+
                poiType + "'"
                +")";
        db.execSQL(insertSQL);
    }

    /**
     * USERID is written with the current user id rather than a marker field. Only the description
     * is bound. Every other value is written into the SQL text, with the numbers quoted and stored
     * as integers through column affinity.
     */
    public synchronized void addLineMarker(MPoiMarker mLineMarker,int uid,int poiType,SQLiteDatabase db) {
        String insertSQL = "INSERT INTO "+ TABLE_LINEMARKER +" (" +
                "MARKERID,"+
                "POIID , " +
                "USERID," +
                "LINEID, " +
                "DESCRIPTION ,"+
                "LATITUDE ,"+
                "LONGITUDE,"+
                "UID,"+
                "POITYPE,"+
                "STYLE,"+
                "ISIMG,"+
                "TYPE )"+
                " VALUES (" +
                mLineMarker.getMarkerId()+","+
                mLineMarker.getPoiId()+","+
                mUserId+","+
                mLineMarker.getLineId() + "," + "?,"+
                "'"+mLineMarker.getLatitude()+"',"+
                "'"+mLineMarker.getLongitude()+"',"+
                "'"+uid+"',"+
                "'"+poiType+"',"+
                "'"+mLineMarker.getStyle()+"',"+
                "'"+mLineMarker.getIsImg()+"',"+
                "'"+mLineMarker.getType()+"'"+
                ")";
        db.execSQL(insertSQL, new String[]{mLineMarker.getDescription()});
    }

    /**
     * Rewrites one poi's lines, markers and version code for a uid and type in one transaction.
     * The three deletes run first and swallow their own errors, so a failed delete does not stop
     * the inserts. An SQLException from any insert is logged and skips setTransactionSuccessful,
     * which rolls back the deletes too. The version is written last, so it only commits together
     * with the data.
     */
    public synchronized void addPoiMarkerLineByList(MPoiLineMarkerList mPoiLineMarkerList, int uid, int poiType) {
        mDbWritable.beginTransaction();
        try {
            deletePoiLineByUid(uid, mPoiLineMarkerList.getPoiId(), poiType, mDbWritable);
            deleteMarkerByUid(uid, mPoiLineMarkerList.getPoiId(), poiType, mDbWritable);
            deleteMarkerVcodeByUid(uid, mPoiLineMarkerList.getPoiId(), poiType, mDbWritable);

            for (int i = 0; i < mPoiLineMarkerList.getPoiLines().size(); i++) {
                MPoiLine mPoiLine = mPoiLineMarkerList.getPoiLines().get(i);
                addPoiLine(mPoiLine, uid, poiType, mDbWritable);
            }

            for (int i = 0; i < mPoiLineMarkerList.getLineMarkers().size(); i++) {
                MPoiMarker model = mPoiLineMarkerList.getLineMarkers().get(i);
                addLineMarker(model, uid, poiType, mDbWritable);
            }

            addPoiMarkerVcode(mPoiLineMarkerList.getPoiId(), mPoiLineMarkerList.getMarkerVcode(), uid, poiType, mDbWritable);

            mDbWritable.setTransactionSuccessful();
        }catch (SQLException e) {
            Log.e("SQLException", e.toString());
        } finally {
            mDbWritable.endTransaction();
        }
    }

    /**
     * Errors are swallowed silently here, while the two sibling deletes print them.
     */
    public synchronized void deletePoiLineByUid(int uid, int poiId, int poiType, SQLiteDatabase db) {
        try {
            String delSQL = "DELETE FROM " + TABLE_POILINE + " WHERE UID='" + uid + "' AND POIID='" + poiId + "' AND POITYPE='" + poiType + "';";
            db.execSQL(delSQL);
        } catch (SQLException e) {
        }
    }

    public synchronized void deleteMarkerByUid(int uid, int poiId, int poiType, SQLiteDatabase db) {
        try {
            String delSQL = "DELETE FROM " + TABLE_LINEMARKER + " WHERE UID='" + uid + "' AND POIID='" + poiId + "' AND POITYPE='" + poiType + "';";
            db.execSQL(delSQL);
        } catch (SQLException e) {
            e.printStackTrace() ;
        }
    }

    public synchronized void deleteMarkerVcodeByUid(int uid, int poiId, int poiType, SQLiteDatabase db) {
        try {
            String delSQL = "DELETE FROM " + TABLE_POIVCODE + " WHERE UID='" + uid + "' AND POIID='" + poiId + "' AND POITYPE='" + poiType + "';";
            db.execSQL(delSQL);
        } catch (SQLException e) {
            e.printStackTrace() ;
        }
    }

    /**
     * Builds a local placeholder device with TerminalId 0 and mode type 0, then saves it in
     * replace mode. Calling it again still leaves one such row for the current user.
     */
    public synchronized void addGuestData() {
        MDevice mLocalDevice = new MDevice();
        mLocalDevice.setNickName("");
        mLocalDevice.setTerminalCode("");
        mLocalDevice.setUserNickName("");
        mLocalDevice.setTerminalId(0);
        mLocalDevice.setTerminalModeType(0);
        mLocalDevice.setTerminalType(TerminalType.Mobile.ordinal());
        mLocalDevice.setShareLevel(ShareSecurityLevel.OnlyMyself);
        mLocalDevice.setTerminalIcon("");
        mLocalDevice.setIsCustomAvatar(false);
        mLocalDevice.setTerminalState(0);

        addDevice(mLocalDevice, null);
    }

    public List<OfflineGPS> getOfflineGPS(int type, int uId) {
        List<OfflineGPS> OfflineGpsList = new ArrayList<OfflineGPS>();
        String selectSQL = "SELECT ID,USERID,TYPE ,NAME , CREATETIME,STATE ,REMARK ,TERMINALID ,TOTALTIME,LENGTH " +
                ", ENDTIME" +
                " from " + TABLE_OFFLINEGPS +
                " where 1=1 ";
        // A type of -1 skips the STATE filter.
        if (-1!= type) selectSQL += " and STATE="+type;
        // A non-zero uId returns that user's tracks plus those saved with USERID 0, while uId 0
        // returns only USERID 0. Example: type 1 and uId 5 give STATE=1 and (USERID=5 or
        // USERID=0), newest ID first.
        if(0 != uId){
            selectSQL += " and ( USERID = " + uId ;
            selectSQL += " or USERID = " + 0 + " )";
        }else{
            selectSQL += " and  USERID = " + uId ;
        }
        selectSQL += " order by ID desc;" ;
        Cursor cursor = mDbWritable.rawQuery(selectSQL, null);

        while (cursor.moveToNext()) {
            OfflineGPS mOfflineGPS = new OfflineGPS();
            mOfflineGPS.setId(cursor.getLong(0));
            mOfflineGPS.setUserId(cursor.getInt(1));
            mOfflineGPS.setType(cursor.getString(2));
            mOfflineGPS.setName(cursor.getString(3));
            mOfflineGPS.setCreateTime(cursor.getString(4));
            mOfflineGPS.setState(cursor.getInt(5));
            mOfflineGPS.setRemark(cursor.getString(6));
            mOfflineGPS.setTerminalId(cursor.getInt(7));
            mOfflineGPS.setTotalTime(cursor.getLong(8));
            mOfflineGPS.setLength(cursor.getDouble(9));
            mOfflineGPS.setEndTime(cursor.getString(10));
            OfflineGpsList.add(mOfflineGPS);
        }
        cursor.close();
        return OfflineGpsList;
    }

    /**
     * Applies the same filters as getOfflineGPS, so the count matches what getOfflineGPSPage pages
     * through.
     */
    public int getOfflineGPSCount(int type, int uId) {
        int recordCount=0;
        String selectSQL = "SELECT COUNT(*) " +
                " from " + TABLE_OFFLINEGPS +
                " where 1=1 ";
        if (-1!= type) selectSQL += " and STATE="+type;
        if(0 != uId){
            selectSQL += " and ( USERID = " + uId ;
            selectSQL += " or USERID = " + 0 + " )";
        }else{
            selectSQL += " and  USERID = " + uId ;
        }
        Cursor cursor = mDbWritable.rawQuery(selectSQL, null);

        while (cursor.moveToNext()) {
            recordCount=cursor.getInt(0);
        }
        cursor.close();
        Log.i("GetOfflineGPSCount", "执行了一次"+TimeUtils.getStringDataNow());
        return recordCount;
    }

    public List<OfflineGPS> getOfflineGPSPage(int type, int uId, int curr, int page) {
        List<OfflineGPS> OfflineGpsList = new ArrayList<OfflineGPS>();
        String selectSQL = "SELECT ID,USERID,TYPE ,NAME , CREATETIME,STATE ,REMARK ,TERMINALID ,TOTALTIME,LENGTH" +
                ",ENDTIME" +
                " from " + TABLE_OFFLINEGPS +
                " where 1=1 ";
        if (-1!= type) selectSQL += " and STATE="+type;
        if(0 != uId){
            selectSQL += " and ( USERID = " + uId ;
            selectSQL += " or USERID = " + 0 + " )";
        }else{
            selectSQL += " and  USERID = " + uId ;
        }
        selectSQL += " order by ID desc " ;
        // curr counts from 1 and page is the page size. Example: curr 2 with page 10 gives limit
        // 10, 10, which is the 11th to 20th newest tracks.
        selectSQL += " limit " + ((curr - 1) * page) + ", " + page;
        Cursor cursor = mDbWritable.rawQuery(selectSQL, null);

        while (cursor.moveToNext()) {
            OfflineGPS mOfflineGPS = new OfflineGPS();
            mOfflineGPS.setId(cursor.getLong(0));
            mOfflineGPS.setUserId(cursor.getInt(1));
            mOfflineGPS.setType(cursor.getString(2));
            mOfflineGPS.setName(cursor.getString(3));
            mOfflineGPS.setCreateTime(cursor.getString(4));
            mOfflineGPS.setState(cursor.getInt(5));
            mOfflineGPS.setRemark(cursor.getString(6));
            mOfflineGPS.setTerminalId(cursor.getInt(7));
            mOfflineGPS.setTotalTime(cursor.getLong(8));
            mOfflineGPS.setLength(cursor.getDouble(9));
            mOfflineGPS.setEndTime(cursor.getString(10));
            OfflineGpsList.add(mOfflineGPS);
        }
        cursor.close();
        Log.i("GetOfflineGPSPage", "执行了一次"+TimeUtils.getStringDataNow());
        return OfflineGpsList;
    }

    /**
     * Returns an OfflineGPS with default fields, not null, when no row has this id, so callers
     * must check the result's id. The points are loaded with a second query only when
     * isgetDataList is true and the row exists.
     */
    public OfflineGPS getOfflineGPSForId(long id, boolean isgetDataList) {
        String selectSQL = "SELECT ID,USERID,TYPE ,NAME , CREATETIME,STATE ,REMARK ,TERMINALID ,TOTALTIME,LENGTH,ENDTIME" +
                " from " + TABLE_OFFLINEGPS +
                " where id = ?";
        String [] objs = new String[]{String.valueOf(id)};
        Cursor cursor = mDbWritable.rawQuery(selectSQL, objs);
        OfflineGPS mOfflineGPS = new OfflineGPS();
        while (cursor.moveToNext()) {
            mOfflineGPS.setId(cursor.getLong(0));
            mOfflineGPS.setUserId(cursor.getInt(1));
            mOfflineGPS.setType(cursor.getString(2));
            mOfflineGPS.setName(cursor.getString(3));
            mOfflineGPS.setCreateTime(cursor.getString(4));
            mOfflineGPS.setState(cursor.getInt(5));
            mOfflineGPS.setRemark(cursor.getString(6));
            mOfflineGPS.setTerminalId(cursor.getInt(7));
            mOfflineGPS.setTotalTime(cursor.getLong(8));
            mOfflineGPS.setLength(cursor.getDouble(9));
            mOfflineGPS.setEndTime(cursor.getString(10));
            if (isgetDataList) {
                mOfflineGPS.setGpsData(getOfflineGPSDataListForPId(id));
            }
        }
        cursor.close();
        return mOfflineGPS;
    }

    /**
     * Points come back in autoincrement id order, which is insert order. TERMINALID is a text
     * column read here as an int.
     */
    public List<OfflineGPSData> getOfflineGPSDataListForPId(long PId) {
        List<OfflineGPSData> list = new ArrayList<OfflineGPSData>();
        String selectSQL = "select ID , " +
                "PID  , "+
                "INFOTYPE ,"+
                "LATITUDE ,"+
                "LONGITUDE ,"+
                "HIGH ,"+
                "DIRECT ,"+
                "SPEED ,"+
                "GPSTIME ,"+
                "TERMINALID, "+
                "MCC, "+
                "MNC, "+
                "LAC, "+
                "CellId " +
                "from " + TABLE_OFFLINEGPSDATA + " where pid = ? order by id" ;
        String [] objs = new String[]{String.valueOf(PId)};
        Cursor cursor = mDbWritable.rawQuery(selectSQL, objs);
        while (cursor.moveToNext()) {
            OfflineGPSData mOfflineGPSData = new OfflineGPSData();
            mOfflineGPSData.setId(cursor.getLong(0));
            mOfflineGPSData.setPId(cursor.getLong(1));
            mOfflineGPSData.setInfoType(cursor.getInt(2));
            mOfflineGPSData.setLatitude(cursor.getDouble(3));
            mOfflineGPSData.setLongitude(cursor.getDouble(4));
            mOfflineGPSData.setHigh(cursor.getDouble(5));
            mOfflineGPSData.setDirect(cursor.getInt(6));
            mOfflineGPSData.setSpeed(cursor.getDouble(7));
            mOfflineGPSData.setGpsTime(cursor.getString(8));
            mOfflineGPSData.setTerminalId(cursor.getInt(9));
            mOfflineGPSData.setMCC(cursor.getInt(10));
            mOfflineGPSData.setMNC(cursor.getInt(11));
            mOfflineGPSData.setLAC(cursor.getInt(12));
            mOfflineGPSData.setCellId(cursor.getInt(13));
            list.add(mOfflineGPSData);
        }
        cursor.close();
        return list;
    }

    /**
     * 在数据库中添加一条轨迹开始记录
     * */
    public synchronized boolean addOfflineGPSInfo(OfflineGPS mOfflineGPS){
        // Takes the shared lock inside the instance lock, the same order the poi writers use.
        synchronized(MUTEX_LOCKER){
            boolean result = false;
            // Only the start fields are inserted. STATE falls back to its default 0, and
            // TOTALTIME, LENGTH and ENDTIME stay null until updateOfflineGPSById runs. ID comes
            // from the model, so a repeated id breaks the primary key, and the caught exception
            // makes this return false.
            String insertSQL = "insert into " + TABLE_OFFLINEGPS +" (" +
                    "ID ," +
                    "USERID ," +
                    "TYPE ," +
                    "NAME , " +
                    "CREATETIME , " +
                    "REMARK  ," +
                    "TERMINALID " +
                    ") values (?,?,?,?,?,?,?)";
            Object[] bindArgs = new Object[]{
                    mOfflineGPS.getId(),
                    mOfflineGPS.getUserId(),
                    mOfflineGPS.getType(),
                    mOfflineGPS.getName(),
                    mOfflineGPS.getCreateTime(),
                    mOfflineGPS.getRemark(),
                    mOfflineGPS.getTerminalId()
            };
            try {
                mDbWritable.execSQL(insertSQL.toString(), bindArgs);
                result = true;
            } catch(Exception e) {
                Log.e("AddOfflineGPSInfo", e.getMessage());
            }
            Log.i("AddOfflineGPSInfo", "执行了一次"+TimeUtils.getStringDataNow());
            return result;
        }
    }

    /**
     * 向离线GPS坐标数据表{OfflineGpsData}添加一条坐标数据{OfflineGPSData}
     * */
    public synchronized boolean addOfflineGPSDateInfo(OfflineGPSData mOfflineGPSData){
        boolean result = false;
        // ID is left out so AUTOINCREMENT assigns it. PID must hold the owning OfflineGps ID for
        // getOfflineGPSDataListForPId and deleteOfflineDataById to find this point. Unlike
        // addOfflineGPSInfo, this method does not take the shared lock.
        String insertSQL = "insert into " + TABLE_OFFLINEGPSDATA+" (" +
                "PID  , " +
                "INFOTYPE ," +
                "LATITUDE ," +
                "LONGITUDE ," +
                "HIGH ," +
                "DIRECT ," +
                "SPEED ," +
                "GPSTIME ," +
                "TERMINALID, "+
                "MCC, "+
                "MNC, "+
                "LAC, "+
                "CellId) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        Object[] bindArgs = new Object[]{
                mOfflineGPSData.getPId(),
                mOfflineGPSData.getInfoType(),
                mOfflineGPSData.getLatitude(),
                mOfflineGPSData.getLongitude(),
                mOfflineGPSData.getHigh(),
                mOfflineGPSData.getDirect(),
                mOfflineGPSData.getSpeed(),
                mOfflineGPSData.getGpsTime(),
                mOfflineGPSData.getTerminalId(),
                mOfflineGPSData.getMCC(),
                mOfflineGPSData.getMNC(),
                mOfflineGPSData.getLAC(),
                mOfflineGPSData.getCellId()
        };
        try {
            mDbWritable.execSQL(insertSQL, bindArgs);
            result = true;
        } catch(Exception e) {
            Log.e("AddOfflineGPSDateInfo", e.getMessage());
        }
        Log.i("AddOfflineGPSDateInfo", "执行了一次"+TimeUtils.getStringDataNow());
        return result;
    }

    /**
     * Removes the track header first, then every point whose PID equals the same id. Returns true
     * only if both statements ran without an SQLException.
     */
    public synchronized boolean deleteOfflineDataById(long t){
        boolean result = false;
        try {
            mDbWritable.execSQL("DELETE FROM " + TABLE_OFFLINEGPS + "  WHERE id="+t+";");
            mDbWritable.execSQL("DELETE FROM " + TABLE_OFFLINEGPSDATA + "  WHERE pid="+t+";");
            result = true;
        } catch (SQLException e) {
            e.printStackTrace() ;
        }
        return result;
    }

    /**
     * Overwrites name, type, state, user and the end-of-track fields by ID. REMARK and TERMINALID
     * keep their inserted values. Returns false when update throws or matches no row, for example
     * an id never passed to addOfflineGPSInfo.
     */
    public synchronized boolean updateOfflineGPSById(OfflineGPS mOfflineGPS){
        boolean result = true;
        int retid=0;
        ContentValues cv = new ContentValues();
        cv.put("CREATETIME",mOfflineGPS.getCreateTime());
        cv.put("NAME",mOfflineGPS.getName());
        cv.put("TYPE",mOfflineGPS.getType());
        cv.put("STATE",mOfflineGPS.getState());
        cv.put("USERID",mOfflineGPS.getUserId());
        cv.put("TOTALTIME",mOfflineGPS.getTotalTime());
        cv.put("LENGTH",mOfflineGPS.getLength());
        cv.put("ENDTIME",mOfflineGPS.getEndTime());
        String where = "ID = ?";
        String[] whereValue ={String.valueOf(mOfflineGPS.getId())};
        try {
            retid = mDbWritable.update(TABLE_OFFLINEGPS, cv, where, whereValue);
        }catch (Exception e){
            result = false;
        }
        if(retid <= 0){
            result = false;
        }
        return result;
    }

    /**
     * 电子围栏不从本地读取，始终返回空列表
     */
    public List<MEnclosure> getEnclosures() {
        return new ArrayList<MEnclosure>();
    }

    /**
     * 批量添加电子围栏信息
     */
    public synchronized boolean addEnclosures(List<MEnclosure> enclosures) {
        // Replaces all of the current user's enclosures. An early return after a failure leaves
        // the transaction unmarked, so the delete is rolled back too. The rows stored here are not
        // read back by getEnclosures.
        boolean result = false;
        try {
            mDbWritable.beginTransaction();
            String cmdText = "DELETE FROM " + SQL_ENCLOSURE_NAME + " WHERE UserId=" + mUserId;
            result = execModifySQL(mDbWritable, cmdText);
            if (!result) {
                return result;
            }
            if ((null != enclosures) && (!enclosures.isEmpty())) {
                for (MEnclosure enclosure : enclosures) {
                    result = addMEnclosure(enclosure, mDbWritable);
                    if (!result) {
                        return result;
                    }
                }
            }
            mDbWritable.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDbWritable.endTransaction();
        }
        return result;
    }

    /**
     * With a null db it replaces, deleting any enclosure with the same EnclosureId for the current
     * user first. With a db, as from addEnclosures, it only inserts. CreatorId is written with the
     * current user id.
     */
    public synchronized boolean addMEnclosure(MEnclosure enclosure, SQLiteDatabase db) {
        boolean result = false;
        if (null != enclosure) {
            int enclosureId = enclosure.getEnclosureId();
            boolean transaction = (db == null);
            if (transaction) {
                db = mDbWritable;
                if (!deleteEnclosure(enclosureId, db)) {
                    return result;
                }
            }
            String jsonData = JsonHelper.toJSON(enclosure);
            String cmdText = "INSERT INTO " + SQL_ENCLOSURE_NAME + "(" +
                    "EnclosureId," +
                    "CreatorId," +
                    "UserId," +
                    "JsonData) VALUES(?,?,?,?)";
            result = execModifySQL(db, cmdText, enclosureId, mUserId, mUserId, jsonData);
        }
        return result;
    }

    /**
     * 删除单个电子围栏信息
     */
    public synchronized boolean deleteEnclosure(int id, SQLiteDatabase db) {
        // A null db falls back to the writable connection. The delete matches only the EnclosureId
        // and the current user.
        if (db == null) {
            db = mDbWritable;
        }
        String cmdText = "DELETE FROM " + SQL_ENCLOSURE_NAME + " WHERE EnclosureId=? AND UserId=?";
        return execModifySQL(db, cmdText, id, mUserId);
    }
}
