// Stand-in for the Sprinkles SQLite library, which no registry serves under this package:
// only the members this app calls.
package com.emilsjolander.sprinkles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's database. Migrations are added after init, so the database is opened on
 * first use; its version is the initial version plus the number of migrations.
 */
public final class Sprinkles
{
    private static Sprinkles sInstance;

    private final Context context;
    private final String dbName;
    private final int initialVersion;
    private final List<Migration> migrations = new ArrayList<Migration>();
    private SQLiteOpenHelper helper;

    private Sprinkles(Context context, String dbName, int initialVersion)
    {
        this.context = context;
        this.dbName = dbName;
        this.initialVersion = initialVersion;
    }

    public static Sprinkles init(Context context, String dbName, int initialVersion)
    {
        sInstance = new Sprinkles(context.getApplicationContext(), dbName, initialVersion);
        return sInstance;
    }

    public void addMigration(Migration migration)
    {
        migrations.add(migration);
    }

    static SQLiteDatabase getDatabase()
    {
        return sInstance.open();
    }

    private synchronized SQLiteDatabase open()
    {
        if (helper == null)
        {
            helper = new SQLiteOpenHelper(context, dbName, null, initialVersion + migrations.size())
            {
                @Override
                public void onCreate(SQLiteDatabase db)
                {
                    runMigrations(db, 0);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
                {
                    // Runs the migrations added since oldVersion.
                    runMigrations(db, Math.max(0, oldVersion - initialVersion));
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private void runMigrations(SQLiteDatabase db, int from)
    {
        for (int i = from; i < migrations.size(); i++)
        {
            migrations.get(i).doMigration(db);
        }
    }
}
