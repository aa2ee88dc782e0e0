package com.selvimex.npaper.download_manager;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONfunctions {

	/**
	 * GETs the url and parses the body as a JSON object. When the request or the parse fails it
	 * gives an empty object, so that the callers' reads end in the JSONException they catch.
	 */
	public static JSONObject getJSONfromURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] data = new byte[4096];
			int count;
			while ((count = is.read(data)) != -1) {
				body.write(data, 0, count);
			}
			is.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("npaper", "cannot get " + url, e);
			return new JSONObject();
		}
	}
}
