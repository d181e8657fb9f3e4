// Stand-in for the Sprinkles SQLite library, which no registry serves under this package:
// only the members this app calls.
package com.emilsjolander.sprinkles;

/**
 * Entry point of queries.
 */
public final class Query
{
    /**
     * Every row of the model's table.
     */
    public static <T extends Model> ManyQuery<T> all(Class<T> type)
    {
        return new ManyQuery<T>(type);
    }
}
