/*
 * Plain holder for one work-in-progress row, filled column by column in FillWIPTask; every field
 * starts non-null, but values copied from the result set may be null.
 */
package com.norvatro.shopmanagementalldata;

import java.util.Date;

/**
 * WIP Item Class
 */

public class WIPItem {

    public int icon = R.drawable.photo;
    public String CustID = "";
    public String VehicleID = "";
    public String RepairOrderID = "";
    public String WorkOrder = "";
    public String Customer = "";
    public String Vehicle = "";
    public String License = "";
    public String UnitNo = "";
    public String Status = "";
    public Date Promised = new Date();
    public String ImageUnique = "";
    public String Type = "";
}
