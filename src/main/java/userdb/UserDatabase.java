package userdb;

import android.content.Context;

/**
 * Process-wide single instance of the user database, holding one SQLite database named "user.db"
 * with a single table.
 */
public class UserDatabase extends BaseDatabase {
    private static volatile UserDatabase instance = null;

    public UserDatabase(Context context) {
        super(context);
    }

    /**
     * Only the first call's context is used; later contexts are ignored. The database is opened
     * once, inside the lock, right after construction, and the instance is published only then.
     */
    public static UserDatabase getInstance(Context context) {
        if (instance == null) {
            // Locks on BaseDatabase.class, so other subclasses using the same lock serialize with
            // this one.
            synchronized (BaseDatabase.class) {
                if (instance == null) {
                    UserDatabase database = new UserDatabase(context);
                    if (database.getDatabase() == null || !database.getDatabase().isOpen()) {
                        database.open();
                    }
                    instance = database;
                }
            }
        }
        return instance;
    }

    @Override
    protected String[] getCreateSql(Context context) {
        return new String[]{
            "CREATE TABLE mfuser (id INTEGER PRIMARY KEY AUTOINCREMENT,username varchar(255))"
        };
    }

    @Override
    protected String getDbName(Context context) {
        return "user.db";
    }

    @Override
    protected String[] getUpgradeSql(Context context) {
        return new String[0];
    }

    /**
     * Raising this number makes onUpgrade run every statement from getUpgradeSql, which is empty
     * here.
     */
    @Override
    protected int getVersion(Context context) {
        return 1;
    }

}
