/*
 * Maps one row of the TBHistorySearch table: an auto-increment integer id and the search text in
 * the search_key column. The two static SQL strings drop and create this same table with matching
 * column names.
 */
package com.mellador.teaching.dao.entity;

import com.emilsjolander.sprinkles.Model;
import com.emilsjolander.sprinkles.annotations.AutoIncrement;
import com.emilsjolander.sprinkles.annotations.Column;
import com.emilsjolander.sprinkles.annotations.Key;
import com.emilsjolander.sprinkles.annotations.Table;

@Table("TBHistorySearch")
public class HistoryModel extends Model {
	public static String TBHistorySearch_DELETE = "DROP TABLE IF EXISTS TBHistorySearch;";
	public static String TBHistorySearch_CREATE = "CREATE TABLE TBHistorySearch (id INTEGER PRIMARY KEY AUTOINCREMENT,search_key TEXT);";
	@Column("search_key")
	private String searchKey;
	/**
	 * Starts as 0 rather than null, so getId returns a non-null value even before the row is
	 * saved.
	 */
	@Column("id")
	@Key
	@AutoIncrement
	private Integer id = 0;
	public String getSearchKey() {
		return searchKey;
	}
	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}
	public Integer getId() {
		return id;
	}

}
