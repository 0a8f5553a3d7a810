/*
 * Stores a set of unique text values in the SQLite database mdb. The constructor creates the
 * schema on first use, or else checks that the stored schema version is 1. Each later method opens
 * the database, runs one statement and closes it again in finally, so no connection stays open
 * between calls.
 */
package brirovel.marksix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VdbHelper {
    private static String TAG = "VDBHelper";
    private SQLiteDatabase database;
    Context context;

    public VdbHelper(Context context) {
        this.context = context;
        try {
            database = context.openOrCreateDatabase("mdb", Context.MODE_PRIVATE, null);

            // The vdbversion table marks that the schema exists; without it both tables are
            // created.
            Cursor checkvdbversion = database.query("sqlite_master",
                    new String[] { "name" },
                    "type='table' and name='vdbversion'",
                    null, null, null, null);
            if (checkvdbversion.getCount()<1) {
                createTables(database);
            } else {
                // check vdb version
                Cursor cursor = database.query(true,
                        "vdbversion",
                        new String[] { "version" },
                        null, null,
                        null, null, null, null);
                int version= 0;
                if (cursor.getCount()>0) {
                    cursor.moveToFirst();
                    version = cursor.getInt(0);
                }
                cursor.close();
                // A version other than 1 is only logged; the tables are used as they are.
                if (version!=1) {
                    Log.e(TAG,"database version mismatch");
                }
            }
            checkvdbversion.close();
        }
        catch(SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            database.close();
        }
    }

    /**
     * Writes the version row 1 that the constructor checks later. If a statement fails, the rest
     * are skipped and the error is only logged.
     */
    private void createTables(SQLiteDatabase db) {
        try {
            String tables = "create table vdbversion (version integer not null);";
            db.execSQL(tables);

            ContentValues vdbversion = new ContentValues();
            vdbversion.put("version", 1);
            db.insert("vdbversion", null, vdbversion);

            tables = "create table VDB (id integer primary key autoincrement, data text unique);";
            db.execSQL(tables);

        }
        catch(SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * data is unique, so inserting a value already stored adds no row; SQLiteDatabase.insert
     * reports that by returning -1 rather than throwing.
     */
    public void insertData(String data) {
        ContentValues val = new ContentValues();
        val.put("data", data);
        try {
            database = context.openOrCreateDatabase("mdb", Context.MODE_PRIVATE, null);
            database.insert("VDB", null, val);
        } catch (SQLException e) {
            // ignore
        } finally {
            database.close();
        }
    }

    public void deleteData(String data) {
        try {
            database = context.openOrCreateDatabase("mdb", Context.MODE_PRIVATE, null);
            // A null argument becomes the text "null" through String.valueOf, so it matches only
            // rows holding that text.
            database.delete("VDB", "data=?", new String[] { String.valueOf(data) });
        } catch (SQLException e) {
            // ignore.
        } finally {
            database.close();
        }
    }


    /**
     * Returns the stored strings as a raw list in whatever order SQLite yields, since no ordering
     * is requested. An empty table gives an empty list, and a SQL error returns the rows read so
     * far.
     */
    public List getAllData() {
        List list = new ArrayList();
        try {
            database = context.openOrCreateDatabase("mdb", Context.MODE_PRIVATE, null);

            Cursor cursor = database.query("VDB",new String[]{"data"}, null,null,null,null,null);
            int rows_num = cursor.getCount();
            cursor.moveToFirst();
            for (int i=0;i<rows_num;i++) {
                String data = cursor.getString(0);
                list.add(data);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
        } finally {
            database.close();
        }
        return list;
    }
}
