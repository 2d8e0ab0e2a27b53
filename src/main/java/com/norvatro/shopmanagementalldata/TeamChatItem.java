/*
 * Holds one chat message's sender, text, image unique and date text.
 */
package com.norvatro.shopmanagementalldata;

public class TeamChatItem
{
	String SentFromUserName = "";
	String SentFromUserID = "";
	String MessageText = "";
	String ImageUnique = "";
	String DateTimeText = "";
}
