/*
 * Holds a title and target address read from an org.json object, where the key url feeds toUrl.
 */
package com.elvorio.wsy.items;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;

public class UsDetailItem implements Serializable {
	
	public String title;
	public String toUrl;
	
	/**
	 * org.json get throws on a missing key, so an absent title leaves both fields unset.
	 */
	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			try {
				title = MyUtil.getStrFromObj(obj.get("title"));
				toUrl = MyUtil.getStrFromObj(obj.get("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
