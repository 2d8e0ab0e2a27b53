/*
 * Pairs two strings in public mutable fields; the constructor sets both.
 */
package com.norvatro.shopmanagementalldata;

public class KeyValue {

	public String Key = "";
	public String Value = "";

	public KeyValue(String Key, String Value) {
		this.Key = Key;
		this.Value = Value;
	}
}
