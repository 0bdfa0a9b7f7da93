/*
 * Applies single Clock settings and answers Clock queries for the service, one parameter per call.
 * handleParameter checks that the name is TIMEZONE, DATE, TIME or AUTOTIME and that the value is
 * non-empty. It then changes the device zone or clock through the AlarmManager, or writes the
 * auto-time system setting; handleQuery answers VERSION. Each call returns a success, error or
 * abort code and leaves a status string or an XML error document in resultString for the service
 * to read back. Zone changes go through setTimeZoneAndWait, which polls until the new default zone
 * is visible before the date and time steps continue.
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ClockCSPCharacteristic extends CharacteristicBase
{
  private static String TAG = "ClockCSPCharacteristic";
  /**
   * API level from which auto_time is written to Settings.Global rather than Settings.System.
   */
  private static int globalSettingsSdk = 17;
  AlarmManager alarmManager;
  SimpleDateFormat dateFormat;
  String pendingValue = "";
  private Context context;
  private int result = CharacteristicBase.RESULT_SUCCESS;
  /**
   * The index of each name here selects the switch case in handleParameter, so this order must
   * match those cases.
   */
  private String[] timeParams = { "TIMEZONE", "DATE", "TIME", "AUTOTIME" };
 
  /**
   * VERSION sits at index 0, the only case handleQuery answers.
   */
  private String[] versionParams = { "VERSION" };

  public ClockCSPCharacteristic(Context paramContext, AlarmManager paramAlarmManager)
  {
    setParamTypes(this.timeParams);
    setQueryTypes(this.versionParams);

    this.context = paramContext;
    this.alarmManager = paramAlarmManager;
  }

  /**
   * Writes 0 or 1 to the auto_time setting and returns whether the write succeeded.
   */
  private boolean setAutoTime(int flag)
  {
    if (Build.VERSION.SDK_INT >= globalSettingsSdk)
      return Settings.Global.putInt(this.context.getContentResolver(), "auto_time", flag);
    return Settings.System.putInt(this.context.getContentResolver(), "auto_time", flag);
  }

  /**
   * IDs starting with GMT, such as GMT+05:30, are accepted with no further check. Any other ID
   * must match one of TimeZone.getAvailableIDs exactly, case included, so America/Chicago passes
   * and america/chicago fails.
   */
  private boolean isValidTimeZone(String timeZoneIDIN)
  {

    if (timeZoneIDIN != null)
    {
      String abbreviation = timeZoneIDIN.substring(0, Math.min(3, timeZoneIDIN.length()));
      if (abbreviation.equals("GMT"))
        return true;

      String[] availableIDs = TimeZone.getAvailableIDs();

      for (String timeZoneID : availableIDs)
      {
        if (timeZoneID.equals(timeZoneIDIN))
          return true;
      }
    }
    return false;
  }

  // Sets the time zone and polls until the system reports it as the default
  private boolean setTimeZoneAndWait(String value)
  {
    try
    {
      this.alarmManager.setTimeZone(value);
      int i;
	  // Makes up to 10 checks 50 ms apart, about half a second in all. The target is the ID that
	  // TimeZone.getTimeZone gives back for value, so an unknown ID is compared as GMT.
	  for (i=0; i<10; i++)
	  {
		String str = TimeZone.getDefault().getID();
		String str2 = TimeZone.getTimeZone(value).getID();
		if (MxCSPClockService.debugEnabled)
		  Log.d(TAG, "timezone is " + str+i);
		if (str.equalsIgnoreCase(str2))
		  break;
		Thread.sleep(50L);
	  }
	  // i stays below 10 only when the loop broke on a match. A timeout, an interrupt, or any
	  // exception from setTimeZone gives false.
	  if(i<10)
	    return true;
    }
    catch (Exception localException)
    {
    }
    return false;
  }

   @Override
  public int handleQuery(String paramName, XmlDocument paramb) throws PackageManager.NameNotFoundException
  {
    // Only VERSION is answered, with the versionName of the package hosting this context. An
    // unknown name returns abort and leaves an XML error document in resultString.
    this.result = CharacteristicBase.RESULT_SUCCESS;
    XmlDocument localb;
    if (!queryTypes.contains(paramName.toUpperCase()))
    {
      localb = XmlHelper.setCharacteristicError(paramb, "CLOCK", XmlDocument.ERROR_INVALID_VALUE);
      this.resultString = XmlHelper.setParamError(localb, "CLOCK", paramName, paramName, "Param query is not supported");
      return CharacteristicBase.RESULT_ABORT;
    }
    int j = -1;
	j = queryTypes.indexOf(paramName.toUpperCase());
    switch (j)
    {

      case 0:
  
          this.resultString = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
          this.result = CharacteristicBase.RESULT_SUCCESS;
          break;

	    default:
		  localb = XmlHelper.setCharacteristicError(paramb, "CLOCK", XmlDocument.ERROR_INVALID_VALUE);
		  this.resultString = XmlHelper.setParamError(localb, "CLOCK", paramName, paramName,  "Wrong value of param - query");
		  this.result = CharacteristicBase.RESULT_ABORT;
    }

    return this.result;
  }

   @Override
  public int handleParameter(String paramType, String paramValue, XmlDocument paramb)
  {     
	int j = -1;
    // Reset on every call, so a success never reports the status of an earlier parameter.
    this.result = CharacteristicBase.RESULT_SUCCESS;
    this.resultString = "ERR_SUCCESS";
    XmlDocument localb1;
    if (MxCSPClockService.debugEnabled)
      Log.d(TAG, "param Type is in handleParameter:: " + paramType);
    if (!this.paramTypes.contains(paramType.toUpperCase()))
    {
      localb1 = XmlHelper.setCharacteristicError(paramb, "CLOCK", XmlDocument.ERROR_NOT_SUPPORTED);
      this.resultString = XmlHelper.setParamError(localb1, "CLOCK", paramType, paramValue, "Param type is not supported");
      return CharacteristicBase.RESULT_ABORT;
    }
    if (MxCSPClockService.debugEnabled)
      Log.d(TAG, "param Type is in handleParameter:: " + paramType + "  value is ::" + paramValue);
    // A null or empty value aborts before any setting is touched.
    if ((paramValue == null) || (paramValue.isEmpty()))
    {
      localb1 = XmlHelper.setCharacteristicError(paramb, "CLOCK", XmlDocument.ERROR_INVALID_VALUE);
      this.resultString = XmlHelper.setParamError(localb1, "CLOCK", paramType, paramValue, "Param value is null");
	  return CharacteristicBase.RESULT_ABORT;
    }
  
    j = this.paramTypes.indexOf(paramType.toUpperCase());
    switch (j)
    {
      case 0:
        if (isValidTimeZone(paramValue))
        {
          if (MxCSPClockService.debugEnabled)
            Log.d(TAG, "Set Time Zone" + paramValue);

          // A valid zone that does not become the default within the polling window counts as an
          // error, so processing goes on. An invalid zone ID aborts instead.
          if (!setTimeZoneAndWait(paramValue))
          {
            localb1 = XmlHelper.setCharacteristicError(paramb, "CLOCK", "Cannot set clock");
            this.resultString = XmlHelper.setParamError(localb1, "CLOCK", paramType, paramValue, "TimeZone Error");
            return CharacteristicBase.RESULT_ERROR;
          }
          this.result = CharacteristicBase.RESULT_SUCCESS;
          break;
        }
		localb1 = XmlHelper.setCharacteristicError(paramb, "CLOCK", "Cannot set clock");
		this.resultString = XmlHelper.setParamError(localb1, "CLOCK", paramType, paramValue, "Invalid TimeZone");
		return CharacteristicBase.RESULT_ABORT;

      case 1:
      
          try
          {
            // The given date is joined with the current wall-clock time, so only the date changes.
            // The combined string is parsed in the zone that is the default when the format is
            // created, before the switch to UTC.
            Calendar localCalendar2 = Calendar.getInstance();
            SimpleDateFormat localSimpleDateFormat2 = new SimpleDateFormat("HH:mm:ss");
            String str1 = localSimpleDateFormat2.format(localCalendar2.getTime());
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date localDate2 = this.dateFormat.parse(paramValue + " " + str1);
            String str2 = TimeZone.getDefault().getID();
            // The clock is set while the zone is UTC, then the previous zone is restored
            setTimeZoneAndWait("UTC");
            // setTime takes epoch milliseconds, which the parse above has already fixed, so the
            // zone switches around it do not move the instant that is set.
            this.alarmManager.setTime(localDate2.getTime());
            setTimeZoneAndWait(str2);
            this.result = CharacteristicBase.RESULT_SUCCESS;
          }
          catch (Exception localException2)
          {
           localb1 = XmlHelper.setCharacteristicError(paramb, "CLOCK", "Cannot set clock");
           this.resultString = XmlHelper.setParamError(localb1, "CLOCK", paramType, paramValue, "Format Error");
      	   return CharacteristicBase.RESULT_ERROR;
          }
          break;
        
      case 2:
      
          try
          {
            // Mirrors DATE: today's date in the current zone is joined with the given time, for
            // example 14:30:00, so only the time of day changes. A value that does not parse as
            // HH:mm:ss becomes a format error.
            Calendar localCalendar1 = Calendar.getInstance();
            SimpleDateFormat localSimpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
            String str3 = localSimpleDateFormat1.format(localCalendar1.getTime());
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date localDate1 = this.dateFormat.parse(str3 + " " + paramValue);
            String str4 = TimeZone.getDefault().getID();
            setTimeZoneAndWait("UTC");
            this.alarmManager.setTime(localDate1.getTime());
            setTimeZoneAndWait(str4);
            this.result = CharacteristicBase.RESULT_SUCCESS; 
          }
          catch (Exception localException1)
          {
            localb1 = XmlHelper.setCharacteristicError(paramb, "CLOCK", "Cannot set clock");
            this.resultString = XmlHelper.setParamError(localb1, "CLOCK", paramType, paramValue, "Format Error");
         	return CharacteristicBase.RESULT_ERROR;
          }
          break;
        
      case 3:

          // 0 or false turns automatic time off and 1 or true turns it on, ignoring case; any
          // other value, such as yes, aborts.
          boolean bfalse=(paramValue.equalsIgnoreCase("0") || paramValue.equalsIgnoreCase("false"));
          boolean btrue=(paramValue.equalsIgnoreCase("1") || paramValue.equalsIgnoreCase("true"));    	  
          if (bfalse)
          {
            if (setAutoTime(0))
            {
              this.result = CharacteristicBase.RESULT_SUCCESS;
              break;
            }
            XmlDocument localb3 = XmlHelper.setCharacteristicError(paramb, "CLOCK", XmlDocument.ERROR_PROCESSING);
            this.resultString = XmlHelper.setParamError(localb3, "CLOCK", paramType, paramValue, "Error in setting auto time");
      		return CharacteristicBase.RESULT_ERROR;
          }
    
          if (btrue)
          {
            if (setAutoTime(1))
            {
              this.result = CharacteristicBase.RESULT_SUCCESS;
              break;
            }
            XmlDocument localb2 = XmlHelper.setCharacteristicError(paramb, "CLOCK", XmlDocument.ERROR_PROCESSING);
            this.resultString = XmlHelper.setParamError(localb2, "CLOCK", paramType, paramValue, "Error in setting auto time");
      	    return CharacteristicBase.RESULT_ERROR;
          }  
 
          XmlDocument localb1i = XmlHelper.setCharacteristicError(paramb, "CLOCK", XmlDocument.ERROR_NOT_SUPPORTED);
          this.resultString = XmlHelper.setParamError(localb1i, "CLOCK", paramType, paramValue, "Wrong value of Auto time");
          return CharacteristicBase.RESULT_ABORT;

      default:
          
		  localb1 = XmlHelper.setCharacteristicError(paramb, "CLOCK", XmlDocument.ERROR_INVALID_PARAM);
		  this.resultString = XmlHelper.setParamError(localb1, "CLOCK", paramType, paramValue, "Wrong value of param-name");
          return CharacteristicBase.RESULT_ABORT;
    }
    
    if (MxCSPClockService.debugEnabled)
      Log.i(TAG, "Retrun value from handleParameter of ClockCSPCharacteristic :: " + this.result);
    return this.result;
  }
}
