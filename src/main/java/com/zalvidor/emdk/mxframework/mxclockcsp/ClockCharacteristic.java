/*
 * Applies and reports device clock settings for the CLOCK characteristic of an XML request.
 * handleParameter checks one name and value, picks a case by the name's position in paramNames,
 * and writes either the time zone and wall clock through AlarmManager or the auto-time, auto-zone,
 * 12/24-hour and date-format keys through Settings. handleQuery reads those keys back and turns
 * them into the same codes the setters accept. Both methods reset resultCode on entry, put the
 * error text or the answer in the inherited status field, and return a CODE_ value. The
 * constructor hands both name lists to the base class first, because both switches depend on list
 * positions.
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Applies and queries the CLOCK settings. handleParameter changes one setting per call; handleQuery
 * answers one query per call.
 */
public class ClockCharacteristic extends ClockResult {

	/**
	 * Source of the content resolver for every Settings read and write, and of the package manager
	 * for the VERSION query.
	 */
	private Context context;
	private static String logTag = "ClockCSPCharacteristic";
	/**
	 * Used for both time zone changes and setting the wall clock.
	 */
	AlarmManager alarmManager; 
	/**
	 * Reset to CODE_OK at the start of each handleParameter or handleQuery call, and returned on
	 * every path that ends with break.
	 */
	private int resultCode;
	String lastValue = "";
	/**
	 * Reassigned with the "yyyy-MM-dd HH:mm:ss" pattern each time a DATE or TIME value is parsed.
	 */
	SimpleDateFormat dateFormat;
	/**
	 * On this API level (17) and above, auto_time and auto_time_zone are read and written in
	 * Settings.Global; below it, in Settings.System.
	 */
	private static int globalSettingsApiLevel = Build.VERSION_CODES.JELLY_BEAN_MR1;    
	/**
	 * Order matters here. handleParameter switches on a name's index in this list, so reordering or
	 * inserting entries changes which case handles which parameter.
	 */
	private String[] paramNames = {"TIMEZONE", "DATE","TIME", "AUTOTIME", "MILITARYTIME","AUTOTIMEZONE", "DATEFORMAT"};
	/**
	 * Order matters here as well. handleQuery switches on these indices: 0 VERSION, 1 AUTOTIMEZONE, 2
	 * MILITARYTIME, 3 DATEFORMAT.
	 */
	private String[] queryParamNames = {"VERSION", "AUTOTIMEZONE", "MILITARYTIME", "DATEFORMAT"};
	/**
	 * DATEFORMAT value n from 1 to 4 writes entry n-1. Value 1 therefore writes entry 0, and a
	 * stored null or empty value is reported back as 1.
	 */
	private String[] dateFormatPatterns = {"", "MM-dd-yyyy", "dd-MM-yyyy", "yyyy-MM-dd"}; 

	/**
	 * The Constructor.
	 * @param context: context 
	 * @param alarmManager
	 */
	public ClockCharacteristic(Context context , AlarmManager alarmManager) {
		
		// The CODE_ constants and the setParamTypes and setQueryTypes methods come from
		// ClockResult.
		resultCode = CODE_OK;
		// The positions of the registered parameter and query types drive the switches below.
		setParamTypes(paramNames);
		setQueryTypes(queryParamNames);
		this.context = context;
		this.alarmManager = alarmManager;
	}
	
	/**
	 * Set auto time
	 * @param autoTime: 
	 * @return boolean
	 */
	private boolean setAutoTime(int autoTime){
		
		// Returns the boolean from putInt. handleParameter turns a false result into CODE_WARN.
		if(Build.VERSION.SDK_INT >= globalSettingsApiLevel)
			return Settings.Global.putInt(context.getContentResolver(), "auto_time", autoTime);
		else
			return Settings.System.putInt(context.getContentResolver(), "auto_time", autoTime);
	}

