/*
 * Parses JSON replies from the server into a message and a user id, keeping the last parsed values
 * in fields. parseJson saves the user id to local preferences only when the message equals the
 * login success text, while loginParseJson just returns both values in a new map.
 */
package com.alderen.service;

import android.content.Context;

import com.alderen.utils.Const;
import com.alderen.utils.SavePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonService {
	private Context context;
	private Map<String, Object> loginInfo;
	private String infomation;
	private String message;
	private String userID;

	public JsonService(Context context) {
		super();
		this.context = context;
	}

	public String parseJson(String strResult) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(strResult);
			infomation = jsonObj.getString("message");
			// For any other message nothing is saved; if parsing fails, the message field keeps
			// its value from an earlier call, which is null on the first call.
			if (infomation.equals("登录成功")) {
				userID = jsonObj.getString("sysuserid"); 
				SavePreferences.save(context, Const.SYSUSERID, userID);  // 保存sysuserid到本地
			}
		} catch (JSONException e) {
			System.out.println("Json parse error");
			e.printStackTrace();
		}
		return infomation;
	}

	public Map<String, Object> loginParseJson(String strResult) {
		loginInfo = new HashMap<String, Object>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			message = jsonObj.getString("message");
			userID = jsonObj.getString("sysuserid");
			loginInfo.put("message", message);
			loginInfo.put("userID", userID);
		} catch (JSONException e) {
			// If "message" parses but "sysuserid" is absent, the map holds only the message entry.
			e.printStackTrace();
		}
		return loginInfo;
	}
}
