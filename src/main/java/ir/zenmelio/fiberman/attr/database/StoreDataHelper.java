/*
 * Holds local user data in a prebuilt SQLite file copied from assets, with the same prepare, open
 * and close flow as the other helper. Once openDatabase has set db, the methods read and write
 * several tables. mobileCharges holds charge rows keyed by operator and type, and latestMobile
 * holds a short list of recently used numbers. Other tables hold access tokens and user names.
 * Every query method uses db directly, so openDatabase must have run first.
 */
package ir.zenmelio.fiberman.attr.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StoreDataHelper extends SQLiteOpenHelper {

    public SQLiteDatabase db;
    public String databasePath = "data/data/ir.zenmelio.fiberman/databases/";
    public final String databaseName = "StoreData.db";
    private final Context context;

    public StoreDataHelper(Context context) {
        // Version 1 with empty onCreate and onUpgrade: the schema comes entirely from the copied
        // asset.
        super(context, "StoreData.db", null, 1);
        this.context = context;
        // The context's own databases folder, so the file lands where this app and user keep it.
        databasePath = context.getDatabasePath(databaseName).getParent() + "/";

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Counts by loading all matching rows into a cursor and reading its size. operator and type
     * are put straight into the SQL text.
     */
    public Integer countCharges(final Integer operator, final Integer type) {
        Cursor cursor = db.rawQuery("select * from mobileCharges where Oprator=" + operator + " AND Type=" + type, null);
        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    /**
     * id is a zero-based row position, with the newest ID first, so id 0 is the most recent
     * number. num is a column index. A position past the end makes getString throw.
     */
    public String getLatestMobileValue(int id, int num) {
        Cursor cursor = db.rawQuery("select * from latestMobile order by ID DESC", null);
        cursor.moveToPosition(id);
        String mob = cursor.getString(num);
        cursor.close();

        return mob;
    }

    /**
     * Same row and column lookup as getLatestMobileValue, but limited to one operator and type and
     * ordered by ascending ID. For example, id 0 is the oldest matching charge.
     */
    public String getChargeValue(final Integer operator, final Integer type, int id, int num) {
        Cursor cursor = db.rawQuery("select * from mobileCharges where Oprator=" + operator + " AND Type=" + type + " order by ID ", null);
        cursor.moveToPosition(id);
        String charge = cursor.getString(num);
        cursor.close();

        return charge;
    }

    public void prepareDatabase() {
        boolean dbExist = databaseExists();

        if (!dbExist) {

            // lets the helper create the databases folder before the asset is copied into it
            getReadableDatabase();

            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                Log.e("FiberErr", "DatabaseStore - useableIOException: " + e);
            }

        }
    }

    /**
     * The three integers are put into the SQL text, and only the price is bound as a parameter.
     */
    public void insertMobileCharge(final Integer operator, final Integer type, final Integer productId, final String charge) {
        final String insertSQL2 = "INSERT into mobileCharges (Oprator, Type, productID, Price) VALUES( " + operator + ", " + type + ", " + productId
                + ", " + "? )";

        db.execSQL(insertSQL2, new Object[]{String.valueOf(charge)});
    }

    /**
     * Keeps latestMobile as a short list of recent numbers. A number already stored is deleted and
     * then inserted again, so it moves to the newest position and the count stays the same. For a
     * new number, one row chosen by LIMIT 1 is deleted first if more than 2 rows exist. With 3
     * stored, the result is 3 again; with 2 stored, nothing is deleted and the result is 3.
     */
    public void saveLatestMobile(final String mobile) {

        Cursor cursor = db.rawQuery("select * from latestMobile where Number = ? ", new String[]{String.valueOf(mobile)});
        int count = cursor.getCount();
        cursor.close();

        final String insertSQL, deleteSQL, deleteSQL3;
        insertSQL = "INSERT into latestMobile (Number) VALUES(?)";
        deleteSQL3 = "delete from latestMobile where Number = ? ";
        deleteSQL = "delete from latestMobile where rowid IN (Select rowid from latestMobile limit 1)";

        if (count > 0)
            db.execSQL(deleteSQL3, new Object[]{String.valueOf(mobile)});
        else if (countLatestMobile() > 2)
            db.execSQL(deleteSQL);

        db.execSQL(insertSQL, new Object[]{String.valueOf(mobile)});
    }

    /**
     * Every value passes through String.valueOf, so a null argument is stored as the text "null"
     * rather than SQL NULL.
     */
    public void insertAccessToken(final String accessToken, final String token_type, final String expire_time, final String refresh_token, final String date) {
        final String insertSQL = "INSERT into acessToken (acess_token, token_type, expire_time, refresh_token, date) VALUES( ?, ?, ?, ?, ? )";

        db.execSQL(insertSQL, new Object[]{String.valueOf(accessToken), String.valueOf(token_type),
                String.valueOf(expire_time), String.valueOf(refresh_token), String.valueOf(date)});

    }

    public void openDatabase() {

        db = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void insertUserName(final String userName) {
        final String insertSQL = "INSERT into userDetails (showName) VALUES( ? )";
        // As with the token insert, a null userName is stored as the text "null".
        db.execSQL(insertSQL, new Object[]{String.valueOf(userName)});
    }

    /**
     * Any SQLException, whether the file is missing or cannot be opened, reports false, so
     * prepareDatabase will copy the asset over it.
     */
    public boolean databaseExists() {
        boolean exists;
        try {
            SQLiteDatabase.openDatabase(databasePath + databaseName,
                    null, SQLiteDatabase.OPEN_READONLY).close();
            exists = true;
        } catch (SQLException e) {
            // the database has not been copied yet or cannot be opened
            exists = false;
        }
        return exists;
    }

    @Override
    public void close() {
        db.close();
        super.close();
    }

    /**
     * Overwrites the target file with the asset in 1 KB chunks until read returns -1.
     */
    public void copyDatabaseFromAssets() throws IOException {
        OutputStream output = new FileOutputStream(databasePath + databaseName);

        byte[] buffer = new byte[1024];

        InputStream input = context.getAssets().open(databaseName);
        int length;
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        input.close();

        output.flush();

        output.close();
    }

    public Integer countLatestMobile() {
        Cursor cursor = db.rawQuery("select * from latestMobile", null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Empties the tables that hold per-user state. mobileCharges is not touched here and is
     * cleared separately by clearMobileCharges.
     */
    public void clearUserData() {

        final String deleteSQL1 = "delete from getStates";
        final String deleteSQL2 = "delete from getCitites";
        final String deleteSQL3 = "delete from Invoice";
        final String deleteSQL4 = "delete from latestMobile";
        final String deleteSQL5 = "delete from phoneServices";
        final String deleteSQL6 = "delete from userDetails";
        final String deleteSQL7 = "delete from userDetails";

        db.execSQL(deleteSQL1);
        db.execSQL(deleteSQL2);
        db.execSQL(deleteSQL3);
        db.execSQL(deleteSQL4);
        db.execSQL(deleteSQL5);
        db.execSQL(deleteSQL6);
        db.execSQL(deleteSQL7);
    }

    public void clearMobileCharges() {

        final String deleteSQL = "delete from mobileCharges";

        db.execSQL(deleteSQL);

    }
}