	/**
	 * Set Time format
	 * @param timeFormat
	 * @return boolean
	 */
	private boolean setTimeFormat(String timeFormat){
		
		// Always stored in Settings.System as the text "24" or "12", whatever the API level.
		return Settings.System.putString(context.getContentResolver(), "time_12_24", timeFormat);
	}
	
	/**
	 * Set Auto TimeZone
	 * @param autoTimeZone
	 * @return boolean
	 */
	
	private boolean setAutoTimeZone(int autoTimeZone){
		
		if(Build.VERSION.SDK_INT >= globalSettingsApiLevel)
			return Settings.Global.putInt(context.getContentResolver(), "auto_time_zone", autoTimeZone);
		else
			return Settings.System.putInt(context.getContentResolver(), "auto_time_zone", autoTimeZone);
	}
	
	/**
	 * Set Date Format
	 * @param dateFormat
	 * @return boolean
	 */
	
	private boolean setDateFormat(String dateFormat){
		
		// Stores the pattern text unchanged in Settings.System. The DATEFORMAT query compares
		// against that exact text.
		return Settings.System.putString(context.getContentResolver(), "date_format", dateFormat);
	}
	
	/**
	 * Validating the TimeZone 
	 * @param timeZone: 
	 * @return boolean
	 */
	private boolean isValidTimeZone(String timeZone){
		
		// A null value returns false.
		boolean b_status = false;		
		
		if(timeZone == null) return b_status;
		
		String key_word = "GMT";
		
		// Any value that starts with "GMT", such as "GMT+05:30", is accepted with no further
		// check. Every other value must exactly match an ID from getAvailableIDs, including case.
		if(timeZone.startsWith(key_word)) return true;
		
		String[] timeZoneList = TimeZone.getAvailableIDs();
		for(String tz : timeZoneList){
			
			if(tz.equals(timeZone))	return true;			
		}
		
		return b_status;
	}
	
	/**
	 * Setting the Time Zone
	 * @param timeZone
	 * @return boolean
	 */
	private boolean setTimeZone(String timeZone){	
		
		try 
		{			
			// After the change request, the process default zone is polled up to 10 times,
			// sleeping 50 ms after each miss, so the method waits at most about 500 ms before
			// returning false.
			alarmManager.setTimeZone(timeZone);
			int i;
			// Confirming setting of new TimeZone
			for (i=0; i<10; i++)
			{
				String currentTimeZone = TimeZone.getDefault().getID();
				// getTimeZone normalises the requested ID, so "GMT+5" is compared as "GMT+05:00".
				// The match also ignores case.
				String expectedTimeZone = TimeZone.getTimeZone(timeZone).getID();
				if(MxCSPClockService.debugEnabled)
					Log.d(logTag, "timezone is " + currentTimeZone +i );
				if (currentTimeZone.equalsIgnoreCase(expectedTimeZone))
				{
					break;
				}
				//Sleep to give time for the timezone to be set
				Thread.sleep(50);
			}
			
			// i reaches 10 only when no pass broke out of the loop.
			if (i >= 10){
				return false;
			}

			return true;

		} catch (Exception e) {}
		
		return false;
	}



