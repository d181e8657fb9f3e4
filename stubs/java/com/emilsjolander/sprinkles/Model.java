// Stand-in for the Sprinkles SQLite library, which no registry serves under this package:
// only the members this app calls.
package com.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.database.Cursor;

import com.emilsjolander.sprinkles.annotations.AutoIncrement;
import com.emilsjolander.sprinkles.annotations.Column;
import com.emilsjolander.sprinkles.annotations.Key;
import com.emilsjolander.sprinkles.annotations.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the table named by the subclass's @Table, stored through its @Column fields.
 */
public abstract class Model implements QueryResult
{
    /**
     * Inserts this model as a new row. The @AutoIncrement key is left to the database and the
     * new row id is read back into it.
     */
    public boolean save()
    {
        // This always inserts, even for a model that already has a row. Sprinkles' save updates
        // the existing row and inserts only when none exists.
        try
        {
            ContentValues values = new ContentValues();
            Field autoKey = null;
            for (Field field : columns(getClass()))
            {
                if (field.isAnnotationPresent(AutoIncrement.class))
                {
                    autoKey = field;
                    continue;
                }
                Object value = field.get(this);
                values.put(field.getAnnotation(Column.class).value(),
                        value == null ? null : value.toString());
            }
            long rowId = Sprinkles.getDatabase().insert(tableName(getClass()), null, values);
            if (rowId == -1)
            {
                return false;
            }
            autoKey.set(this, (int) rowId);
            return true;
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the row with this model's keys.
     */
    public void delete()
    {
        List<Field> keys = new ArrayList<Field>();
        for (Field field : columns(getClass()))
        {
            if (field.isAnnotationPresent(Key.class))
            {
                keys.add(field);
            }
        }
        try
        {
            Sprinkles.getDatabase().delete(tableName(getClass()), keyWhere(keys), keyArgs(keys));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String tableName(Class<?> type)
    {
        return type.getAnnotation(Table.class).value();
    }

    static List<Field> columns(Class<?> type)
    {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields())
        {
            if (field.isAnnotationPresent(Column.class))
            {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Fills the model's fields from the cursor's current row.
     */
    static void read(Cursor cursor, Object model) throws IllegalAccessException
    {
        for (Field field : columns(model.getClass()))
        {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).value());
            // Only String fields are read as text, and every other field goes through getInt.
            // Sprinkles reads each field through a serializer chosen by its type.
            if (field.getType() == String.class)
            {
                field.set(model, cursor.getString(index));
            }
            else
            {
                field.set(model, cursor.getInt(index));
            }
        }
    }

    private static String keyWhere(List<Field> keys)
    {
        StringBuilder where = new StringBuilder();
        for (Field key : keys)
        {
            if (where.length() > 0)
            {
                where.append(" AND ");
            }
            where.append(key.getAnnotation(Column.class).value()).append("=?");
        }
        return where.toString();
    }

    private String[] keyArgs(List<Field> keys) throws IllegalAccessException
    {
        String[] args = new String[keys.size()];
        for (int i = 0; i < args.length; i++)
        {
            args[i] = String.valueOf(keys.get(i).get(this));
        }
        return args;
    }
}
