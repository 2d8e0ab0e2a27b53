/*
 * Plain mutable holder for one order entry, with boolean flags, text fields defaulting to empty
 * strings, and an image count starting at zero.
 */
package com.norvatro.shopmanagementalldata;

public class OrderItem {
	
	public boolean IsJobHeader = false;
	public boolean IsComplete = false;
	public boolean IsIncluded = false;
	public String Title = "";
	public String Description = "";
	public String Category = "";
	public String Technician = "";
	public String Type =""; 
	public String LineItemID = "";
	public String part_labor = "";
	public int ImageCount = 0;
	

}
