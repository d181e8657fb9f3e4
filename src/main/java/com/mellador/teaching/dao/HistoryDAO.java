/*
 * Stores, lists and deletes search-history rows through the Sprinkles ORM, with HistoryModel as
 * the row type. getInstance hands out one shared instance, created on first use. Each method runs
 * its own query against the table, so no query state is kept between calls.
 */
package com.mellador.teaching.dao;

import com.emilsjolander.sprinkles.CursorList;
import com.emilsjolander.sprinkles.ManyQuery;
import com.emilsjolander.sprinkles.ModelList;
import com.emilsjolander.sprinkles.Query;
import com.mellador.teaching.dao.entity.HistoryModel;

/**
 * 历史记录数据库操作对象
 * 
 */
@SuppressWarnings("unchecked")
public class HistoryDAO {

	private static HistoryDAO instance;

	private HistoryDAO() {
	}

	/**
	 * 获取单例对象
	 * 
	 * @return HistoryDAO
	 */
	public static HistoryDAO getInstance() {
		if (instance == null) {
			instance = new HistoryDAO();
		}
		return instance;
	}

	/**
	 * 保存搜索关键字
	 * 
	 * @param searchKey
	 *            搜索关键字
	 */
	@SuppressWarnings("unchecked")
	public void saveSearchKey(String searchKey) {
		HistoryModel historyModel = new HistoryModel();
		historyModel.setSearchKey(searchKey);
		// Every call inserts a new row, even if the same key is already stored, so callers that
		// want no duplicates must check first.
		historyModel.save();
	}
	public CursorList<HistoryModel> querySearchKey() {
		ManyQuery query = Query.all(HistoryModel.class);
		return query.get();
	}
	public void deleteSearchKey(){
		ManyQuery query = Query.all(HistoryModel.class);
		CursorList<HistoryModel> cursor = query.get();
		// All rows are loaded into a ModelList so they can be deleted together; with no rows there
		// is nothing to delete.
		ModelList<HistoryModel> modelList = ModelList.from(cursor);
		modelList.deleteAll();
	}

}
