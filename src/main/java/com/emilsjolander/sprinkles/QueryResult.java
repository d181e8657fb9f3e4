/*
 * An empty interface with no methods, usable only as a marker type.
 */
package com.emilsjolander.sprinkles;

public interface QueryResult {

}
