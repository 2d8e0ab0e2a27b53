/*
 * Plain data holder for one inspection in the list; fields start as empty strings or 0, which
 * InspectionItemAdapter checks to hide or default parts of a row.
 */
package com.norvatro.shopmanagementalldata;

public class InspectionItem {

    public String MPIID = "";
    public String InspectionDate = "";
    public int GreenTotal = 0;
    public int YellowTotal = 0;
    public int RedTotal = 0;
    public int NoneTotal = 0;
    public int TechnicianID = 0;
    public String Technician = "";
    public String ReportTitle = "";
    public String InspectionStatus = "";
    public String VehicleID = "";
    public String Customer = "";
    public String Vehicle = "";

}
