/*
 * Plain holder for one search result row, with the customer and vehicle columns SearchTask reads
 * and the adapter shows.
 */
package com.norvatro.shopmanagementalldata;

public class StartOrderSearchItem {
	public String CustID = "";
	public String VehicleID = "";
	public String CustomerName = "";
	public String Address = "";
	public String YMM = "";
	public String License = "";
	public String Vin = "";
}
