// Stand-in for the Sprinkles SQLite library, which no registry serves under this package:
// only the members this app calls.
package com.emilsjolander.sprinkles;

/**
 * A query returning many rows of one model's table.
 */
public final class ManyQuery<T extends QueryResult>
{
    private final Class<T> type;

    ManyQuery(Class<T> type)
    {
        this.type = type;
    }

    public CursorList<T> get()
    {
        return new CursorList<T>(type, Sprinkles.getDatabase().query(
                Model.tableName(type), null, null, null, null, null, null));
    }
}
