/*
 * Sends HTTP requests to a server whose host and port come from saved preferences, falling back to
 * a default host on port 80. One method posts a username and password as a UTF-8 form to the user
 * info action, and the other issues a GET for a given path. Both hand the request to execute,
 * which returns the body text and turns failures into exceptions with a readable message.
 */
package com.alderen.service;

import android.content.Context;

import com.alderen.utils.Const;
import com.alderen.utils.SavePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class UrlService {
	private Context context;
	/** IP地址 */
	private String IP;

	/** 端口号:默认80 */
	private String port;

	public UrlService(Context context) {
		super();
		this.context = context;
		IP = SavePreferences.getStr(context, Const.IP);
		port = SavePreferences.getStr(context, Const.PORT);
		// If either value is missing or empty, both are replaced, so a saved host with no saved
		// port still ends up on the default host.
		if (IP == null || "".equals(IP) || port == null || "".equals(port)) {
			IP = "www.app-server.example";
			port = "80";
		}
	}
	
	public String connServerForResult(String name, String pwd) throws Exception {
		// 用户名和密码放在POST的表单里，不拼入地址
		String strUrl = "http://" + IP + ":" + port + "/mobile_getuserinfo.action";
		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("username", name));
		form.add(new BasicNameValuePair("password", pwd));
		httpRequest.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return execute(httpRequest);
	}
	
	public String connServerForResult(String strUrl) throws Exception {
		strUrl = "http://" + IP + ":" + port + strUrl;
		return execute(new HttpGet(strUrl));
	}

	/**
	 * A new client is built for each call and shut down in finally, so no connection is reused
	 * between requests. A status other than 200 yields an empty string rather than an exception.
	 */
	private String execute(HttpUriRequest httpRequest) throws Exception {
		String strResult = "";
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// 请求超时设置
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
			// 读取超时设置
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			
			return strResult;
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new Exception("解析错误:未找到协议");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("解析错误:输入输出错误->" + httpRequest.getURI() + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("解析错误:网络错误");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

}
