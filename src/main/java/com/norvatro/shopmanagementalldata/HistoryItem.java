/*
 * Holds one history row, filled column by column in HistoryFragment's query loop and shown by
 * HistoryItemAdapter.
 */
package com.norvatro.shopmanagementalldata;

public class HistoryItem {

	public String PostedDate = "";
	public boolean IsJobHeader = false;
	public boolean IsIncluded = true;
	public String Title = "";
	public String Description = "";
	public String Category = "";
	public String Technician = "";
	public String Type = "";
	public String LineItemID = "";
	public String part_labor = "";
	public int ImageCount = 0;

}
