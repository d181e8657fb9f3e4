/*
 * Turns a JSON download description from the "download_data" extra into a ResDataModel tagged with
 * the "qrcode" extra, building one ResItemModel per item and one ResUrlModel per URL. The model is
 * then appended to the shared WonderApplication.resDataList unless an entry with the same qrcode
 * is already there. Any exception, such as unparsable JSON, is printed and leaves the list
 * unchanged.
 */
package com.mellador.teaching.material;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellador.teaching.WonderApplication;
import com.mellador.teaching.dao.entity.ResDataModel;
import com.mellador.teaching.dao.entity.ResItemModel;
import com.mellador.teaching.dao.entity.ResUrlModel;
import com.mellador.teaching.util.ConfigUtils;
import com.mellador.teaching.util.SimpleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String response = intent.getStringExtra("download_data");
		String qrcode = intent.getStringExtra("qrcode");
		try {
			String username = ConfigUtils.getInstance(ctx).getUsername();
			JSONObject result = new JSONObject(response);
			JSONObject data = result.optJSONObject("data");
			ResDataModel resData = new ResDataModel();
			resData.setQrcode(qrcode);
			JSONArray resourceArray;
			// Two response shapes are accepted: "data" as an object holding the descriptive fields
			// plus an "items" array, or "data" as the item array itself, which leaves those
			// descriptive fields unset.
			if (data != null) {
				resourceArray = data.optJSONArray("items");
				resData.setSubject(data.optString("subject"));
				resData.setGrade(data.optString("grade"));
				resData.setResourceName(data.optString("resourceName"));
				resData.setPublisher(data.optString("publisher"));
				resData.setTerm(data.optString("term"));
				resData.setStage(data.optString("stage"));
			} else {
				resourceArray = result.optJSONArray("data");
			}
			List<ResItemModel> resources = new ArrayList<ResItemModel>();
			// A null array means zero iterations, so the model ends up with an empty resource
			// list.
			for (int i = 0; resourceArray != null
					&& i < resourceArray.length(); i++) {
				JSONObject resourceJson = resourceArray.optJSONObject(i);
				ResItemModel resource = new ResItemModel();
				resource.setContent(resourceJson.optString("content"));
				resource.setDesc(resourceJson.optString("desc"));
				resource.setSort(resourceJson.optString("sort"));
				resource.setName(resourceJson.optString("name"));
				resource.setType(resourceJson.optInt("type"));
				JSONArray urlArray = resourceJson.optJSONArray("urls");
				List<ResUrlModel> urls = new ArrayList<ResUrlModel>();
				for (int j = 0; urlArray != null && j < urlArray.length(); j++) {
					ResUrlModel url = new ResUrlModel();
					String remoteUrl = urlArray.optString(j);
					url.setRemoteUrl(remoteUrl);
					url.setLocalUrl(SimpleUtils.createDownloadDir(ctx, username, qrcode) + remoteUrl.substring(remoteUrl.lastIndexOf("/"), remoteUrl.length()));
					urls.add(url);
				}
				resource.setUrls(urls);
				resources.add(resource);
			}
			resData.setResources(resources);
			boolean isDownloading = false;
			// Duplicates are judged by qrcode only, so a second broadcast for the same code is
			// dropped even if its items differ.
			for (ResDataModel model : WonderApplication.resDataList) {
				if (model.getQrcode().equals(resData.getQrcode())) {
					isDownloading = true; break;
				}
			}
			if (!isDownloading) {
				WonderApplication.resDataList.add(resData);
			}
			Log.e("after refresht#############", WonderApplication.resDataList.size()+"");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
