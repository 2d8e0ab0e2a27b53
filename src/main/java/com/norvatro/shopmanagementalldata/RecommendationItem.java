/*
 * Holds one recommendation for display, every string starting empty and RecommendDate starting at
 * the time of construction.
 */
package com.norvatro.shopmanagementalldata;

import java.util.Date;

public class RecommendationItem {

	public String RecommendationID;
	public String RecommendText;
	public String CategoryDesc;
	public Date RecommendDate;
	public String CategoryID;
	
	public RecommendationItem() {
		RecommendationID = "";
		RecommendText = "";
		CategoryDesc = "";
		RecommendDate = new Date();
		CategoryID = "";
	}
}
