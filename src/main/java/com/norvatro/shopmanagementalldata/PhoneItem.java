/*
 * Plain holder for one phone entry's fields, each defaulting to an empty string.
 */
package com.norvatro.shopmanagementalldata;

public class PhoneItem {
	String PhoneDescID = "";
	String Description = "";
	String PhoneID = "";
	String PhoneNum = "";
	String Ext = "";
	String Display = "";
	String IsExists = "";
}
