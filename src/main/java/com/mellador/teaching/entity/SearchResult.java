/*
 * Holds one search hit read from a JSON object, with a getter and setter for each field. Several
 * fields take their values from JSON keys of other names: the title from "name", the content from
 * "grade" and the image from "qrcodeUrl".
 */
package com.mellador.teaching.entity;

import org.json.JSONObject;

public class SearchResult {
	
	private String id;
	private String resourceId;
	private String search_img;
	private String search_title;
	private String search_content;
	private String scanRecord;

	public String getId() {
		return id;
	}

	/**
	 * optString gives an empty string for a missing key, so every field is non-null after
	 * construction; for example {"name":"x"} yields title "x" and every other field "".
	 */
	public SearchResult(JSONObject object) {
		this.id = object.optString("id");
		this.resourceId = object.optString("resourceId");
		this.search_content = object.optString("grade");
		this.search_title = object.optString("name");
		this.search_img = object.optString("qrcodeUrl");
		this.scanRecord = object.optString("scanRecord");
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getScanRecord() {
		return scanRecord;
	}
	
	public void setScanRecord(String scanRecord) {
		this.scanRecord = scanRecord;
	}
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public String getSearch_img() {
		return search_img;
	}
	public void setSearch_img(String search_img) {
		this.search_img = search_img;
	}
	public String getSearch_title() {
		return search_title;
	}
	public void setSearch_title(String search_title) {
		this.search_title = search_title;
	}
	public String getSearch_content() {
		return search_content;
	}
	public void setSearch_content(String search_content) {
		this.search_content = search_content;
	}

	/**
	 * Prints only id, image, title and content, with the content shown under the label price;
	 * resourceId and scanRecord are left out.
	 */
	@Override
	public String toString() {
		return "SearchResult [id=" + id + ", img=" + search_img + ", name="
				+ search_title + ", price=" + search_content + "]";
	}

}
