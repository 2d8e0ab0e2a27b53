/*
 * Carries a vehicle's identifying strings, all empty by default except OdometerUnit, which starts
 * as "mi".
 */
package com.norvatro.shopmanagementalldata;

public class ProDemandVehicleParameters {
	String Uri = "";
	String UriNoSub = "";
	String Year = "";
	String Make = "";
	String Model = "";
	String SubModel = "";
	String OdometerUnit = "mi";
	String Vin = "";
	String AcesID = "";
	String AcesEngineID = "";
}
