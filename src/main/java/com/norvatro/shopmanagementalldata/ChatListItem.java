/*
 * Plain holder for one row of the chat list, filled by ChatListFragment and passed to
 * ChatListItemAdapter.
 */
package com.norvatro.shopmanagementalldata;

public class ChatListItem {
	
	/**
	 * True only for the single team chat row, which also carries EmployeeID "-1".
	 */
	boolean isTeam = false;
	String EmployeeID = "";
	String EmployeeName = "";
	
	String LastTeamChatID = "";
	String MessageText = "";
	String DateTimeStamp = "";

}
