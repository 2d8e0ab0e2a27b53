/*
 * Holds one vehicle's descriptive fields as public strings that callers read and assign directly.
 * The constructor sets every field to "", so code using a fresh instance can compare or
 * concatenate values without null checks until someone assigns null.
 */
package com.norvatro.shopmanagementalldata;

public class VehicleDetail {
	public String VehicleImage;
	public String VIN;
	public String License;
	public String Year;
	public String Make;
	public String Model;
	public String SubModel;
	public String Body;
	public String Engine;
	public String Displacement;
	public String Transmission;
	public String DriveType;
	public String Brake;
	public String GVW;
	public String UnitNo;
	public String Memo;
	public String MfgDate;
	public String AAIA;
	public String VehicleState;
	public String ImageUnique;
	
	
	//Constructor that makes everything empty strings
	public VehicleDetail () {
		
		ImageUnique = "";
		VehicleImage = "";
		VIN = "";
		License = "";
		Year = "";
		Make = "";
		Model = "";
		SubModel = "";
		Body = "";
		Engine = "";
		Displacement = "";
		Transmission = "";
		DriveType = "";
		Brake = "";
		GVW = "";
		UnitNo = "";      
		Memo = "";
		MfgDate = "";
		AAIA = "";
		VehicleState = "";
		
	}
}
