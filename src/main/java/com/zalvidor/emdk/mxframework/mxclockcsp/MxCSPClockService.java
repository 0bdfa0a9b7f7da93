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
    String str = getPackageManager().getNameForUid(Binder.getCallingUid());
    return "com.zalvidor.emdk.mxframework".equalsIgnoreCase(str);
  }

  /**
   * Returns true when the request names no Clock version, or a version at or below 4.2; for
   * example 4.0 passes and 4.3 is rejected. The values are compared as floats, so 4.10 reads as
   * 4.1 and passes.
   */
  boolean isVersionSupported(String paramString)
  {
    XmlDocument localb = new XmlDocument(paramString);
    String str = XmlUtils.getElementText(localb, serviceName);
    if ((str == null) || (Float.valueOf(str).floatValue() <= Float.valueOf("4.2").floatValue()))
      return true;
    return false;
  }

  /**
   * paramString1 is the characteristic type to handle, paramb is the parsed request, and
   * paramString2 is the raw XML echoed back when every step succeeds. The method calls itself once
   * for each sub-characteristic.
   */
  public String processRequest(String paramString1, XmlDocument paramb, String paramString2)
  {
    String[] arrayOfString1 = new String[1];
    String[] arrayOfString2 = new String[1];
    String[] arrayOfString3 = new String[1];
    // Starting from the raw input means a request in which no step fails is returned unchanged.
    this.lastResult = paramString2;
    Log.i("MxClockService", "doc for input ++" + paramb);   

    XmlDocument localb;
    // With no AlarmManager, all processing is skipped and a binding error document is returned
    // instead.
    if (this.alarmManager != null)
    {
      String arrayOfString4[];
      if (paramString1.trim().equalsIgnoreCase(serviceName))
      {
        arrayOfString4 = XmlUtils.getChildNames(paramb, serviceName);
        if ((arrayOfString4 != null) && (!arrayOfString4.equals("")))
        {
          // Type names and their XML fragments come back as parallel arrays, so index j pairs each
          // nested type with its own fragment.
          String[] arrayOfString7 = XmlUtils.getChildXml(paramb, serviceName);
   
			for(int j=0 ; j<arrayOfString4.length ; j++)
			{
			  // Each nested characteristic is processed on its own, and its resulting XML replaces
			  // that sub-characteristic in the parent document whatever the outcome. Only an abort
			  // stops the loop, returning the document built so far.
			  String str1 = processRequest(arrayOfString4[j], new XmlDocument(arrayOfString7[j]), arrayOfString7[j]);
			  if (resultCode == ClockResult.CODE_OK)
			  {
				paramb = XmlUtils.insertNode(paramb, arrayOfString4[j], new XmlDocument(str1)); 
				this.lastResult = paramb.toString();
			  }
			  else if (resultCode == ClockResult.CODE_WARN)
			  {
				paramb = XmlUtils.insertNode(paramb, arrayOfString4[j], new XmlDocument(str1));
				this.lastResult = paramb.toString();
			  }
			  else if (resultCode == ClockResult.CODE_ERROR)
			  {
				paramb = XmlUtils.insertNode(paramb, arrayOfString4[j], new XmlDocument(str1));
				this.lastResult = paramb.toString();
				return this.lastResult;
			  } 
			}
        } 
        // A new handler is made for each request, so no handler state carries over from an earlier
        // request.
        this.characteristic = new ClockCharacteristic(getApplicationContext(), this.alarmManager);

        String[] arrayOfString5 = null;
        arrayOfString5 = XmlUtils.findAttributeValue(paramb, serviceName);

        int i;

		if (arrayOfString5 != null)
		{
		  // The time zone is applied first so that date and time are set in it
		  i=0;
		  // Only the TIMEZONE entry is acted on in this pass; every other name just advances i.
		  while(i < arrayOfString5.length)
		  {
			boolean equalsIgnoreCase = arrayOfString5[i].equalsIgnoreCase(timeZoneKey);

			try
			{
			  if(equalsIgnoreCase)
			  {
				resultCode = this.characteristic.validateWith(arrayOfString5[i].trim(), XmlUtils.getAttributeValue(paramb, serviceName, arrayOfString5[i]).trim(), paramb);
				if (ClockResult.CODE_OK == resultCode)
				{
				  this.lastResult = paramb.toString();
				}
				else if (ClockResult.CODE_WARN == resultCode)
				{
				  this.lastResult = this.characteristic.getStatus();
				  paramb = new XmlDocument(this.lastResult);
	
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
			  paramb = XmlUtils.getChildDocument(paramb, serviceName, XmlDocument.ERROR_PROCESSING);
			  this.lastResult = XmlUtils.renderWithValuesIf(paramb, serviceName, arrayOfString5[i], XmlUtils.getAttributeValue(paramb, serviceName, arrayOfString5[i]), e.getMessage());
	
			  return this.lastResult;
			}
		  }
          int j = 0;
          // This second pass applies the remaining parameters in document order, so DATE and TIME
          // run in whatever order they appear.
          while(j < arrayOfString5.length)
          {
			try
			{
			  if (!arrayOfString5[j].equalsIgnoreCase(timeZoneKey))
			    resultCode = this.characteristic.validateWith(arrayOfString5[j].trim(), XmlUtils.getAttributeValue(paramb, serviceName, arrayOfString5[j]).trim(), paramb);

			  if (ClockResult.CODE_OK == resultCode)
			  {
				this.lastResult = paramb.toString();
			  }
			  else if (ClockResult.CODE_WARN == resultCode)
			  {
				this.lastResult = this.characteristic.getStatus();
				// After an error, the handler's error document becomes the working document, so
				// later parameters and queries annotate it rather than the original request.
				paramb = new XmlDocument(this.lastResult);
	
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
			  paramb = XmlUtils.getChildDocument(paramb, serviceName, XmlDocument.ERROR_PROCESSING);
			  this.lastResult = XmlUtils.renderWithValuesIf(paramb, serviceName, arrayOfString5[j], XmlUtils.getAttributeValue(paramb, serviceName, arrayOfString5[j]), e.getMessage());
	
			  return this.lastResult;
			}
	      }
	    }

        // Query results are collected one per name, at the same index as the name, and merged into
        // the document in one step. An abort returns the handler's result at once; an exception
        // records an invalid-parameter error and moves on to the next name.
        String[] paramNames = XmlUtils.getAttributeNames(paramb, serviceName);

        String[] arrayOfString6 = null;
        if (paramNames.length> 0)
        	arrayOfString6 = new String[paramNames.length];

        if (paramNames != null)
        {
            for (int k = 0; k < paramNames.length; k++)
            {
              try
              {
                resultCode = this.characteristic.validate(paramNames[k].trim(), paramb);
                if (ClockResult.CODE_ERROR == resultCode)
                {
                  this.lastResult = this.characteristic.getStatus();
                  return this.lastResult;
                }
                arrayOfString6[k] = this.characteristic.getStatus();
              }
              catch (Exception localException2)
              {
                localException2.printStackTrace();
                paramb = XmlUtils.getChildDocument(paramb, serviceName, XmlDocument.ERROR_INVALID_PARAM);
                this.lastResult = XmlUtils.renderWithValuesIf(paramb, serviceName, paramNames[k], paramNames[k], XmlDocument.ERROR_INVALID_PARAM);
              }
            }

	        if ((arrayOfString6 != null) && (arrayOfString6.length > 0))
		      this.lastResult = XmlUtils.applyReplacements(paramb, paramNames, arrayOfString6);
        }
      }
      else if (paramString1.trim().equalsIgnoreCase(autoTimeKey))
      {
        // AutoTimeDetails parameters get the same result handling as the clock parameters, with
        // one difference: exceptions are recorded without stopping the loop.
        this.autoTimeCharacteristic = new NtpServerCharacteristic(getApplicationContext());

       String[] arrayOfString8 = XmlUtils.findAttributeValue(paramb, autoTimeKey);

       if (arrayOfString8 != null)
        for (int m = 0; m < arrayOfString8.length; m++)
        {
          try
          {
            resultCode = this.autoTimeCharacteristic.validateWith(arrayOfString8[m].trim(), XmlUtils.getAttributeValue(paramb, autoTimeKey, arrayOfString8[m]).trim(), paramb);

            if (ClockResult.CODE_OK == resultCode)
            {
              this.lastResult = paramb.toString();
            }
            else if (ClockResult.CODE_WARN == resultCode)
            {
        	  this.lastResult = this.autoTimeCharacteristic.getStatus();
              paramb = new XmlDocument(this.lastResult);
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
          catch (Exception localException1)
          {
            localException1.printStackTrace();
            paramb = XmlUtils.getChildDocument(paramb, autoTimeKey, XmlDocument.ERROR_INVALID_PARAM);
            this.lastResult = XmlUtils.renderWithValuesIf(paramb, autoTimeKey, arrayOfString8[m], arrayOfString8[m], XmlDocument.ERROR_INVALID_PARAM);
          }
        }
      }
      else
      {
        // Any characteristic type other than Clock or AutoTimeDetails is reported as not
        // supported, with the type name as both parameter and value.
        localb = XmlUtils.getChildDocument(paramb, serviceName, XmlDocument.ERROR_NOT_SUPPORTED);
        this.lastResult = XmlUtils.renderWithValuesIf(localb, serviceName, paramString1, paramString1, XmlDocument.ERROR_NOT_SUPPORTED);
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
      arrayOfString1[0] = "Reason";
      arrayOfString2[0] = "Not Find";
      arrayOfString3[0] = "Not find alarm manager service";
      this.lastResult = XmlUtils.buildDocument(null, serviceName, "Binding Error", arrayOfString1, arrayOfString2, arrayOfString3).toXml(false);
    }
    
    return this.lastResult;
  }

    @Override
    public IBinder onBind(Intent paramIntent)
    {
      return this.binder;
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
      // 2 is START_NOT_STICKY, so the system does not restart the service on its own after killing
      // it; all work arrives through the binder.
      return 2;
    }
  }
