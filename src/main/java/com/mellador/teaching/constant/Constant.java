/*
 * Holds app-wide values that are not server paths: scan-state flags, small integers, page sizes,
 * mode names, intent and bundle keys, and broadcast action strings.
 */
package com.mellador.teaching.constant;

/**
 * <非Web配置常量类>
 * 
 * 
 */
public class Constant {

	public static final String WIFI = "WIFI";

	/**
	 * UNSCANED and SCANED form a 0/1 flag pair, and ZERO to FOUR simply stand for their own
	 * literal values.
	 */
	public static final int UNSCANED = 0;
	public static final int SCANED = 1;
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final String WIFI_MODE = "wifiMode";
	public static final String GPR_MODE = "gprMode";
	public static final String QRCODE = "qrcode";
	/**
	 * Two page sizes, 12 and 9, both paired with PAGE_ONE as the first page number.
	 */
	public static final int PAGE_COUNT_12 = 12;
	public static final int PAGE_COUNT = 9;

	public static final int PAGE_ONE = 1;
	public static final String PROGRESS = "progress";
	public static final String MAX = "max";
	/**
	 * These action and key strings are static but not final, so any code can reassign them at
	 * runtime.
	 */
	public static String ACTION_MATERIAL_LIST = "com.mellador.teaching.MATERIAL_LIST";
	public static String ACTION_VEDIO_MATERIA = "com.mellador.teaching.VEDIO_MATERIAL";
	public static String ACTION_ZXING_CAPTURE = "com.mellador.teaching.ZXING_CAPTURE";
	public static String ACTION_DOWNLOAD_RECEIVER = "com.mellador.teaching.DOWNLOAD_RECEIVER";

	public static String REQ_URL = "URL";

	public static String CONN_TIME_OUT = "CONN_TIME_OUT";
	public static final String COLLECTIONTIME = "COLLECTIONTIME";

	public static final String SCAN_RESULT = "scan_result";

	public static final String TITLE_KEY = "title_key";
	public static final String VIDEO_URL = "video_url";

	public static final String RES_DATA_MODEL = "RES_DATA_MODEL";
	public static final String DOWNLOAD_DATA = "download_data";

	/**
	 * Same string as WebConstant.WEB_ATTR_ID.
	 */
	public static final String ID = "id";
	
}
