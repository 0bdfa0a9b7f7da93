/*
 * Runs as a bound Android service that applies clock-configuration XML requests. A binder hands
 * each request to processRequest, which walks the named characteristic, its nested
 * sub-characteristics and its parameters, and passes each setting to a characteristic handler.
 * Clock parameters go to a new ClockCharacteristic built for each request around the
 * AlarmManager that the binder stores in the alarmManager field; AutoTimeDetails parameters go to
 * an NtpServerCharacteristic. Every handler call leaves its outcome in the static resultCode,
 * which the loops read to keep the input, take the handler's error document, or stop at once.
 * lastResult accumulates the XML string that is finally returned.
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.mxframework.CspServiceBinder;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;

public class MxCSPClockService extends Service
{ 
  /**
   * Read by the other classes as well; when true, extra log lines are written.
   */
  public static boolean debugEnabled = false;
  public static String serviceName = "Clock";
  /**
   * The parm names of the Clock characteristic of the request being handled, written by the
   * binder.
   */
  public static String[] fieldNames;
  /**
   * Status of the last handler call. It is static, so all instances share it, and a recursive
   * caller reads it after the nested call returns.
   */
  private static int resultCode = 0;
  private static String timeZoneKey = "TIMEZONE";
  private static String autoTimeKey = "AutoTimeDetails";
  AlarmManager alarmManager;
  /**
   * Built with this service so that every binder call can reach processRequest and the checks
   * below.
   */
  private final CspServiceBinder binder = new ClockCharacteristicHandler(this);
  private ClockCharacteristic characteristic;
  private String lastResult = "";
  private NtpServerCharacteristic autoTimeCharacteristic;

  /**
   * Accepts the call only when the binder caller's UID maps to the framework package name,
   * compared ignoring case. It must run on the binder thread during a call so that getCallingUid
   * reflects the remote caller.
   */
  boolean isCallerAuthorized()
  {
    String packageName = getPackageManager().getNameForUid(Binder.getCallingUid());
    return "com.zalvidor.emdk.mxframework".equalsIgnoreCase(packageName);
  }

  /**
   * Returns true when the request names no Clock version, or a version at or below 4.2; for
   * example 4.0 passes and 4.3 is rejected. The values are compared as floats, so 4.10 reads as
   * 4.1 and passes.
   */
  boolean isVersionSupported(String request)
  {
    XmlDocument document = new XmlDocument(request);
    String version = XmlUtils.getVersion(document, serviceName);
    if ((version == null) || (Float.parseFloat(version) <= 4.2f))
      return true;
    return false;
  }

  /**
   * requestXml is the raw text of document, echoed back when every step succeeds. The method calls
   * itself once for each sub-characteristic.
   */
  public String processRequest(String characteristicType, XmlDocument document, String requestXml)
  {
    String[] errorParmNames = new String[1];
    String[] errorParmValues = new String[1];
    String[] errorParmDescs = new String[1];
    // Starting from the raw input means a request in which no step fails is returned unchanged.
    this.lastResult = requestXml;
    Log.i("MxClockService", "doc for input ++" + document);   

    XmlDocument errorDocument;
    // With no AlarmManager, all processing is skipped and a binding error document is returned
    // instead.
    if (this.alarmManager != null)
    {
      String[] subTypes;
      if (characteristicType.trim().equalsIgnoreCase(serviceName))
      {
        subTypes = XmlUtils.getChildNames(document, serviceName);
        if ((subTypes != null) && (!subTypes.equals("")))
        {
          // Type names and their XML fragments come back as parallel arrays, so index j pairs each
          // nested type with its own fragment.
          String[] subXml = XmlUtils.getChildXml(document, serviceName);
   
			for(int j=0 ; j<subTypes.length ; j++)
			{
			  // Each nested characteristic is processed on its own, and its resulting XML replaces
			  // that sub-characteristic in the parent document whatever the outcome. Only an abort
			  // stops the loop, returning the document built so far.
			  String subResult = processRequest(subTypes[j], new XmlDocument(subXml[j]), subXml[j]);
			  if (resultCode == ClockResult.CODE_OK)
			  {
				document = XmlUtils.replaceSubCharacteristic(document, subTypes[j], new XmlDocument(subResult)); 
				this.lastResult = document.toString();
			  }
			  else if (resultCode == ClockResult.CODE_WARN)
			  {
				document = XmlUtils.replaceSubCharacteristic(document, subTypes[j], new XmlDocument(subResult));
				this.lastResult = document.toString();
			  }
			  else if (resultCode == ClockResult.CODE_ERROR)
			  {
				document = XmlUtils.replaceSubCharacteristic(document, subTypes[j], new XmlDocument(subResult));
				this.lastResult = document.toString();
				return this.lastResult;
			  } 
			}
        } 
        // A new handler is made for each request, so no handler state carries over from an earlier
        // request.
        this.characteristic = new ClockCharacteristic(getApplicationContext(), this.alarmManager);

        String[] paramNames = XmlUtils.getParamNames(document, serviceName);

        int i;

		if (paramNames != null)
		{
		  // The time zone is applied first so that date and time are set in it
		  i=0;
		  // Only the TIMEZONE entry is acted on in this pass; every other name just advances i.
		  while(i < paramNames.length)
		  {
			boolean isTimeZone = paramNames[i].equalsIgnoreCase(timeZoneKey);

			try
			{
			  if(isTimeZone)
			  {
				resultCode = this.characteristic.handleParameter(paramNames[i].trim(), XmlUtils.getParamValue(document, serviceName, paramNames[i]).trim(), document);
				if (ClockResult.CODE_OK == resultCode)
				{
				  this.lastResult = document.toString();
				}
				else if (ClockResult.CODE_WARN == resultCode)
				{
				  this.lastResult = this.characteristic.getStatus();
				  document = new XmlDocument(this.lastResult);
	
				}
				else if (ClockResult.CODE_ERROR == resultCode)
				{
				  this.lastResult = this.characteristic.getStatus();
				  return this.lastResult;
	
				}
			  }
			  i++;
			}
			catch(Exception e)
			{
			  // Any exception marks the whole characteristic as a processing error, tags the
			  // failing parameter with the exception message, and returns at once.
			  e.printStackTrace();
			  document = XmlUtils.setCharacteristicError(document, serviceName, XmlDocument.ERROR_PROCESSING);
			  this.lastResult = XmlUtils.setParamError(document, serviceName, paramNames[i], XmlUtils.getParamValue(document, serviceName, paramNames[i]), e.getMessage());
	
			  return this.lastResult;
			}
		  }
          int j = 0;
          // This second pass applies the remaining parameters in document order, so DATE and TIME
          // run in whatever order they appear.
          while(j < paramNames.length)
          {
			try
			{
			  if (!paramNames[j].equalsIgnoreCase(timeZoneKey))
			    resultCode = this.characteristic.handleParameter(paramNames[j].trim(), XmlUtils.getParamValue(document, serviceName, paramNames[j]).trim(), document);

			  if (ClockResult.CODE_OK == resultCode)
			  {
				this.lastResult = document.toString();
			  }
			  else if (ClockResult.CODE_WARN == resultCode)
			  {
				this.lastResult = this.characteristic.getStatus();
				// After an error, the handler's error document becomes the working document, so
				// later parameters and queries annotate it rather than the original request.
				document = new XmlDocument(this.lastResult);
	
			  }
			  else if (ClockResult.CODE_ERROR == resultCode)
			  {
				this.lastResult = this.characteristic.getStatus();
				return this.lastResult;
			  }
			  j++;
			}
			catch(Exception e)
			{
			  e.printStackTrace();
			  document = XmlUtils.setCharacteristicError(document, serviceName, XmlDocument.ERROR_PROCESSING);
			  this.lastResult = XmlUtils.setParamError(document, serviceName, paramNames[j], XmlUtils.getParamValue(document, serviceName, paramNames[j]), e.getMessage());
	
			  return this.lastResult;
			}
	      }
	    }

        // Query results are collected one per name, at the same index as the name, and merged into
        // the document in one step. An abort returns the handler's result at once; an exception
        // records an invalid-parameter error and moves on to the next name.
        String[] queryNames = XmlUtils.getQueryParamNames(document, serviceName);

        String[] queryResults = null;
        if (queryNames.length> 0)
        	queryResults = new String[queryNames.length];

        if (queryNames != null)
        {
            for (int k = 0; k < queryNames.length; k++)
            {
              try
              {
                resultCode = this.characteristic.handleQuery(queryNames[k].trim(), document);
                if (ClockResult.CODE_ERROR == resultCode)
                {
                  this.lastResult = this.characteristic.getStatus();
                  return this.lastResult;
                }
                queryResults[k] = this.characteristic.getStatus();
              }
              catch (Exception e)
              {
                e.printStackTrace();
                document = XmlUtils.setCharacteristicError(document, serviceName, XmlDocument.ERROR_INVALID_PARAM);
                this.lastResult = XmlUtils.setParamError(document, serviceName, queryNames[k], queryNames[k], XmlDocument.ERROR_INVALID_PARAM);
              }
            }

	        if ((queryResults != null) && (queryResults.length > 0))
		      this.lastResult = XmlUtils.setQueryResults(document, queryNames, queryResults);
        }
      }
      else if (characteristicType.trim().equalsIgnoreCase(autoTimeKey))
      {
        // AutoTimeDetails parameters get the same result handling as the clock parameters, with
        // one difference: exceptions are recorded without stopping the loop.
        this.autoTimeCharacteristic = new NtpServerCharacteristic(getApplicationContext());

       String[] detailNames = XmlUtils.getParamNames(document, autoTimeKey);

       if (detailNames != null)
        for (int m = 0; m < detailNames.length; m++)
        {
          try
          {
            resultCode = this.autoTimeCharacteristic.handleParameter(detailNames[m].trim(), XmlUtils.getParamValue(document, autoTimeKey, detailNames[m]).trim(), document);

            if (ClockResult.CODE_OK == resultCode)
            {
              this.lastResult = document.toString();
            }
            else if (ClockResult.CODE_WARN == resultCode)
            {
        	  this.lastResult = this.autoTimeCharacteristic.getStatus();
              document = new XmlDocument(this.lastResult);
            }
            else 
            {
                if (ClockResult.CODE_ERROR == resultCode)
                {
                	this.lastResult = this.autoTimeCharacteristic.getStatus();
                	if (debugEnabled)
                		Log.i("MxClockService", "result in case of error " + this.lastResult);
                	return this.lastResult;
                }
             }
          } 
          catch (Exception e)
          {
            e.printStackTrace();
            document = XmlUtils.setCharacteristicError(document, autoTimeKey, XmlDocument.ERROR_INVALID_PARAM);
            this.lastResult = XmlUtils.setParamError(document, autoTimeKey, detailNames[m], detailNames[m], XmlDocument.ERROR_INVALID_PARAM);
          }
        }
      }
      else
      {
        // Any characteristic type other than Clock or AutoTimeDetails is reported as not
        // supported, with the type name as both parameter and value.
        errorDocument = XmlUtils.setCharacteristicError(document, serviceName, XmlDocument.ERROR_NOT_SUPPORTED);
        this.lastResult = XmlUtils.setParamError(errorDocument, serviceName, characteristicType, characteristicType, XmlDocument.ERROR_NOT_SUPPORTED);
      }

      if (debugEnabled)
        Log.d("MxClockService", "Result string returned from Clockservice " + this.lastResult);
      if (debugEnabled)
        Log.i("MxClockService", "result from process xml method" + this.lastResult);
    }
    else
    { 
      // Single-entry arrays give the error document one Reason detail stating that no AlarmManager
      // was found.
      errorParmNames[0] = "Reason";
      errorParmValues[0] = "Not Find";
      errorParmDescs[0] = "Not find alarm manager service";
      this.lastResult = XmlUtils.buildErrorDocument(null, serviceName, "Binding Error", errorParmNames, errorParmValues, errorParmDescs).toXml(false);
    }
    
    return this.lastResult;
  }

    @Override
    public IBinder onBind(Intent intent)
    {
      return this.binder;
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
      // The system does not restart the service on its own after killing it; all work arrives
      // through the binder.
      return START_NOT_STICKY;
    }
  }