	@Override
	public int handleParameter(String ItemType, String ItemData, XmlDocument doc) {

		// Success is reported as "ERR_SUCCESS" in status unless a branch replaces it with error
		// XML.
		resultCode = CODE_OK;
		status= "ERR_SUCCESS";
		if(MxCSPClockService.debugEnabled)
			Log.d(logTag, "param Type is in handleParameter:: " + ItemType);
		// The name is upper-cased before lookup, so a match depends on the registered names being
		// upper-case, which all the entries in paramNames are.
		if(!paramTypes.contains(ItemType.toUpperCase())){
			status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_NOT_SUPPORTED), "CLOCK",  ItemType, ItemData, "Param type is not supported");
			return CODE_ERROR;
		}		
		if(MxCSPClockService.debugEnabled)
			Log.d(logTag, "param Type is in handleParameter:: " + ItemType + "  value is ::" + ItemData);
		// This check runs only after the name is accepted, so an unknown name is reported as not
		// supported even when its value is empty.
		if(ItemData == null || ItemData.isEmpty()){
			status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_INVALID_VALUE), "CLOCK",  ItemType, ItemData, "Param value is null");
			return CODE_ERROR;
		}

		switch (paramTypes.indexOf(ItemType.toUpperCase())) {

		case 0: {		//	TIMEZONE
			boolean b=false;
			// An invalid zone skips to the CODE_ERROR return below. A valid zone that doesn't take
			// effect gives CODE_WARN.
			if(isValidTimeZone(ItemData)){
				if(MxCSPClockService.debugEnabled)
					Log.d(logTag, "Set Time Zone"+ ItemData);
				b=setTimeZone(ItemData);				
				if(!b){
					status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", "Cannot set clock"), "CLOCK",  ItemType, ItemData, "TimeZone Error");
					return CODE_WARN;
				} else
				{	resultCode = CODE_OK;
				break;
				}
			}
			status= XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", "Cannot set clock"), "CLOCK",  ItemType, ItemData, "Invalid TimeZone");
			return CODE_ERROR;				
		}

		case 1: {		//	DATE
			try {
				// DATE keeps the current time of day: the current time is formatted as HH:mm:ss
				// and appended to the given yyyy-MM-dd value before parsing.
				Calendar c = Calendar.getInstance();
				SimpleDateFormat getTime = new SimpleDateFormat("HH:mm:ss");
				String date = getTime.format(c.getTime());
				if(MxCSPClockService.debugEnabled)
					Log.i(logTag, "new date::" +ItemData);
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Parsing uses the current default zone and is lenient, so a month of 13 rolls
				// into the next year instead of throwing. A string that doesn't fit the pattern
				// throws ParseException, which is reported as a format error.
				Date newDate = dateFormat.parse(ItemData + " " + date);
				if(MxCSPClockService.debugEnabled)
					Log.i(logTag, "new date format::" +newDate);
				String timeZone = TimeZone.getDefault().getID();
				// The instant is fixed before this switch. The zone is set to UTC around setTime
				// and then restored to the saved ID, and neither setTimeZone result is checked.
				setTimeZone("UTC");
				alarmManager.setTime(newDate.getTime());
				setTimeZone(timeZone);
				resultCode = CODE_OK;
				break;					
			}
			catch (Exception e){
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", "Cannot set clock"), "CLOCK", ItemType, ItemData, "Format Error");
				return CODE_ERROR;
			}
		}

		case 2: {		//	TIME
			try {	
				Calendar c = Calendar.getInstance();
				// TIME keeps today's date and expects the value as HH:mm:ss, for example
				// "14:05:09".
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String date = df.format(c.getTime());
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date newDate = dateFormat.parse(date + " "+	ItemData);
				String timeZone = TimeZone.getDefault().getID();
				setTimeZone("UTC");
				alarmManager.setTime(newDate.getTime());
				setTimeZone(timeZone);
				resultCode = CODE_OK;
				break;					
			}
			catch (Exception e){
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", "Cannot set clock"), "CLOCK", ItemType, ItemData, "Format Error");
				return CODE_ERROR;
			}
		}

		case 3: {		//	AUTOTIME	
			// Accepts "0" or "false" and "1" or "true", in any case. A failed write returns
			// CODE_WARN, and any other value returns CODE_ERROR.
			if(ItemData.equalsIgnoreCase("0") || ItemData.equalsIgnoreCase("false"))
			{
				if(setAutoTime(0))	{ resultCode = CODE_OK; break;}
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting auto time");
				return CODE_WARN;
			}
			if(ItemData.equalsIgnoreCase("1") || ItemData.equalsIgnoreCase("true"))
			{
				if(setAutoTime(1))	{ resultCode = CODE_OK; break;}
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting auto time");
				return CODE_WARN;
			}
			else {
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_NOT_SUPPORTED), "CLOCK", ItemType, ItemData, "Wrong value of Auto time");
			return CODE_ERROR;
			}
		}

		case 4:{ //MILITARYTIME
			// "0" succeeds without changing anything, "1" stores "24", "2" stores "12", and every
			// other value is an error.
			if(ItemData.equalsIgnoreCase("0")){
			 resultCode=CODE_OK;
			 break;
			}
			
			if(ItemData.equalsIgnoreCase("1")){
				if(setTimeFormat("24"))	
				{ resultCode = CODE_OK; break;
				}
				else
				{status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting MILITARY time");
				return CODE_WARN;
				}
			}
			if(ItemData.equalsIgnoreCase("2")){
				if(setTimeFormat("12"))	
				{ resultCode = CODE_OK; break;
				}
				else
				{status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting MILITARY time");
				return CODE_WARN;
				}
			}
			else{
			status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_NOT_SUPPORTED), "CLOCK",  ItemType, ItemData, "Wrong value of parm");
			return CODE_ERROR;
			}
			
		}
		
		
		case 5: {		//	AUTOTIMEZONE	
			if(ItemData.equalsIgnoreCase("0") || ItemData.equalsIgnoreCase("false"))
			{
				if(setAutoTimeZone(0))	{ resultCode = CODE_OK; break;}
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting auto time zone");
				return CODE_WARN;
			}
			if(ItemData.equalsIgnoreCase("1") || ItemData.equalsIgnoreCase("true"))
			{
				if(setAutoTimeZone(1))	{ resultCode = CODE_OK; break;}
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting auto time zone");
				return CODE_WARN;
			}
			else {
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_NOT_SUPPORTED), "CLOCK", ItemType, ItemData, "Wrong value of Auto time zone");
			return CODE_ERROR;
			}
		}
		
		case 6: {		//	DATEFORMAT	
			// "0" succeeds without writing. "1" to "4" store dateFormatPatterns[value - 1].
			if(ItemData.equalsIgnoreCase("0")){
			 resultCode=CODE_OK;
			 break;
			}
			
			if(ItemData.equalsIgnoreCase("1")){
				if(setDateFormat(dateFormatPatterns[0]))	
				{ resultCode = CODE_OK; break;
				}
				else
				{status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting DateFormat");
				return CODE_WARN;
				}
			}
			if(ItemData.equalsIgnoreCase("2")){
				if(setDateFormat(dateFormatPatterns[1]))	
				{ resultCode = CODE_OK; break;
				}
				else
				{status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting DateFormat");
				return CODE_WARN;
				}
			}
			if(ItemData.equalsIgnoreCase("3")){
				if(setDateFormat(dateFormatPatterns[2]))	
				{ resultCode = CODE_OK; break;
				}
				else
				{status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting DateFormat");
				return CODE_WARN;
				}
			}
			if(ItemData.equalsIgnoreCase("4")){
				if(setDateFormat(dateFormatPatterns[3]))	
				{ resultCode = CODE_OK; break;
				}
				else
				{status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_PROCESSING), "CLOCK", ItemType, ItemData, "Error in setting DateFormat");
				return CODE_WARN;
				}
			}
			else{
			status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_NOT_SUPPORTED), "CLOCK",  ItemType, ItemData, "Wrong value of parm");
			return CODE_ERROR;
			}
			
		}
		
		// Reached only if the registered list holds a name beyond position 6.
		default: {
			status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_INVALID_PARAM), "CLOCK", ItemType, ItemData, "Wrong value of param-name");
			return CODE_ERROR;

		}
		}
		if(MxCSPClockService.debugEnabled)
			Log.i(logTag, "Retrun value from handleParameter of ClockCSPCharacteristic :: " + resultCode);
		return resultCode;

	}

	@Override
	public int handleQuery(String queryName, XmlDocument doc)
			throws PackageManager.NameNotFoundException {

		resultCode = CODE_OK;
		 // Unsupported queries return CODE_ERROR with error XML in status. For every supported
		 // query, the answer is left in status.
		 if(!queryTypes.contains(queryName.toUpperCase())){

			status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_INVALID_VALUE), "CLOCK", queryName, queryName, "Param query is not supported");
			return CODE_ERROR;

		}
		 else{
			 switch (queryTypes.indexOf(queryName.toUpperCase())) {
			 
			 
			 case 0:{	//VERSION			
				// Reports this package's versionName. NameNotFoundException is not caught here and
				// reaches the caller.
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				status=pInfo.versionName;
				resultCode = CODE_OK;
				break;
			 }
			 
			 case 1:{	//AUTOTIME ZONE
				 try{				
					int autoTimeZone;
					if(Build.VERSION.SDK_INT >= globalSettingsApiLevel){
						// A missing setting is reported as "0".
						if(Settings.Global.getString(context.getContentResolver(), "auto_time_zone") == null){
							autoTimeZone = 0;
							status = String.valueOf(autoTimeZone);
							break;
						}
					}
					else{
						if(Settings.System.getString(context.getContentResolver(), "auto_time_zone") == null){
							autoTimeZone = 0;
							status = String.valueOf(autoTimeZone);
							break;
						}
					}
					if(Build.VERSION.SDK_INT >= globalSettingsApiLevel)			
						status = Settings.Global.getString(context.getContentResolver(), "auto_time_zone");

					else
						status = Settings.System.getString(context.getContentResolver(), "auto_time_zone");
					// Any stored value other than "1" is reported as "0".
					if(status.equalsIgnoreCase("1"))
					{
						autoTimeZone=1;
						status=String.valueOf(autoTimeZone);
					}
					else {autoTimeZone=0;
					status=String.valueOf(autoTimeZone);}
				}
			 
				catch (Exception e){
					// An exception is only printed, and resultCode stays CODE_OK.
					e.printStackTrace();
				}
				
				break;
				}
			 
			 case 2:	{	//Military Time
				 
				 try{					
						// Read from Settings.System only. A missing value reports "2" (12-hour),
						// "24" reports "1", and anything else reports "2".
						if(Settings.System.getString(context.getContentResolver(),"time_12_24")==null){
						status = "2";
						}
						
						else{
						status = Settings.System.getString(context.getContentResolver(),"time_12_24");
						if(status.equalsIgnoreCase("24"))
						status= "1"; else status = "2" ;}
					}
				
				catch (Exception e){
					e.printStackTrace();
				}
				
				break;
				 
			 }
			 
			 case 3:	{	//Date Format
				 
				 try{						
					   // A missing or empty value reports "1", the DATEFORMAT code that stores
					   // entry 0.
					   if(Settings.System.getString(context.getContentResolver(),"date_format")==null || Settings.System.getString(context.getContentResolver(),"date_format").isEmpty()){
						   status= "1";
						 break;}
					   else
						status = Settings.System.getString(context.getContentResolver(),"date_format");
					   
						// Other stored patterns are reported by the DATEFORMAT value that writes
						// them, their index plus one. A pattern with no match is returned as stored.
						for(int i = 1; i < dateFormatPatterns.length; i++){
							if(status.equals(dateFormatPatterns[i])){
								status=Integer.toString(i + 1);
								break;}
							}
						}
				
				catch (Exception e){
					e.printStackTrace();
				}
				
				break;
				 
			 }
		
		default:{
				status = XmlUtils.setParamError(XmlUtils.setCharacteristicError(doc, "CLOCK", XmlDocument.ERROR_INVALID_VALUE), "CLOCK", queryName, queryName, "Wrong value of param - query");
				resultCode = CODE_ERROR;
				break;
			}
			 }
		 }		
		
		// CODE_ERROR is returned only for unsupported query names.
		return resultCode;
	}

}
