/*
 * Wraps an authenticated web service for looking up vehicle repair data and turns its JSON replies
 * into small holder objects. The Login() call posts the stored credentials and keeps the returned
 * cookie, and every later GET sends that cookie, so Login must run before any lookup.
 * Login(Context, String) also reads one vehicle row from the local database and builds the query
 * string that callers pass back as Parameters to the lookup methods. Each lookup catches its own
 * exceptions and returns whatever it had collected, so callers get a list that may be empty or
 * partial rather than an error.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProDemandHelper {
	
	/**
	 * Every URL here holds the [%BRAND%] placeholder, which is replaced with the brand field at
	 * each use, so one constant serves both brands.
	 */
	private static final String URL_LOGIN = "https://www.[%BRAND%].com/Authenticate/Login";	
	private static final String URL_TSB_PREVIEW  = "https://www1.[%BRAND%].com/Bulletin/Article/";
	private static final String URL_TIRE_FITMENT_PREVIEW = "https://www1.[%BRAND%].com/QuickAccess/GetTireFitmentData";
	private static final String URL_IMAGE_PREVIEW  = "https://www1.[%BRAND%].com/img/";	
	private static final String URL_TSB_DETAILS = "https://www2.[%BRAND%].com/bulletin/categorizedList/all";
	private static final String URL_FLUID_DETAILS = "https://www2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/CategoryList/fluids/";
	
	private static final String URL_ESTIMATOR_HEADER_PARTS = "https://www2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/CategoryList/parts/";
	/**
	 * The %1$s and %2$s slots take category and subcategory, both passed through EncodeEstimator;
	 * the vehicle Parameters are appended after the trailing slash.
	 */
	private static final String URL_ESTIMATOR_DETAILS_PARTS = "https://www2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/parts/%1$s/%2$s/";
	private static final String URL_ESTIMATOR_DETAILS_PART_ITEM = "https://www2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/parts/%1$s/%2$s/%3$s";
	
	private static final String URL_ESTIMATOR_HEADER_LABOR = "https://www2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/CategoryList/labor/";
	private static final String URL_ESTIMATOR_DETAILS_LABOR = "https://www2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/labor/%1$s/%2$s/";
	/**
	 * The four slots are category, subcategory, labor name and operation, each passed through
	 * EncodeEstimator.
	 */
	private static final String URL_ESTIMATOR_DETAILS_LABOR_ITEM = "https://www2.[%BRAND%].com/PartsAndLabor/PartsAndLabor/labor/%1$s/%2$s/%3$s/%4$s/";
	
	private static final String URL_SERVICE_MANUAL = "https://www1.[%BRAND%].com/Api/Servicemanual/ArticleCategories";
	private static final String URL_WIRING_DIAGRAM_HEADERS = "https://www1.[%BRAND%].com/Api/Content/ArticleHeadings/";
	private static final String URL_WIRING_DIAGRAM_DETAILS = "https://www1.[%BRAND%].com/Api/Content?infoObjectId=%1$s&includeSubobjects=true&svgViewerType=Native";
	
	/**
	 * Seven positional values fill year, make, model, subModel, vin, acesId and acesEngineId. The
	 * other keys are sent empty and the odometer unit is fixed, so the result always starts with
	 * "?" and can be appended straight to an endpoint.
	 */
	public static final String PRODEMAND_VEHICLE_PARAMETERS = "?year=%1$s&make=%2$s&model=%3$s&engine=&subModel=%4$s&fuelType=&engineCode=&bodyStyle=&driveType=&transferCaseType=&transmissionControlType=&transmissionCode=&odometer=&odometerUnit=mi&vin=%5$s&acesId=%6$s&acesEngineId=%7$s";
	/**
	 * JSON template with eight slots; acesId and acesEngineId are not quoted, so their text goes
	 * into the JSON as raw values.
	 */
	public static final String PRODEMAND_REPAIR_ARTICLE_URI = "{\"referenceNumber\":\"%1$s\",\"vehicle\":{\"year\":\"%2$s\",\"make\":\"%3$s\",\"model\":\"%4$s\",\"subModel\":\"%5$s\",\"acesId\":%6$s,\"acesEngineId\":%7$s,\"vin\":\"%8$s\"}}";
	public static final String PRODEMAND_FLUID_NOTE_TEMPLATE = "Fluid Capacity:\n%1$s - Volume: %2$s %3$s (%4$s%5$s) - %6$s; %7$s";
	
	/**
	 * Result codes stored in LoginResponse.responseCode by Login(Context, String).
	 */
	public static final int RESPONSE_CODE_SUCCESS = 0;
	public static final int RESPONSE_CODE_INVALID_LOGIN = 1;
	public static final int RESPONSE_CODE_INVALID_VEHICLE = 2;		
	public static final int RESPONSE_CODE_UNKNOWN = -1;
	
	/**
	 * Values for the constructor's Brand argument, mapped there to the host name part.
	 */
	public static final int BRAND_PRODEMAND = 0;
	public static final int BRAND_SHOPKEYPRO = 1;
	
	private String username = "";
	private String password = "";
	private String brand = "";
	/**
	 * Holds the session cookie from the last Login(); it is empty until then, and every GET below
	 * sends it.
	 */
	private String cookies= "";
	
	
	/**
	 * Any Brand other than the two constants leaves brand at its empty default, so [%BRAND%] is
	 * then replaced with nothing.
	 */
	public ProDemandHelper(String Username, String Password, int Brand)
	{
		username = Username;
		password = Password;
		
		switch (Brand)
		{
			case BRAND_PRODEMAND:
				brand = "prodemand";
				break;
			case BRAND_SHOPKEYPRO:
				brand = "shopkeypro";
				break;
		}
	}
	
	public String getCookies()
	{
		return cookies;
	}
	
	/**
	 * Credentials are URL-encoded into a form body so characters such as & or = in a password
	 * cannot split the fields.
	 */
	public HttpHelper.HttpResponse Login()
	{
		String parameters = String.format("UserName=%1$s&Password=%2$s&RememberMe=false", 
										  HttpHelper.UrlEncode(username),
										  HttpHelper.UrlEncode(password));
		
		HttpHelper.HttpResponse response = HttpHelper.HttpPost(URL_LOGIN.replace("[%BRAND%]", brand),
												    parameters, 
												    "application/x-www-form-urlencoded");
		// The cookie is overwritten on every call, so a second Login replaces the session used by
		// all later lookups.
		cookies = response.Cookie;
		return response;
	}
	
	/**
	 * Returns RESPONSE_CODE_INVALID_LOGIN when the reply page contains the failure text,
	 * RESPONSE_CODE_INVALID_VEHICLE when no database row matches VehicleID, and
	 * RESPONSE_CODE_UNKNOWN on any exception. The vehicle is set only on success, so it stays null
	 * in every other case.
	 */
	public LoginResponse Login(Context context, String VehicleID)
	{
		LoginResponse response = new LoginResponse();
		response.responseCode = RESPONSE_CODE_SUCCESS;		
		ProDemandVehicleParameters vehicle = new ProDemandVehicleParameters();
		
		try
		{
			HttpHelper.HttpResponse httpresp = Login();
			if (httpresp.Response.contains("Login was unsuccessful"))
			{
				response.responseCode = RESPONSE_CODE_INVALID_LOGIN;
			}
			else
			{
				SQLConnection sql = new SQLConnection(context);
				// VehicleID is put into the SQL text by String.format, so the stored query decides
				// how it is quoted.
				String selSQL = String.format(context.getResources().getString(R.string.sql_select_vehicle_details_for_prodemand), VehicleID);						
				ResultSet vehicleResults = sql.Fill(selSQL);				
				if (vehicleResults.next())
				{	
					vehicle.Year = vehicleResults.getString("Year");
					vehicle.Make = vehicleResults.getString("Make").toLowerCase();
					// Capitalises only the first letter after lowercasing, e.g. "FORD" becomes
					// "ford" then "Ford"; an empty make throws from charAt, which the catch below
					// turns into RESPONSE_CODE_UNKNOWN.
					vehicle.Make = String.valueOf(vehicle.Make.charAt(0)).toUpperCase() + vehicle.Make.substring(1, vehicle.Make.length());
					vehicle.Model = formatModel(vehicleResults.getString("Model").toLowerCase());
					vehicle.SubModel = formatSubModel(vehicleResults.getString("SubModel").toLowerCase());
					vehicle.Vin = vehicleResults.getString("Vin");
					vehicle.AcesID = vehicleResults.getString("AcesID");
					vehicle.AcesEngineID = vehicleResults.getString("AcesEngineID");						
				
					// Spaces become "+" and "&" becomes "%26" so values cannot break the query
					// string; in the submodel "-" also becomes "+". For example model "grand
					// caravan" is formatted to "Grand Caravan" and sent as "Grand+Caravan".
					vehicle.Uri = String.format(PRODEMAND_VEHICLE_PARAMETERS, 
												  vehicle.Year.replace(" ", "+"),
												  vehicle.Make.replace(" ", "+"),
												  vehicle.Model.replace(" ", "+").replace("&", "%26"),
												  vehicle.SubModel.replace(" ", "+").replace("&", "%26").replace("-", "+"),
												  vehicle.Vin.replace(" ", "+"),
												  vehicle.AcesID.replace(" ", "+"),
												  vehicle.AcesEngineID.replace(" ", "+"));							
				
					// Same query with an empty subModel, for calls that must not be narrowed to
					// one submodel.
					vehicle.UriNoSub = String.format(PRODEMAND_VEHICLE_PARAMETERS, 
													  vehicle.Year.replace(" ", "+"),
													  vehicle.Make.replace(" ", "+"),
													  vehicle.Model.replace(" ", "+").replace("&", "%26"),
													  "",
													  vehicle.Vin.replace(" ", "+"),
													  vehicle.AcesID.replace(" ", "+"),
													  vehicle.AcesEngineID.replace(" ", "+"));		
					response.vehicle = vehicle;
				}
				else
				{
					response.responseCode = RESPONSE_CODE_INVALID_VEHICLE;
				}
			}
		}
		catch(Exception ex)
		{
			response.responseCode = RESPONSE_CODE_UNKNOWN;
		}			
		
		return response;
	}
	
	/**
	 * Expects lowercase input. Empty gives "_NA_"; one to three letters are uppercased, except
	 * that a third letter "I" is put back to lowercase, e.g. "xli" becomes "XLI" then "XLi" and
	 * "lx" becomes "LX"; four or more letters only get a capital first letter, e.g. "sport"
	 * becomes "Sport".
	 */
	private String formatSubModel(String submodel)
	{
		if (submodel.equals(""))
		{
			submodel = "_NA_";
		}
		else if (submodel.length() < 4)
		{
			submodel = submodel.toUpperCase();
			if (submodel.length() > 2 && submodel.substring(2).equals("I"))
			{
				submodel = submodel.substring(0, 2) + String.valueOf(submodel.charAt(2)).toLowerCase();
			}
		}
		else
		{
			submodel = String.valueOf(submodel.charAt(0)).toUpperCase() + submodel.substring(1, submodel.length());	
		}
		
		return submodel;
	}
	
	/**
	 * Capitalises the first letter of each space-separated word, e.g. "grand caravan" gives "Grand
	 * Caravan". An empty model or two spaces in a row give an empty word, and charAt(0) then
	 * throws; Login(Context, String) turns that into RESPONSE_CODE_UNKNOWN.
	 */
	private String formatModel(String Model)
	{	
		String formattedModel = "";
		
		String[] words = Model.split(" ");
		if (words.length == 1)
		{
			formattedModel = String.valueOf(Model.charAt(0)).toUpperCase() + Model.substring(1, Model.length());
		}
		else if (words.length > 1)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(String.valueOf(words[0].charAt(0)).toUpperCase() + words[0].substring(1, words[0].length()));
			for (int x = 1; x < words.length; x++)
			{
				sb.append(" ");
				sb.append(String.valueOf(words[x].charAt(0)).toUpperCase() + words[x].substring(1, words[x].length()));
			}
			formattedModel = sb.toString();
		}
		
		return formattedModel;
	}
	
	public String GetTSBPreviewURL(String Parameters, String ReferenceNumber)
	{
		// Any "%20" in the reference number is turned into "+" before it is URL-encoded and
		// appended after the vehicle Parameters.
		return URL_TSB_PREVIEW.replace("[%BRAND%]", brand) + Parameters + "&referenceNumber=" + HttpHelper.UrlEncode(ReferenceNumber.replace("%20", "+"));		
	}
	
	public String GetImagePreviewURL(String Parameters)
	{
		return URL_IMAGE_PREVIEW.replace("[%BRAND%]", brand) + Parameters.replace("%20", "+");		
	}
	
	public String GetTireFitmentPreviewURL(String Parameters)
	{
		return URL_TIRE_FITMENT_PREVIEW.replace("[%BRAND%]", brand) + Parameters;
	}		
		
	/**
	 * Parses a JSON array of categories, each with Name, Count and a Bulletins array. A header is
	 * added only after all its bulletins are read, so a failure partway drops that header but
	 * keeps the ones before it.
	 */
	public List<TSBHeader> GetTSBs(String Parameters)
	{
		List<TSBHeader> TSBList = new ArrayList<TSBHeader>();

		try
		{			
			String result = HttpHelper.HttpGet(URL_TSB_DETAILS.replace("[%BRAND%]", brand) + Parameters, cookies);
		   
			JSONArray json = new JSONArray(result);
			if (json.length() > 0)
			{
				for (int i = 0; i < json.length(); i++)
				{							  
					TSBHeader header = new TSBHeader();
					JSONObject jsonHeader = json.getJSONObject(i);
					header.Name = jsonHeader.getString("Name");
					// Count is copied from the reply and is not checked against the number of
					// bulletins read.
					header.Count = jsonHeader.getInt("Count");	
					
					JSONArray details = jsonHeader.getJSONArray("Bulletins");
					if (details.length() > 0)
					{
						for (int j = 0; j < details.length(); j++)
						{
							TSBDetail detail = new TSBDetail();
							JSONObject jsonDetail = details.getJSONObject(j);
							
							detail.PublicationDate = jsonDetail.getString("PublicationDate");
							detail.ReferenceNumber = jsonDetail.getString("ReferenceNumber");
							detail.Title = jsonDetail.getString("Title");
							header.Bulletins.add(detail);
						}
					}
					TSBList.add(header);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return TSBList;
	}
	
	/**
	 * Reads the same reply as GetTSBs but returns every bulletin from all categories as one flat
	 * list, in reply order.
	 */
	public List<TSBDetail> GetTSBAllDetails(String Parameters)
	{
		List<TSBHeader> TSBList = new ArrayList<TSBHeader>();
		List<TSBDetail> TSBBulletins = new ArrayList<TSBDetail>();
		
		try
		{			
			String result = HttpHelper.HttpGet(URL_TSB_DETAILS.replace("[%BRAND%]", brand) + Parameters, cookies);
		   
			JSONArray json = new JSONArray(result);
			if (json.length() > 0)
			{
				for (int i = 0; i < json.length(); i++)
				{							  
					TSBHeader header = new TSBHeader();
					JSONObject jsonHeader = json.getJSONObject(i);
					header.Name = jsonHeader.getString("Name");
					header.Count = jsonHeader.getInt("Count");	
					
					JSONArray details = jsonHeader.getJSONArray("Bulletins");
					if (details.length() > 0)
					{
						for (int j = 0; j < details.length(); j++)
						{
							TSBDetail detail = new TSBDetail();
							JSONObject jsonDetail = details.getJSONObject(j);
							
							detail.PublicationDate = jsonDetail.getString("PublicationDate");
							detail.ReferenceNumber = jsonDetail.getString("ReferenceNumber");
							detail.Title = jsonDetail.getString("Title");
							
							header.Bulletins.add(detail);
							TSBBulletins.add(detail);
						}
					}
					TSBList.add(header);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return TSBBulletins;
	}
	
	/**
	 * Sorts the given list in place, oldest first by the yyyy-MM-dd publication date, then
	 * reverses it, so the same list comes back newest first.
	 */
	public static List<TSBDetail> TSBSortByDate(List<TSBDetail> TSBBulletins)
	{
		//sort by date
		Collections.sort(TSBBulletins, new Comparator<TSBDetail>() {
			
			 // The comparator keeps one formatter, created once for this sort call.
			 SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

	            @Override
	            public int compare(TSBDetail lhs, TSBDetail rhs) {
	                int i = 0;
	                try
	                {
	                	// If either date fails to parse, i stays 0 and the pair is treated as
	                	// equal, so such bulletins keep their relative order through the sort and
	                	// are then flipped by the reverse.
	                	i = f.parse(lhs.PublicationDate).compareTo(f.parse(rhs.PublicationDate));
	                }
	                catch(Exception ex)
	                {
	                	
	                }
	                return i;
	            }
	        });		 
		Collections.reverse(TSBBulletins);		
		return TSBBulletins;
	}
	
	/**
	 * The reply is an object whose Components array holds fluid groups, each with an Items array.
	 * Every field is read with getString, so a missing key throws, ends the parse and returns the
	 * groups finished so far.
	 */
	public List<FluidHeader> GetFluids(String Parameters)
	{
		List<FluidHeader> FluidList = new ArrayList<FluidHeader>();

		try
		{			
			String result = HttpHelper.HttpGet(URL_FLUID_DETAILS.replace("[%BRAND%]", brand) + Parameters, cookies);
		   
			JSONArray json = new JSONObject(result).getJSONArray("Components");
			if (json.length() > 0)
			{
				for (int i = 0; i < json.length(); i++)
				{							  
					FluidHeader header = new FluidHeader();
					JSONObject jsonHeader = json.getJSONObject(i);
					header.Name = jsonHeader.getString("Name");
					
					JSONArray details = jsonHeader.getJSONArray("Items");
					if (details.length() > 0)
					{
						for (int j = 0; j < details.length(); j++)
						{
							FluidDetail detail = new FluidDetail();
							JSONObject jsonDetail = details.getJSONObject(j);
							
							detail.Application = jsonDetail.getString("Application");
							detail.FluidSpec = jsonDetail.getString("FluidSpec");
							detail.HashId = jsonDetail.getString("HashId");	
							detail.MetricUnit = jsonDetail.getString("MetricUnit");
							detail.MetricVolume = jsonDetail.getString("MetricVolume");
							detail.NMvcq = jsonDetail.getString("NMvcq");
							detail.Note = jsonDetail.getString("Note");
							detail.StandardUnit = jsonDetail.getString("StandardUnit");
							detail.StandardVolume = jsonDetail.getString("StandardVolume");
							detail.StdHeavy = jsonDetail.getString("StdHeavy");
							header.Items.add(detail);
						}
					}
					FluidList.add(header);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return FluidList;
	}
	
	public List<EstimatorHeader> GetEstimatorParts(String Parameters)
	{
		return GetEstimators(Parameters, URL_ESTIMATOR_HEADER_PARTS.replace("[%BRAND%]", brand));
	}
	
	public List<EstimatorHeader> GetEstimatorLabor(String Parameters)
	{
		return GetEstimators(Parameters, URL_ESTIMATOR_HEADER_LABOR.replace("[%BRAND%]", brand));
	}
	
	/**
	 * Shared by the parts and labor header calls: it reads CatList.Items and keeps each category's
	 * name along with the names of its subcategories.
	 */
	private List<EstimatorHeader> GetEstimators(String Parameters, String URL)
	{
		List<EstimatorHeader> EstimatorList = new ArrayList<EstimatorHeader>();

		try
		{			
			String result = HttpHelper.HttpGet(URL + Parameters, cookies);		   
			JSONArray json = new JSONObject(result).getJSONObject("CatList").getJSONArray("Items");
			if (json.length() > 0)
			{
				for (int i = 0; i < json.length(); i++)
				{							  
					EstimatorHeader header = new EstimatorHeader();
					JSONObject jsonHeader = json.getJSONObject(i);
					header.Name = jsonHeader.getString("Name");					
					
					JSONArray details = jsonHeader.getJSONArray("Items");
					if (details.length() > 0)
					{
						for (int j = 0; j < details.length(); j++)
						{
							header.Items.add(details.getJSONObject(j).getString("Name"));
						}
					}
					
					EstimatorList.add(header);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return EstimatorList;
	}	
	
	/**
	 * Replaces "/" with "!2F!", space with "%20" and "&" with "!26!" so a name fits in one path
	 * segment, e.g. "Brakes & ABS/Front" becomes "Brakes%20!26!%20ABS!2F!Front".
	 */
	private static String EncodeEstimator(String value)
	{
		return  value.replace("/", "!2F!")
					 .replace(" ", "%20")
					 .replace("&", "!26!");
	}
	
	/**
	 * Returns one entry per element of the reply's Components array, giving the name and operation
	 * that GetEstimatorLaborItems needs.
	 */
	public List<EstimatorLaborDetail> GetEstimatorLaborDetails(String Parameters, String Category, String SubCategory)
	{
		List<EstimatorLaborDetail> EstimatorDetailList = new ArrayList<EstimatorLaborDetail>();
		
		try
		{	
			String URL = String.format(URL_ESTIMATOR_DETAILS_LABOR.replace("[%BRAND%]", brand), 
									   EncodeEstimator(Category),
									   EncodeEstimator(SubCategory));
			
			String result = HttpHelper.HttpGet(URL + Parameters, cookies);		   
			JSONArray json = new JSONObject(result).getJSONArray("Components");
			if (json.length() > 0)
			{
				for (int i = 0; i < json.length(); i++)
				{							  
					EstimatorLaborDetail detail = new EstimatorLaborDetail();
					JSONObject jsonDetail = json.getJSONObject(i);
					
					detail.Name = jsonDetail.getString("Name");
					detail.Operation = jsonDetail.getString("Operation");
					
					detail.Note = jsonDetail.getString("Note");
					// Android's org.json getString returns the text "null" for a JSON null, so
					// this maps that text to an empty note.
					if (detail.Note.equals("null"))
					{
						detail.Note = "";
					}
									
					EstimatorDetailList.add(detail);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return EstimatorDetailList;
	}
	
	/**
	 * Category and SubCategory must be the values used for GetEstimatorLaborDetails, and
	 * LaborDetail must come from that call, since its name and operation fill the last two path
	 * segments.
	 */
	public List<EstimatorLaborItem> GetEstimatorLaborItems(String Parameters, String Category, String SubCategory, EstimatorLaborDetail LaborDetail)
	{
		List<EstimatorLaborItem> EstimatorDetailItemList = new ArrayList<EstimatorLaborItem>();		
		
		try
		{
			String URL = String.format(URL_ESTIMATOR_DETAILS_LABOR_ITEM.replace("[%BRAND%]", brand),
									  EncodeEstimator(Category), 
									  EncodeEstimator(SubCategory),
									  EncodeEstimator(LaborDetail.Name),
									  EncodeEstimator(LaborDetail.Operation));
			
			String result = HttpHelper.HttpGet(URL + Parameters, cookies);		   
			// Items sit three levels deep (Separators, then LaborsItems, then LaborItems) and are
			// flattened into one list in reply order, with no record of which group each came
			// from.
			JSONArray json = new JSONObject(result).getJSONArray("Separators");

			if (json.length() > 0)
			{
				for (int i = 0; i < json.length(); i++)
				{
					JSONArray laborsItems = json.getJSONObject(i).getJSONArray("LaborsItems");
					if (laborsItems.length() > 0)
					{	
						for (int j = 0; j < laborsItems.length(); j++)
						{							
							JSONArray details = laborsItems.getJSONObject(j).getJSONArray("LaborItems");
							if (details.length() > 0)
							{
								for (int k = 0; k < details.length(); k++)
								{
									EstimatorLaborItem item = new EstimatorLaborItem();
									item.Application = details.getJSONObject(k).getString("Application");
									item.HashId = details.getJSONObject(k).getString("HashId");
									item.LaborTime = details.getJSONObject(k).getString("LaborTime");
									item.Note = details.getJSONObject(k).getString("Note");
									item.Skill = details.getJSONObject(k).getString("Skill");
									item.WarrTime = details.getJSONObject(k).getString("WarrTime");
									EstimatorDetailItemList.add(item);
								}								
							}							
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}			
		
		return EstimatorDetailItemList;
	}
	
	/**
	 * Works like GetEstimatorLaborDetails but for parts: only Name and Note are read, and the name
	 * later selects the part items.
	 */
	public List<EstimatorPartDetail> GetEstimatorPartDetails(String Parameters, String Category, String SubCategory)
	{
		List<EstimatorPartDetail> EstimatorDetailList = new ArrayList<EstimatorPartDetail>();
		
		try
		{	
			String URL = String.format(URL_ESTIMATOR_DETAILS_PARTS.replace("[%BRAND%]", brand), 
									   EncodeEstimator(Category),
									   EncodeEstimator(SubCategory));
			
			String result = HttpHelper.HttpGet(URL + Parameters, cookies);		   
			JSONArray json = new JSONObject(result).getJSONArray("Components");
			if (json.length() > 0)
			{
				for (int i = 0; i < json.length(); i++)
				{							  
					EstimatorPartDetail detail = new EstimatorPartDetail();
					JSONObject jsonDetail = json.getJSONObject(i);
					
					detail.Name = jsonDetail.getString("Name");
					detail.Note = jsonDetail.getString("Note");
					if (detail.Note.equals("null"))
					{
						detail.Note = "";
					}
									
					EstimatorDetailList.add(detail);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return EstimatorDetailList;
	}
	
	/**
	 * Takes the three path segments from Category, SubCategory and PartDetail.Name, then flattens
	 * every PartItems array under each separator into one list.
	 */
	public List<EstimatorPartItem> GetEstimatorPartItems(String Parameters, String Category, String SubCategory, EstimatorPartDetail PartDetail)
	{
		List<EstimatorPartItem> EstimatorDetailItemList = new ArrayList<EstimatorPartItem>();		
		
		try
		{
			String URL = String.format(URL_ESTIMATOR_DETAILS_PART_ITEM.replace("[%BRAND%]", brand),
									  EncodeEstimator(Category), 
									  EncodeEstimator(SubCategory),
									  EncodeEstimator(PartDetail.Name));
			
			String result = HttpHelper.HttpGet(URL + Parameters, cookies);		   
			JSONArray json = new JSONObject(result).getJSONArray("Separators");

			if (json.length() > 0)
			{
				for (int i = 0; i < json.length(); i++)
				{
					JSONArray partItems = json.getJSONObject(i).getJSONArray("PartItems");
					if (partItems.length() > 0)
					{	
						for (int j = 0; j < partItems.length(); j++)
						{							
							EstimatorPartItem item = new EstimatorPartItem();
							item.Application = partItems.getJSONObject(j).getString("Application");
							item.CallOut = partItems.getJSONObject(j).getString("CallOut");
							item.GraphicId = partItems.getJSONObject(j).getString("GraphicId");
							item.HashId = partItems.getJSONObject(j).getString("HashId");
							item.Note = partItems.getJSONObject(j).getString("Note");
							item.PartNo = partItems.getJSONObject(j).getString("PartNo");
							// Price and PriceCdn are kept as the reply's text and are not parsed
							// as numbers.
							item.Price = partItems.getJSONObject(j).getString("Price");
							item.PriceCdn = partItems.getJSONObject(j).getString("PriceCdn");
							
							EstimatorDetailItemList.add(item);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}			
		
		return EstimatorDetailItemList;
	}
	
	/**
	 * Needs two requests: GetWiringDiagramURL finds the headings address first, and an empty
	 * result skips the second request and returns an empty list.
	 */
	public List<WiringDiagramHeader> GetWiringDiagramHeaders(String Parameters)
	{
		List<WiringDiagramHeader> WiringDiagramHeaderList = new ArrayList<WiringDiagramHeader>();	
		
		try
		{
			String URL = GetWiringDiagramURL(Parameters);
			if (!URL.equals(""))
			{	
				String result = HttpHelper.HttpGet(URL, cookies);
				JSONArray json = new JSONArray(result);
				if (json.length() > 0)
				{
					for (int i = 0; i < json.length(); i++)
					{
						JSONObject jsnObj = json.getJSONObject(i);
						WiringDiagramHeader header = new WiringDiagramHeader();
						header.Id = jsnObj.getString("Id");
						header.Title = jsnObj.getString("Title");
						
						// A heading with sub-items is replaced by its items, each titled "Parent -
						// Child", e.g. "ENGINE" with item "Starting" gives "ENGINE - Starting";
						// the parent itself is not added.
						JSONArray items = jsnObj.getJSONArray("Items");
						if (items.length() > 0)
						{
							for (int j = 0; j < items.length(); j++)
							{
								WiringDiagramHeader itemHeader = new WiringDiagramHeader();
								itemHeader.Id = items.getJSONObject(j).getString("Id");
								itemHeader.Title = header.Title + " - " + items.getJSONObject(j).getString("Title");
							
								WiringDiagramHeaderList.add(itemHeader);
							}
						}
						else
						{
							// A heading with no items is kept as it is, except for one fixed title
							// that is always left out.
							if (!header.Title.equals("USING MITCHELL1'S WIRING DIAGRAMS"))
							{
								WiringDiagramHeaderList.add(header);
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return WiringDiagramHeaderList;
	}
	
	/**
	 * Reads the Html field of the first element in the reply and pairs each image caption with the
	 * image path that follows it.
	 */
	public List<WiringDiagramDetail> GetWiringDiagramDetails(String Id)
	{
		List<WiringDiagramDetail> WiringDiagramDetailList = new ArrayList<WiringDiagramDetail>();	
		
		try
		{
			String URL = String.format(URL_WIRING_DIAGRAM_DETAILS.replace("[%BRAND%]", brand), Id);
			
			String result = HttpHelper.HttpGet(URL, cookies);
			JSONArray json = new JSONArray(result);
			if (json.length() > 0)
			{	
				String html = json.getJSONObject(0).getString("Html");
				if (!html.equals(""))
				{
					// Scans forward through the markup. For 'imageCaption">Fig 1</span> ...
					// data="/img/a.svg" id="' the caption is "Fig 1" and the data is "a.svg",
					// taken without the /img/ prefix.
					int StartPosition = 0;
					String CaptionStart = "imageCaption\">";
					String CaptionEnd = "</span>";
					String DataStart = "data=\"/img/";
					String DataEnd = "\" id=\"";
					int EndPosition = 0;
					
					do
					{						
						StartPosition = html.indexOf(CaptionStart,StartPosition);
						if (StartPosition > -1)
						{
							WiringDiagramDetail detail = new WiringDiagramDetail();
							
							StartPosition = StartPosition + CaptionStart.length();
							EndPosition = html.indexOf(CaptionEnd,StartPosition);

							// If the closing span is missing, EndPosition is -1 and substring
							// throws; the catch then returns the pairs found so far.
							detail.Caption = html.substring(StartPosition, EndPosition);
									
							//search for data
							StartPosition = html.indexOf(DataStart,StartPosition);
							// A caption with no later data attribute sets StartPosition to -1,
							// which adds no entry and ends the loop through its condition.
							if (StartPosition > -1)
							{
								StartPosition = StartPosition + DataStart.length();
								EndPosition = html.indexOf(DataEnd,StartPosition);
								
								detail.Data = html.substring(StartPosition, EndPosition);		
								
								WiringDiagramDetailList.add(detail);								
							}
						}
					}					
					while (StartPosition > -1 && html.indexOf(CaptionStart,StartPosition) > -1);					
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return WiringDiagramDetailList;
	}
	
	/**
	 * Walks ArticleCategories.Items to "Quick Lookups", then to "Wiring Diagrams", then to "SYSTEM
	 * WIRING DIAGRAMS", and returns the headings URL with that entry's Id appended. The first
	 * match with a non-empty Id wins; with no match or on any error it returns "".
	 */
	private String GetWiringDiagramURL(String Parameters)
	{
		try
		{	
			//search structure for both 'Quick Lookups' and 'Wiring Diagrams'
			String URL = URL_SERVICE_MANUAL.replace("[%BRAND%]", brand);
			String result = HttpHelper.HttpGet(URL + Parameters, cookies);
			JSONArray json = new JSONObject(result).getJSONObject("ArticleCategories").getJSONArray("Items");
			if (json.length() > 0)
			{	
				for (int i = 0; i < json.length(); i++)
				{
					if (json.getJSONObject(i).getString("Name").equals("Quick Lookups"))
					{					
						JSONArray quickLookupArray = json.getJSONObject(i).getJSONArray("Items");
						if (quickLookupArray.length() > 0)
						{	
							for (int j = 0; j < quickLookupArray.length(); j++)
							{
								if (quickLookupArray.getJSONObject(j).getString("Name").equals("Wiring Diagrams"))
								{
									JSONArray wiringArray = quickLookupArray.getJSONObject(j).getJSONArray("Items");
									if (wiringArray.length() > 0)
									{	
										for (int k = 0; k < wiringArray.length(); k++)
										{
											if (wiringArray.getJSONObject(k).getString("Name").equals("SYSTEM WIRING DIAGRAMS"))
											{
												String Id = wiringArray.getJSONObject(k).getString("Id");												
												if (!Id.equals(""))
												{
													return URL_WIRING_DIAGRAM_HEADERS.replace("[%BRAND%]", brand) + Id;
												}
											}
										}
									}										
								}
							}
						}						
					}
				}				
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Result of Login(Context, String); vehicle stays null unless responseCode is
	 * RESPONSE_CODE_SUCCESS.
	 */
	@SuppressWarnings("unused") 
	public static class LoginResponse
	{
		int responseCode;
		ProDemandVehicleParameters vehicle;
	}
	
	/**
	 * GetWiringDiagramHeaders fills only Title and Id; the Id is what GetWiringDiagramDetails
	 * takes.
	 */
	public static class WiringDiagramHeader
	{
		String Title = "";
		String Id = "";
		List<WiringDiagramDetail> Items = new ArrayList<WiringDiagramDetail>();
	}
	
	public static class WiringDiagramDetail
	{
		/**
		 * Caption is raw text from inside the caption span, and Data is the image path after
		 * /img/, ready for GetImagePreviewURL.
		 */
		String Caption = "";
		String Data = "";
	}
	
	@SuppressWarnings("unused") 
	public static class EstimatorPartItem
	{
		String Application = "";
		String CallOut = "";
		String GraphicId = "";
		String HashId = "";
		String Note = "";
		String PartNo = "";
		String Price = "";
		String PriceCdn = "";		
	}
	
	@SuppressWarnings("unused") 
	public static class EstimatorPartDetail
	{
		/**
		 * Name is later encoded into the part item URL by GetEstimatorPartItems.
		 */
		String Name = "";
		String Note = "";
		List<EstimatorPartItem> PartItems = new ArrayList<EstimatorPartItem>();
	}
	
	@SuppressWarnings("unused") 
	public static class EstimatorLaborItem
	{
		String Type = "";
		String Application = "";
		String HashId = "";
		String LaborTime = "";
		String Note = "";
		String Skill = "";
		String WarrTime = "";
	}
	
	@SuppressWarnings("unused") 
	public static class EstimatorLaborDetail
	{
		/**
		 * Name and Operation become the last two path segments in GetEstimatorLaborItems.
		 */
		String Name = "";
		String Note = "";
		String Operation = "";
		List<EstimatorLaborItem> LaborItems = new ArrayList<EstimatorLaborItem>();
	}
	
	@SuppressWarnings("unused") 
	public static class EstimatorHeader
	{
		/**
		 * Items holds only the subcategory names, which callers pass as SubCategory to the detail
		 * calls.
		 */
		String Name = "";
		List<String> Items = new ArrayList<String>();
	}
		
	@SuppressWarnings("unused") 
	public static class FluidHeader
	{
		String Name = "";
		List<FluidDetail> Items = new ArrayList<FluidDetail>();
	}
	
	@SuppressWarnings("unused") 
	public static class FluidDetail
	{
		String Application = "";
		String FluidSpec = "";
		String HashId = "";
		String MetricUnit = "";
		String MetricVolume = "";
		/**
		 * All fluid values, volumes included, are kept as the reply's text, and
		 * PRODEMAND_FLUID_NOTE_TEMPLATE can format them into a note.
		 */
		String NMvcq = "";
		String Note = "";
		String StandardUnit = "";
		String StandardVolume = "";
		String StdHeavy = "";
	}
	
	@SuppressWarnings("unused") 
	public static class TSBHeader
	{
		String Name = "";
		/**
		 * Copied from the reply's Count field rather than counted from Bulletins.
		 */
		int Count = 0;
		List<TSBDetail> Bulletins = new ArrayList<TSBDetail>();
	}
	
	@SuppressWarnings("unused") 
	public class TSBDetail
	{
		/**
		 * Stored as text; TSBSortByDate parses it as yyyy-MM-dd when sorting.
		 */
		String PublicationDate = "";
		String ReferenceNumber = "";
		String Title = "";
	}
}
