/*
 * Carries a user's profile as public fields, filled either by hand through the empty constructor
 * or from a JSON object. The JSON constructor reads flat keys directly. It takes grade and
 * identity from the nested objects "gradeData" and "typeCode", each supplying an "id" and a
 * "value". When a nested object is absent, both fields derived from it become empty strings.
 */
package com.mellador.teaching.entity;

import org.json.JSONObject;

/**
 * 用户信息实体
 * 
 */
public class UserInfo {
	public long id;	
	public String nickName;
	public String realName;
	public int age;
	public int gender;
	public String mobile;
	public String avatar;
	public String gradeId;
	public String gradeCode;
	public int shcoolId;
	public String identity;
	public String identityId;
	public String schoolName;
	
	
	public UserInfo(){
		
	}
	public UserInfo(JSONObject json) {
		this.id = json.optLong("id");
		// optString returns an empty string rather than null for a missing key, so these fields
		// are non-null either way.
		this.nickName = json.optString("nickName") == null ? "" : json.optString("nickName");
		this.realName =json.optString("realName")== null ? "" : json.optString("realName");
		// Numeric fields fall back to 0 when the key is missing or not numeric; for example, no
		// "age" key gives age 0.
		this.age = json.optInt("age");
		this.gender = json.optInt("gender");
		this.mobile =json.optString("mobile");
		this.avatar = json.optString("avatar") == null ? "" : json.optString("avatar");
		/*====年级===*/
		if(json.optJSONObject("gradeData")==null){
			this.gradeId  = "";
			this.gradeCode = "";
		}else{
			this.gradeId  = json.optJSONObject("gradeData").optString("id");
			this.gradeCode = json.optJSONObject("gradeData").optString("value");
		}
		
		/*====身份===*/
		this.shcoolId = json.optInt("shcoolId");
		if(json.optJSONObject("typeCode") == null){
			this.identity ="";
			this.identityId = "";
		}else{
			//表示返回的是Map
			this.identity = json.optJSONObject("typeCode").optString("value");
			this.identityId =json.optJSONObject("typeCode").optString("id");
		}
		
		/*====学校===*/
		this.schoolName = json.optString("schoolName") == null ? "" : json.optString("schoolName");
		
	}
	@Override
	public String toString() {
		// identity, identityId and schoolName are not printed.
		return "UserInfo [id=" + id + ", nickName=" + nickName + ", realName="
				+ realName + ", age=" + age + ", gender=" + gender
				+ ", mobile=" + mobile + ", avatar=" + avatar + ", gradeId="
				+ gradeId + ", shcoolId=" + shcoolId + "code="+gradeCode+"]";
	}
 
}
