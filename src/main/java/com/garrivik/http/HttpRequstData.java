package com.garrivik.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 所有后台接口的HTTP请求。系统属性 wzq.server（如 http://127.0.0.1:8080）设置时，
 * 取代每个请求地址的协议、主机和端口。
 */
public class HttpRequstData {

	private static final int TIMEOUT = 20000;

	/**
	 * 拼接接口地址，参数JSON按UTF-8编码
	 */
	public static String getDecodeStr(String url, String service, String method,
			String parm, String json) {
		return url + service + method + parm + encode(json);
	}

	/**
	 * GET请求接口，返回服务端的应答；网络出错返回null
	 */
	public static String doRequest(String url) throws MalformedURLException {
		try {
			return readBody(open(url));
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POST请求接口，参数放在请求体中；网络出错返回null
	 */
	public static String doPost(String url, String serviceName, String method,
			String json) throws MalformedURLException {
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			String body = "serviceName=" + encode(serviceName) + "&method="
					+ encode(method) + "&parmJson=" + encode(json);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			return readBody(conn);
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取一个地址的内容，如升级信息文件
	 */
	public static String getFromHttp(String url) throws IOException {
		return readBody(open(url));
	}

	/**
	 * 日志中显示的地址：去掉 parmJson（其中有用户key、位置、联系人）
	 */
	public static String forLog(String url) {
		return url.split("parmJson=")[0];
	}

	/**
	 * 按 wzq.server 改写地址
	 */
	public static String redirect(String url) throws MalformedURLException {
		String server = System.getProperty("wzq.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		URL u = new URL(url);
		String file = u.getFile();
		return server.replaceAll("/+$", "") + (file.length() == 0 ? "/" : file);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(redirect(url))
				.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
