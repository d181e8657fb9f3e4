// Stand-in for the Sprinkles SQLite library, which no registry serves under this package:
// only the members this app calls.
package com.emilsjolander.sprinkles;

import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The models of a query. Its callers never close it, so it reads every row at once and closes
 * the cursor itself.
 */
public final class CursorList<T extends QueryResult> implements Iterable<T>
{
    /**
     * Sprinkles' own CursorList keeps the cursor open, builds each model when asked and has a
     * close method, which this class lacks.
     */
    private final List<T> items = new ArrayList<T>();

    CursorList(Class<T> type, Cursor cursor)
    {
        try
        {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext())
            {
                T item = constructor.newInstance();
                Model.read(cursor, item);
                items.add(item);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            cursor.close();
        }
    }

    public int size()
    {
        return items.size();
    }

    @Override
    public Iterator<T> iterator()
    {
        return items.iterator();
    }
}
