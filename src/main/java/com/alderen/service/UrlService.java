package com.alderen.service;

import android.content.Context;

import com.alderen.utils.Const;
import com.alderen.utils.SavePreferences;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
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
	}
	
	public String connServerForResult(String name, String pwd) throws Exception {
		if (IP == null || "".equals(IP) || port == null || "".equals(port)) {
			IP = "www.app-server.example";
			port = "80";
		}

		// 用户名和密码需编码后再拼入查询串
		String strUrl = ("http://" + IP + ":" + port + "/mobile_getuserinfo.action?username="
				+ URLEncoder.encode(String.valueOf(name), "UTF-8") + "&password="
				+ URLEncoder.encode(String.valueOf(pwd), "UTF-8"));
		HttpGet httpRequest = new HttpGet(strUrl);
		String strResult = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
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
			throw new Exception("解析错误:输入输出错误->" + strUrl + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("解析错误:网络错误");
		}
	}
	
	public String connServerForResult(String strUrl) throws Exception {
		strUrl = "http://" + IP + ":" + port + strUrl;
		HttpGet httpRequest = new HttpGet(strUrl);
		String strResult = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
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
			throw new Exception("解析错误:输入输出错误->" + strUrl + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("解析错误:网络错误");
		}
	}

}
