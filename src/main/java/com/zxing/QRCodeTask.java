/*
 * Posts scan and lookup requests to the configured server and opens the matching material screen
 * for each reply. Every method reads the timeout and base URL from ConfigUtils, builds a fresh
 * AsyncHttpClient, posts form parameters to one path under that base URL, and returns at once. The
 * reply arrives later in a FileAsyncHttpResponseHandler, whose body is read into a string and
 * parsed as JSON. A top-level code of 0 means success, and a number inside the data object picks
 * the activity to start, with the raw reply text or the ids carried in the intent's extras. The
 * two QR-code methods send errors to the summary screen as a small JSON object, while the book and
 * resource methods show them as a toast.
 */
package com.zxing;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellador.teaching.constant.Constant;
import com.mellador.teaching.material.MaterialChapterActivity;
import com.mellador.teaching.material.MaterialDtlActivity;
import com.mellador.teaching.material.MaterialItemActivity;
import com.mellador.teaching.material.MaterialSummaryActivity;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.SimpleUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, so one instance can issue any number of requests; each call builds its own
 * client and handler, and nothing is shared between calls.
 */
public class QRCodeTask {

	/**
	 * Reports a scanned code by posting cid and uid to qrcode/scan, then opens the summary or
	 * detail screen from the reply, or the summary screen with an error object when the request or
	 * its parsing fails.
	 */
	public void loadScanResult(final Context context, final String cid, String uid) throws IOException {
		String timeout = ConfigUtils.getInstance(context).getAttrValue(Constant.CONN_TIME_OUT);
		String reqUrl = ConfigUtils.getInstance(context).getAttrValue(Constant.REQ_URL);
		AsyncHttpClient httpClient = new AsyncHttpClient(); // 创建异步请求的客户端对象
		RequestParams params = new RequestParams();
		params.put("cid", cid);
		params.put("uid", uid);
		
		// The configured timeout must be integer text; otherwise parseInt throws
		// NumberFormatException here, before any request is sent.
		httpClient.setTimeout(Integer.parseInt(timeout)); // 设置超时时间
		
		// The base URL is joined to the path with no separator added, so it must end with a slash
		// for the path to be appended correctly.
		String url = reqUrl + "qrcode/scan";
		httpClient.post(url, params, new FileAsyncHttpResponseHandler(context) {
		
			@Override
			public void onSuccess(int statusCode, Header[] headers, File response) {
				// The handler delivers the body as a file; it is read back to text so it can be
				// parsed and also forwarded unchanged as the scan_result extra.
				String responseStr = SimpleUtils.parseFile(response);
				try {
	        		JSONObject resObj = new JSONObject(responseStr);
	        		int code = resObj.optInt("code");
	        		// Example: the reply {"code":0,"data":{"type":2}} opens MaterialDtlActivity
	        		// with cid under both qrcode and id; a type other than 1 or 2 starts no
	        		// activity at all.
	        		if (code == 0) {
						int type = resObj.optJSONObject("data").optInt("type");
						switch (type) {
						case 1: {
							Intent intent = new Intent(context, MaterialSummaryActivity.class);
							intent.putExtra("scan_result", responseStr);
							context.startActivity(intent);
							break;
						}
						case 2: {
							Intent intent = new Intent(context, MaterialDtlActivity.class);
							intent.putExtra("scan_result", responseStr);
							// The detail screen gets the scanned cid under both keys; no id is
							// read from the reply here, unlike loadDetail, which takes it from
							// data.id.
							intent.putExtra("qrcode", cid);
							intent.putExtra("id", cid);
							context.startActivity(intent);
							break;
						}
						}
	        		} else {
						// A nonzero code is rewrapped with only code and msg, so the summary
						// screen receives, for example, {"code":3,"msg":"..."} and never the
						// reply's data part.
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("code", code);
						jsonObj.put("msg", resObj.optString("msg"));
	        			Intent intent = new Intent(context, MaterialSummaryActivity.class);
	        			intent.putExtra("scan_result", jsonObj.toString());
	        			context.startActivity(intent);
	        		}
	        	} catch (JSONException e) {
	        		// Malformed JSON is reported as a transport failure.
	        		e.printStackTrace();
	        		onFailure(statusCode, headers, e, response);
	        	}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
				try {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("code", 1);
					jsonObj.put("msg", throwable.getMessage());
					Intent intent = new Intent(context, MaterialSummaryActivity.class);
					intent.putExtra("scan_result", jsonObj.toString());
					context.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Loads a book by id from book/view; type 1 opens the summary screen with the full reply, type
	 * 2 opens the detail screen with only the id.
	 */
	public void loadSummary(final Context context, final String id) throws IOException {
		String timeout = ConfigUtils.getInstance(context).getAttrValue(Constant.CONN_TIME_OUT);
		String reqUrl = ConfigUtils.getInstance(context).getAttrValue(Constant.REQ_URL);
		
		AsyncHttpClient httpClient = new AsyncHttpClient(); // 创建异步请求的客户端对象
		RequestParams params = new RequestParams();
		params.put("id", id);
		
		httpClient.setTimeout(Integer.parseInt(timeout)); // 设置超时时间
		String url = reqUrl + "book/view";
		httpClient.post(url, params,
		        new FileAsyncHttpResponseHandler(context) {
		
		            @Override
		            public void onSuccess(int statusCode, Header[] headers, File response) {
		            	String responseStr = SimpleUtils.parseFile(response);
		            	try {
		            		JSONObject resObj = new JSONObject(responseStr);
		            		int code = resObj.optInt("code");
		            		if (code == 0) {
		            			int type = resObj.optJSONObject("data").optInt("type");
		            			switch (type) {
								case 1: {
									Intent intent = new Intent(context, MaterialSummaryActivity.class);
									intent.putExtra("scan_result", responseStr);
									context.startActivity(intent);
									break;
								}
								case 2: {
									Intent intent = new Intent(context, MaterialDtlActivity.class);
									// For this case no scan_result extra is sent; the detail
									// screen receives only the requested id under both qrcode and
									// id.
									intent.putExtra("qrcode", id);
									intent.putExtra("id", id);
									context.startActivity(intent);
									break;
								}
								}
		            		} else {
		            			// A nonzero code shows the server's msg as a short toast and opens
		            			// no screen.
		            			Toast.makeText(context, resObj.optString("msg"), Toast.LENGTH_SHORT).show();
		            		}
		            	} catch (JSONException e) {
		            		// Malformed JSON is only logged, so the user sees neither a screen nor
		            		// a message.
		            		e.printStackTrace();
		            	}
		            }
		
		            @Override
		            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
		            	// Network and HTTP errors show only the throwable's message as a toast.
		            	Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
		            }
		        });
	}
	
	/**
	 * Loads a chapter by id from book/chapter and opens either the chapter screen or the item
	 * screen, each receiving the full reply as scan_result.
	 */
	public void loadChapter(final Context context, final String id) throws IOException {
		String timeout = ConfigUtils.getInstance(context).getAttrValue(Constant.CONN_TIME_OUT);
		String reqUrl = ConfigUtils.getInstance(context).getAttrValue(Constant.REQ_URL);
		
		AsyncHttpClient httpClient = new AsyncHttpClient(); // 创建异步请求的客户端对象
		RequestParams params = new RequestParams();
		params.put("id", id);
		
		httpClient.setTimeout(Integer.parseInt(timeout)); // 设置超时时间
		
		String url = reqUrl + "book/chapter";
		
		httpClient.post(url, params,
		        new FileAsyncHttpResponseHandler(context) {
		
		            @Override
		            public void onSuccess(int statusCode, Header[] headers, File response) {
		            	String responseStr = SimpleUtils.parseFile(response);
		            	try {
		            		JSONObject resObj = new JSONObject(responseStr);
		            		int code = resObj.optInt("code");
		            		if (code == 0) {
		            			// The branch is chosen by the data object's code field rather than
		            			// a type field; optInt returns 0 when that field is absent, which
		            			// matches no case, so nothing opens.
		            			int type = resObj.optJSONObject("data").optInt("code");
		            			switch (type) {
								case 1: {
									// Value 1 leads to MaterialChapterActivity and value 2 to
									// MaterialItemActivity.
									Intent intent = new Intent(context, MaterialChapterActivity.class);
									intent.putExtra("scan_result", responseStr);
									context.startActivity(intent);
									break;
								}
								case 2: {
									Intent intent = new Intent(context, MaterialItemActivity.class);
									intent.putExtra("scan_result", responseStr);
									context.startActivity(intent);
									break;
								}
		            			}
		            		} else {
		            			Toast.makeText(context, resObj.optString("msg"), Toast.LENGTH_SHORT).show();
		            		}
		            	} catch (JSONException e) {
		            		e.printStackTrace();
		            	}
		            }
		
		            @Override
		            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
		            	Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
		            }
		        });
	}
	
	/**
	 * Loads a single resource; the scanned code is posted to resource/view under the parameter
	 * name id.
	 */
	public void loadDetail(final Context context, final String qrcode) throws IOException {
		String timeout = ConfigUtils.getInstance(context).getAttrValue(Constant.CONN_TIME_OUT);
		String reqUrl = ConfigUtils.getInstance(context).getAttrValue(Constant.REQ_URL);
		
		AsyncHttpClient httpClient = new AsyncHttpClient(); // 创建异步请求的客户端对象
		RequestParams params = new RequestParams();
		params.put("id", qrcode);
		
		httpClient.setTimeout(Integer.parseInt(timeout)); // 设置超时时间
		
		String url = reqUrl + "resource/view";
		httpClient.post(url, params,
		        new FileAsyncHttpResponseHandler(context) {
		
		            @Override
		            public void onSuccess(int statusCode, Header[] headers, File response) {
		            	String responseStr = SimpleUtils.parseFile(response);
		            	try {
		            		JSONObject resObj = new JSONObject(responseStr);
		            		int code = resObj.optInt("code");
		            		if (code == 0) {
		            			// The detail id comes from the reply's data.id while the requested
		            			// code is kept as qrcode, so the two extras can differ: a request
		            			// for one code may open a detail screen whose id is another value.
		            			String id = resObj.optJSONObject("data").optString("id");
		            			Intent intent = new Intent(context, MaterialDtlActivity.class);
		            			intent.putExtra("scan_result", responseStr);
		            			intent.putExtra("qrcode", qrcode);
		            			intent.putExtra("id", id);
		            			context.startActivity(intent);
		            		} else {
		            			// A nonzero code shows the server's msg as a toast and opens no
		            			// screen.
		            			Toast.makeText(context, resObj.optString("msg"), Toast.LENGTH_SHORT).show();
		            		}
		            	} catch (JSONException e) {
		            		e.printStackTrace();
		            	}
		            }
		
		            @Override
		            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
		            	Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
		            }
		        });
	}

    /**
     * Sends the same parameters and routes replies the same way as loadScanResult, but posts to
     * qrcode/view, and a malformed reply is only logged instead of being passed to onFailure.
     */
    public void loadQrcode(final Context context, final String cid, String uid) throws IOException {
        String timeout = ConfigUtils.getInstance(context).getAttrValue(Constant.CONN_TIME_OUT);
        String reqUrl = ConfigUtils.getInstance(context).getAttrValue(Constant.REQ_URL);
        AsyncHttpClient httpClient = new AsyncHttpClient(); // 创建异步请求的客户端对象
        RequestParams params = new RequestParams();
        params.put("cid", cid);
        params.put("uid", uid);

        httpClient.setTimeout(Integer.parseInt(timeout)); // 设置超时时间
        String url = reqUrl + "qrcode/view";
        httpClient.post(url, params,
            new FileAsyncHttpResponseHandler(context) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, File response) {
                    String responseStr = SimpleUtils.parseFile(response);
                    try {
                        JSONObject resObj = new JSONObject(responseStr);
                        int code = resObj.optInt("code");
                        if (code == 0) {
                            // Example: {"code":0,"data":{"type":1}} opens the summary screen with
                            // the whole reply text; types other than 1 and 2 start nothing.
                            int type = resObj.optJSONObject("data").optInt("type");
                            switch (type) {
                                case 1: {
                                    Intent intent = new Intent(context, MaterialSummaryActivity.class);
                                    intent.putExtra("scan_result", responseStr);
                                    context.startActivity(intent);
                                    break;
                                }
                                case 2: {
                                    Intent intent = new Intent(context, MaterialDtlActivity.class);
                                    intent.putExtra("scan_result", responseStr);
                                    // As in loadScanResult, cid fills both the qrcode and id
                                    // extras for the detail screen.
                                    intent.putExtra("qrcode", cid);
                                    intent.putExtra("id", cid);
                                    context.startActivity(intent);
                                    break;
                                }
                            }
                        } else {
                            // Example: a reply {"code":2,"msg":"x","data":{}} becomes the extra
                            // {"code":2,"msg":"x"}, dropping everything else.
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("code", code);
                            jsonObj.put("msg", resObj.optString("msg"));
                            Intent intent = new Intent(context, MaterialSummaryActivity.class);
                            intent.putExtra("scan_result", jsonObj.toString());
                            context.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        // Bad JSON opens no screen here and shows nothing to the user.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        // A fixed code 1 marks any transport failure, with the throwable's message
                        // as msg, so the summary screen receives the same shape as a server error.
                        jsonObj.put("code", 1);
                        jsonObj.put("msg", throwable.getMessage());
                        Intent intent = new Intent(context, MaterialSummaryActivity.class);
                        intent.putExtra("scan_result", jsonObj.toString());
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
    }
	
}
