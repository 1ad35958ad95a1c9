/*
 * Template for a SQLite database whose name, version, create SQL and upgrade SQL come from
 * abstract getters. The constructor calls these getters before the subclass constructor body runs,
 * so they should return constants rather than read subclass fields. The database field stays null
 * until open() calls getWritableDatabase, which runs onCreate for a new file or onUpgrade when the
 * stored version is lower.
 */
package userdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabase {
    protected SQLiteDatabase database;
    protected DbOpenHelper helper;
    private String[] createSql;
    private String dbName;
    private String[] upgradeSql;
    private int version;

    public BaseDatabase(Context context) {
        this.version = getVersion(context);
        this.dbName = getDbName(context);
        this.createSql = getCreateSql(context);
        this.upgradeSql = getUpgradeSql(context);
        // Creating the helper does not open or create the file; that happens on the first open().
        this.helper = new DbOpenHelper(context, this.dbName, null, this.version);
    }

    protected SQLiteDatabase getDatabase() {
        return this.database;
    }

    protected void open() {
        this.database = this.helper.getWritableDatabase();
    }

    protected abstract String[] getCreateSql(Context context);

    protected abstract String getDbName(Context context);

    protected abstract String[] getUpgradeSql(Context context);

    protected abstract int getVersion(Context context);

    private class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String[] createSql = BaseDatabase.this.createSql;
            // The create statements run in array order, so a table must be created before anything
            // that refers to it.
            for (String execSQL : createSql) {
                db.execSQL(execSQL);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String[] upgradesql = BaseDatabase.this.upgradeSql;
            // Every upgrade statement runs no matter what oldVersion and newVersion are, so each
            // must work when starting from any older version.
            for (String execSQL : upgradesql) {
                db.execSQL(execSQL);
            }
        }
    }
}
