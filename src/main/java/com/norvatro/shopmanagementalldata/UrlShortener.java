package com.norvatro.shopmanagementalldata;

public class UrlShortener {
	
	public enum ShortenType {
		BOLTON  
	}
	
	//Private members
	private ShortenType type;
	
	//Constants
	private static final String BOLTON_BASE_URL = "https://short-links.example/";
	private static final String BOLTON_SHORTEN_URL = "shorten.aspx";
	
	
	public UrlShortener(ShortenType type){
		this.type = type;
	}
	
	
	public String shorten(String urlToShorten) {
		
		String shortenedUrl = "";
		
		try {
			switch(type){
				case BOLTON:
					shortenedUrl = boltonShorten(urlToShorten);
					break;
			}
		} catch (Exception ex) {
			
		}
		
		return shortenedUrl;
	}
	
	
	
	private String boltonShorten(String urlToShorten) {
		
		String shortenedUrl = "";
		
		try {
			//URL Encode the data 
			String parameters = "?url=" + HttpHelper.UrlEncode(urlToShorten);
			
			//Execute the post. The response should just be the short link key
			HttpHelper.HttpResponse result = HttpHelper.HttpPost(BOLTON_BASE_URL + BOLTON_SHORTEN_URL + parameters, "", ""); 
			
			//Make sure they have something in the response
			if (!result.Response.equals("")) {
				//Build the short link from the returned key
				shortenedUrl = BOLTON_BASE_URL + result.Response;
			}
		} catch (Exception ex) {
			
		}
		
		return shortenedUrl;
		
	}

}
