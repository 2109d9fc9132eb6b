/*
 * Manages a prebuilt SQLite file shipped in the app's assets rather than a schema built in code.
 * This is why onCreate and onUpgrade are empty. prepareDatabase copies the asset into the app's
 * databases folder when the file cannot be opened. openDatabase then opens it read-write into the
 * public db field, which clearTables and close depend on. Callers therefore need prepareDatabase,
 * then openDatabase, before any other use.
 */
package ir.zenmelio.fiberman.attr.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InfoDbHelper extends SQLiteOpenHelper {

    public SQLiteDatabase db;

    /**
     * Placeholder only; the constructor replaces it with the context's real databases folder.
     */
    public String databasePath = "data/data/ir.zenmelio.fiberman/databases/";
    public final String databaseName = "info_v14.db";
    private final Context context;

    public InfoDbHelper(Context context) {
        super(context, "info_v14.db", null, 1);
        this.context = context;
        // getParent drops the file name, so this gives the folder plus a trailing slash, and
        // databasePath + databaseName rebuilds the full file path.
        databasePath = context.getDatabasePath(databaseName).getParent() + "/";

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    public void prepareDatabase() {
        boolean dbExist = databaseExists();

        if (!dbExist) {

            // lets the helper create the databases folder before the asset is copied into it
            getReadableDatabase();

            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                Log.e("FiberErr", "Database - useableIOException: " + e);
            }

        }
    }

    public void openDatabase() {

        db = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Existence is tested by opening the file read-only and closing it at once. Any SQLException
     * counts as absent, so a corrupt or unreadable file is treated the same as a missing one.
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
        // db is only assigned by openDatabase; calling close before it throws a
        // NullPointerException.
        db.close();
        super.close();
    }

    /**
     * Copies the asset byte for byte in 1 KB chunks and overwrites any file already at the path.
     * The loop ends when read returns -1 at end of stream.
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

    /**
     * Removes every row from six tables but keeps their schema. It needs db opened by openDatabase
     * first.
     */
    public void clearTables() {

        final String deleteSQL1 = "delete from getStates";
        final String deleteSQL2 = "delete from getCities";
        final String deleteSQL3 = "delete from shippingAddress";
        final String deleteSQL4 = "delete from GiaPackages";
        final String deleteSQL5 = "delete from GiaWifi";
        final String deleteSQL6 = "delete from GiaBts";

        db.execSQL(deleteSQL1);
        db.execSQL(deleteSQL2);
        db.execSQL(deleteSQL3);
        db.execSQL(deleteSQL4);
        db.execSQL(deleteSQL5);
        db.execSQL(deleteSQL6);

    }

}
