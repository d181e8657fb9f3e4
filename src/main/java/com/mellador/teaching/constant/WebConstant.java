/*
 * Collects the relative request paths and the field and parameter names used when talking to the
 * teaching server. The action strings are resource/operation paths. The WEB_ATTR_ group and the
 * later groups name fields such as data, code, msg, paging and selection values, alongside a few
 * tab tags and registration, password and profile keys. Several names share one string value, so
 * the string, not the constant's name, decides which field a constant reads or writes.
 */
package com.mellador.teaching.constant;

/**
 * <网络请求URL常量类>
 * 
 * 
 */
public class WebConstant {

	/**
	 * Two user paths in the same resource/operation form as the action_ paths below.
	 */
	public static final String user_type = "user/typeCode";
	public static final String modify_phone = "user/modMobile";
	// ---------------------------------------------------- action
	// ----------------------------------------------------------------------//
	/** 知识字典：所有 */
	public static final String action_dictionary_all = "dictionary/all";
	/** 书籍相关1：搜索 */
	public static final String action_book_search = "book/search";
	/** 书籍相关2：查看 */
	public static final String action_book_view = "book/view";

	// 热门搜索
	public static final String action_titleQuery_hotSearch = "titleQuery/hotSearch";

	// 书籍相关chapter
	public static final String action_book_chapter = "book/chapter";

	/** 资源相关1：查看 */
	public static final String action_resource_view = "resource/view";
	// 书籍相关bookSearch
	public static final String action_book_bookSearch = "book/bookSearch";
	/** 书籍相关remove */
	public static final String action_book_remove = "book/remove";

	/** 登录 */
	public static final String action_user_login = "user/login";

	/** 二维码：扫描 */
	public static final String action_qrcode_scan = "qrcode/scan";

	/** 二维码：查看 */
	public static final String action_qrcode_view = "qrcode/view";

	/** 二维码：删除 */
	public static final String action_qrcode_removetrace = "qrcode/removetrace";
	/** 收藏 */
	public static final String action_resourceCollect_collect = "resourceCollect/collect";
	/** 显示收藏 */
	public static final String action_resourceCollect_showCollect = "resourceCollect/showCollect";
	/** 取消收藏 */
	public static final String action_resourceCollect_cancleCollect = "resourceCollect/cancleCollect";
	/** 版本升级 */
	public static final String action_version_upgrade = "version/upgrade";
	/** 错题纠正 */
	public static final String action_problem_correct = "problem/correct";
	/** 意见反馈 */
	public static final String action_problem_feedback = "problem/feedback";
	// ---------------------------------------------------- attr
	// ----------------------------------------------------------------------//
	public static final String WEB_ATTR_TOTAL_PAGE = "totalPage";
	/**
	 * Paging keys, with totalPage on the line above; page and row further down are separate paging
	 * names.
	 */
	public static final String WEB_ATTR_CURRENT_PAGE = "currentPage";
	public static final String WEB_ATTR_RESOURCES = "resources";
	public static final String WEB_ATTR_SCANCOUNT = "scancount";
	public static final String WEB_ATTR_VIEWCOUNT = "viewcount";
	public static final String WEB_ATTR_STAGE = "stage";
	public static final String WEB_ATTR_GRADE = "grade";
	public static final String WEB_ATTR_PUBLISHER = "publisher";
	public static final String WEB_ATTR_CID = "cid";
	public static final String WEB_ATTR_SUBJECT = "subject";
	public static final String WEB_ATTR_BOOKS = "books";
	public static final String WEB_ATTR_TERM = "term";
	public static final String WEB_ATTR_TYPE = "type";
	public static final String WEB_ATTR_CHAPTERS = "chapters";
	public static final String WEB_ATTR_NAME = "name";
	/**
	 * Holds "video_url", the same value as Constant.VIDEO_URL, despite lacking the WEB_ATTR_
	 * prefix.
	 */
	public static final String WEB_VIDEO_URL = "video_url";
	/**
	 * "id" is also Constant.ID, and StudyFilterAdapter reads it as a literal from child JSON.
	 */
	public static final String WEB_ATTR_ID = "id";
	public static final String WEB_ATTR_CHAPTER = "chapter";
	public static final String WEB_ATTR_SECTION = "section";
	public static final String WEB_ATTR_URLS = "urls";
	public static final String WEB_ATTR_RESOURCE_ID = "resourceId";
	public static final String WEB_ATTR_RESOURCE_NAME = "resourceName";
	public static final String WEB_ATTR_SHOW_NAME = "showName";
	public static final String WEB_ATTR_INDEX = "index";
	public static final String WEB_ATTR_URL = "url";
	public static final String WEB_ATTR_SEARCH_KEY = "search_key";

