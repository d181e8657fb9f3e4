// Stand-in for the Sprinkles SQLite library, which no registry serves under this package:
// only the members this app calls.
package com.emilsjolander.sprinkles;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Models acted on together.
 */
public final class ModelList<T extends Model>
{
    private final List<T> models = new ArrayList<T>();

    public static <T extends Model> ModelList<T> from(CursorList<T> cursorList)
    {
        ModelList<T> list = new ModelList<T>();
        for (T model : cursorList)
        {
            list.models.add(model);
        }
        return list;
    }

    /**
     * Deletes every model's row in one transaction.
     */
    public void deleteAll()
    {
        SQLiteDatabase db = Sprinkles.getDatabase();
        db.beginTransaction();
        try
        {
            for (T model : models)
            {
                model.delete();
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }
}
