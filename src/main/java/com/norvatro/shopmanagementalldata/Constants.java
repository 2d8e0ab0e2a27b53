/*
 * Holds the app-wide codes, server address templates, stored-setting key names, inspection status
 * texts and a fixed identifier. All of them are static final values that other classes read, and
 * nothing here has behaviour.
 */
package com.norvatro.shopmanagementalldata;

public class Constants {

	//DRAWER
	public static final int DRAWER_MAIN_USER=0;
	/**
	 * These drawer codes, with DRAWER_MAIN_USER as 0, are row positions. DrawerItemAdapter.getView
	 * compares the list position against them, so they must follow the order of the drawer's label
	 * array.
	 */
	public static final int DRAWER_MAIN_WIP=1;
	public static final int DRAWER_MAIN_SCHEDULE=2;
	public static final int DRAWER_MAIN_TEAMCHAT=3;
	public static final int DRAWER_MAIN_SETTINGS=4;
		
	//INSPECTION DECISIONS
	public static final int INSPECTION_DECISION_NONE=0;
	/**
	 * The decision codes run from NONE as 0 up to RED as 3, in rising order of severity colour.
	 */
	public static final int INSPECTION_DECISION_GREEN=1;
	public static final int INSPECTION_DECISION_YELLOW=2;
	public static final int INSPECTION_DECISION_RED=3;

	//VERSIONS
	public static final int CURRENT_VERSION=37;
	
	//URL'S
	public static final String URL_LICENSE_CHECK="https://www.vehicles.example/web/app/mobilecheck.asp?shopphone=%1$s&id=%2$s&version=%3$s";
	/**
	 * This is a String.format template with positional placeholders: %1$s takes the shop phone and
	 * %2$s the action type id. The license check template above takes shop phone, id and version
	 * as %1$s to %3$s.
	 */
	public static final String URL_MOBILE_ACTION="https://www.vehicles.example/web/app/mobileaction.asp?ShopPhone=%1$s&ActionTypeID=%2$s";
	public static final String URL_UPDATE_DOWNLOAD="https://downloads.example/updates/mobilemanager-alldata.apk";
	public static final String URL_UPDATE_VERSION_CHECK="https://downloads.example/updates/mobilemanager-alldata.txt";
	/**
	 * This address, and the MPI view and image delete addresses, end in "=" so the caller appends
	 * the value directly instead of formatting it in.
	 */
	public static final String URL_VIN_DECODE="https://vehicles.example/niv/aaia.asp?vin=";
	public static final String URL_MPI_VIEW="https://inspections.example/inspection.aspx?inspectionid=";
	public static final String URL_MPI_UPLOAD="https://inspections.example/api/api.aspx?request=inspectionupload";
	public static final String URL_IMAGE_UPLOAD="https://inspections.example/api/api.aspx?request=imageupload";
	public static final String URL_IMAGE_DELETE="https://inspections.example/api/api.aspx?request=imagedelete&guid=";
	/**
	 * %1$s is replaced by the image name, which then gets ".png" appended; for example, formatting
	 * with "abc" ends the address in "abc.png".
	 */
	public static final String URL_GET_IMAGE_UPLOAD="https://images.example/images/%1$s.png"; 
	
	//KEYS
	public static final String SETTING_INSTANCE="Instance";
	/**
	 * The SETTING_ strings are key names for stored settings, so changing one makes previously
	 * saved values unreachable under the new name.
	 */
	public static final String SETTING_EULA="EULA";		
	public static final String SETTING_CURRENTVERSION="CurrentVersion";		
	public static final String SETTING_IPADDRESS="IpAddress";
	public static final String SETTING_PORT="Port";
	public static final String SETTING_STATUSESTIMATE="StatusEstimate";
	public static final String SETTING_STATUSMULTIPOINT="StatusMultiPoint";
	public static final String SETTING_STATUSMULTIPOINTCOMPLETED="StatusMultiPointCompleted";
	public static final String SETTING_WIPDISPLAYINVOICES="WIPDisplayInvoices";
	public static final String SETTING_WIPDISPLAYESTIMATES="WIPDisplayEstimates";
	public static final String SETTING_WIPDISPLAYREPAIRORDERS="WIPDisplayRepairOrders";
	public static final String SETTING_WIPDISPLAYTECHNICIAN="WIPDisplayTechnician";
	public static final String SETTING_WIPDISPLAYSORTBY="WIPDisplaySortBy";
	public static final String SETTING_STARTORDERSEARCHSELECTION="SearchSelection";
	public static final String SETTING_MOBILEUSEREMPLOYEEID="MobileUserEmployeeID";
	/**
	 * DrawerItemAdapter reads the same "MobileUserEmployeeName" text as a literal from the
	 * "MySettings" preferences.
	 */
	public static final String SETTING_MOBILEUSEREMPLOYEENAME="MobileUserEmployeeName";
	/**
	 * The inspection display keys reuse "WIPDisplay..." texts. INSPECTIONDISPLAYTECHNICIAN has the
	 * same string as WIPDISPLAYTECHNICIAN, so both names address one stored value.
	 */
	public static final String SETTING_INSPECTIONDISPLAYCOMPLETE="WIPDisplayComplete";
	public static final String SETTING_INSPECTIONDISPLAYINPROGRESS="WIPDisplayInProgress";
	public static final String SETTING_INSPECTIONDISPLAYWAITING="WIPDisplayWaiting";
	public static final String SETTING_INSPECTIONDISPLAYTECHNICIAN="WIPDisplayTechnician";
	public static final String SETTING_LASTTEAMCHATID="LastTeamChatID";
	public static final String SETTING_KEYTAGPRINTER="KeyTagComputer";			
	public static final String SETTING_LUBEPRINTER="LubeComputer";			
	public static final String SETTING_REPORTPROCOMPUTER="ReportProComputer";
	public static final String SETTING_PRODEMAND_BRAND="ProDemandBrand";			
	public static final String SETTING_PRODEMAND_AUTO_TSB="ProDemandAutoTSB";			
	public static final String SETTING_PRODEMAND_USER="ProDemandUser";				
	public static final String SETTING_PRODEMAND_PASSWORD="ProDemandPassword";
	public static final String SETTING_REPAIRALLDATA="RepairAllData";				
	public static final String SETTING_REPAIRPRODEMAND="RepairProDemand";				
	public static final String SETTING_REPAIRSHOPKEYPRO="RepairShopkeyPro";				
	
	
	//STATUS
	public static final String INSPECTION_STATUS_IN_PROGRESS="In Progress";
	/**
	 * Status values are plain display text, case and spacing included; the in-progress status
	 * contains a space.
	 */
	public static final String INSPECTION_STATUS_COMPLETE="Complete";
	public static final String INSPECTION_STATUS_WAITING="Waiting";
	
	//GUIDS
	public static final String GUID_ADD_NEW_IMAGE="9415A518-D2FB-4A1A-9BAD-F45EA011E719";
}
