package com.norvatro.shopmanagementalldata;

import java.net.URL;

public class XMLUpload {

	// POSTs the XML to the URL and returns the answer (e.g. the new image GUID), "" on failure
	public String PerformUpload(URL UploadURL, String XML) {
		HttpHelper.HttpResponse response = HttpHelper.HttpPost(UploadURL.toString(), XML, "text/xml; charset=utf-8");
		return response.Response.trim();
	}
}
