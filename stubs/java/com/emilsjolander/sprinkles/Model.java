// Stand-in for the Sprinkles SQLite library, which no registry serves under this package:
// only the members this app calls.
package com.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
     * Updates the row with this model's keys, or inserts it. An @AutoIncrement key that is
     * null or 0 is left to the database and the new row id is read back into it.
     */
    public boolean save()
    {
        try
        {
            ContentValues values = new ContentValues();
            Field autoKey = null;
            List<Field> keys = new ArrayList<Field>();
            for (Field field : columns(getClass()))
            {
                Object value = field.get(this);
                if (field.isAnnotationPresent(AutoIncrement.class)
                        && (value == null || ((Number) value).longValue() == 0))
                {
                    autoKey = field;
                    continue;
                }
                put(values, field.getAnnotation(Column.class).value(), value);
                if (field.isAnnotationPresent(Key.class))
                {
                    keys.add(field);
                }
            }
            SQLiteDatabase db = Sprinkles.getDatabase();
            String table = tableName(getClass());
            if (autoKey == null && !keys.isEmpty()
                    && db.update(table, values, keyWhere(keys), keyArgs(keys)) > 0)
            {
                return true;
            }
            long rowId = db.insert(table, null, values);
            if (rowId == -1)
            {
                return false;
            }
            if (autoKey != null)
            {
                setValue(autoKey, this, rowId);
            }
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
        if (keys.isEmpty())
        {
            // Without a key the WHERE clause would be empty and delete every row.
            throw new IllegalStateException(getClass().getName() + " has no @Key column");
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
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (field.isAnnotationPresent(Column.class))
                {
                    field.setAccessible(true);
                    fields.add(field);
                }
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
            if (index < 0)
            {
                continue;
            }
            Class<?> type = field.getType();
            if (cursor.isNull(index))
            {
                if (!type.isPrimitive())
                {
                    field.set(model, null);
                }
            }
            else if (type == String.class)
            {
                field.set(model, cursor.getString(index));
            }
            else if (type == boolean.class || type == Boolean.class)
            {
                field.set(model, cursor.getInt(index) != 0);
            }
            else if (type == double.class || type == Double.class)
            {
                field.set(model, cursor.getDouble(index));
            }
            else
            {
                setValue(field, model, cursor.getLong(index));
            }
        }
    }

    private static void setValue(Field field, Object model, long value)
            throws IllegalAccessException
    {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class)
        {
            field.set(model, (int) value);
        }
        else
        {
            field.set(model, value);
        }
    }

    private static void put(ContentValues values, String column, Object value)
    {
        if (value == null)
        {
            values.putNull(column);
        }
        else if (value instanceof Boolean)
        {
            values.put(column, (Boolean) value ? 1 : 0);
        }
        else if (value instanceof Double)
        {
            values.put(column, (Double) value);
        }
        else if (value instanceof Number)
        {
            values.put(column, ((Number) value).longValue());
        }
        else
        {
            values.put(column, value.toString());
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
            Object value = keys.get(i).get(this);
            args[i] = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
        }
        return args;
    }
}
