// Stand-in for the Sprinkles SQLite library, which no registry serves under this package:
// only the members this app calls.
package com.emilsjolander.sprinkles;

import android.database.sqlite.SQLiteDatabase;

/**
 * One step of the schema; Sprinkles runs it when the database is created or upgraded past it.
 */
public abstract class Migration
{
    /**
     * Here each subclass supplies the whole step. In Sprinkles, Migration is a concrete class that
     * runs the statements queued with createTable or addRawStatement.
     */
    protected abstract void doMigration(SQLiteDatabase db);
}