	public static final String WEB_ATTR_DATA = "data";
	/**
	 * R_CODE below holds the same "code" string, so either constant reads the same field.
	 */
	public static final String WEB_ATTR_CODE = "code";
	public static final String WEB_ATTR_MSG = "msg";

	public static final String WEB_ATTR_ITEMS = "items";

	/**
	 * codeIds carries identifiers alongside uid for the user.
	 */
	public static final String WEB_ATTR_CODEIDS = "codeIds";
	public static final String WEB_ATTR_UID = "uid";

	/**
	 * traceId names a single entry, while traces names the collection field.
	 */
	public static final String WEB_ATTR_TRACEID = "traceId";
	public static final String WEB_ATTR_TRACES = "traces";

	public static final String WEB_ATTR_SCANNED = "scanned";

	public static final String WEB_ATTR_SCANTIME = "scantime";

	public static final String WEB_ATTR_TITLE = "title";

	public static final String WEB_ATTR_CONTENT = "content";

	public static final String WEB_ATTR_ICON = "icon";
	public static final String WEB_ATTR_QRCODE_URL = "qrcodeUrl";

	/**
	 * key_title and keyName are different strings and cannot stand in for each other.
	 */
	public static final String WEB_ATTR_KEY_TITLE = "key_title";

	public static final String WEB_ATTR_SORT = "sort";

	/**
	 * Tab tags rather than server fields.
	 */
	public static final String SCAN_TAB = "scan_tab";
	public static final String PERSONAL_TAB = "personal_tab";
	public static final String STUDY_TAB = "study_tab";
	public static final String TRAJECTORY_TAB = "trajectory_tab";
	/**
	 * SEARCH_RESULT holds "search_key", the same value as WEB_ATTR_SEARCH_KEY, so both address one
	 * field or extra.
	 */
	public static final String SEARCH_RESULT = "search_key";
	public static final String SEARCH_TAB = "search_tab";
	public static final String SEARCH_RESULT_DATA = "search_result_data";
	public static final String WEB_ATTR_KEY_NAME = "keyName";
	public static final String WEB_ATTR_SCREENSHOT = "screenshot";

	/**
	 * "password" here differs from PWD and PASSWORD below, which are both "pwd"; the two spellings
	 * are separate fields.
	 */
	public static final String WEB_ATTR_PASSWORD = "password";

	public static final String WEB_ATTR_DESC = "desc";

	/**
	 * StudyFilterAdapter uses this key to take the label of each filter child.
	 */
	public static final String WEB_ATTR_VALUE = "value";

	/**
	 * row and page sit with currentPage and totalPage among the paging names.
	 */
	public static final String WEB_ATTR_ROW = "row";

	public static final String WEB_ATTR_PAGE = "page";

	public static final String WEB_ATTR_FULL_NAME = "fullName";

	// 注册
	public static final String PWD = "pwd";
	/**
	 * Verification code sent along with the registration fields.
	 */
	public static final String VCODE = "vcode";

	public static final String R_CODE = "code";
	public static final String R_PTYPE = "pType";
	/**
	 * The constant name GETPHONE maps to the field "destAddr", so search by value when tracing its
	 * use.
	 */
	public static final String GETPHONE = "destAddr";
	/**
	 * Same "pwd" value as PWD, so both constants address one field.
	 */
	public static final String PASSWORD = "pwd";

	// 修改
	public static final String OLDPWD = "oldPwd";
	/**
	 * DNEWPWD ("dnewPwd") sits beside NEWPWD as its own field and is not a spelling of it.
	 */
	public static final String NEWPWD = "newPwd";
	public static final String DNEWPWD = "dnewPwd";
	public static final String PHONENUM = "phoneNum";
	/**
	 * Mobile-change keys, next to the modify_phone path at the top.
	 */
	public static final String OLDMOBILE = "oldMobile";
	public static final String NEWMOBILE = "newMobile";

	// 用户信息
	public static final String USERSINFO = "userInfo";
	/**
	 * userInfo names the profile object, while userName and addr name fields within the user data.
	 */
	public static final String USERNAME = "userName";
	public static final String ADDRESS = "addr";

	// 修改密码
	public static final String STEP = "step";
	/**
	 * Same "type" value as WEB_ATTR_TYPE; STEP sits with it in the password-change group.
	 */
	public static final String TYPE = "type";
}
