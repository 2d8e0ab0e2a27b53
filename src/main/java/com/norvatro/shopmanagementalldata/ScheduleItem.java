/*
 * One appointment row filled by the schedule query; every text field starts empty and ScheduleDate
 * starts null.
 */
package com.norvatro.shopmanagementalldata;

import java.util.Date;

public class ScheduleItem {
	String AppointmentID = "";
	String CustID = "";
	String VehicleID = "";
	String CustomerName = "";
	Date ScheduleDate;
	String ScheduleTime = "";
	String ScheduledHours = "";
	String Category = "";
	String Note = "";
	String YMM = "";
}
