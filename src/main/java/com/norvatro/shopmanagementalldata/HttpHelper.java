package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class HttpHelper {

	private static final int TIMEOUT = 30000;

	// Body of a POST and the cookies it set ("name=value; name2=value2")
	public static class HttpResponse {
		public String Response = "";
		public String Cookie = "";
	}

	public static HttpURLConnection getConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	// GET with the given cookies; returns the body, "" on failure
	public static String HttpGet(String URL, String Cookie) {
		String result = "";
		HttpURLConnection connection = null;
		try {
			connection = getConnection(new URL(URL));
			if (Cookie != null && !Cookie.equals(""))
				connection.setRequestProperty("Cookie", Cookie);

			result = ReadBody(connection);
		} catch (Exception e) {
			result = "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	// POST of Parameters as the body (ContentType may be ""); returns the body and the cookies
	// the server set. Redirects are not followed, so the cookies of the answer itself are kept.
	public static HttpResponse HttpPost(String URL, String Parameters, String ContentType) {
		HttpResponse response = new HttpResponse();
		HttpURLConnection connection = null;
		try {
			connection = getConnection(new URL(URL));
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			if (ContentType != null && !ContentType.equals(""))
				connection.setRequestProperty("Content-Type", ContentType);

			byte[] data = Parameters.getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.flush();
			out.close();

			response.Response = ReadBody(connection);

			// Only the name=value part of each Set-Cookie header (the header name in any case)
			StringBuilder cookies = new StringBuilder();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie"))
					continue;
				for (String setCookie : header.getValue()) {
					if (cookies.length() > 0)
						cookies.append("; ");
					cookies.append(setCookie.split(";", 2)[0]);
				}
			}
			response.Cookie = cookies.toString();
		} catch (Exception e) {
			response.Response = "";
			response.Cookie = "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	public static String UrlEncode(String Value) {
		try {
			return URLEncoder.encode(Value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// Shows the URL in WebViewActivity with the given cookies
	public static void LoadWebPreview(Context context, String URL, String Cookie) {
		Bundle bundle = new Bundle();
		bundle.putString("URL", URL);
		bundle.putString("Cookie", Cookie);
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	private static String ReadBody(HttpURLConnection connection) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		String line;
		boolean first = true;
		while ((line = in.readLine()) != null) {
			if (!first)
				sb.append("\n");
			sb.append(line);
			first = false;
		}
		in.close();
		return sb.toString();
	}
}
