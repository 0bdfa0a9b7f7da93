/*
 * Binder entry point that screens each XML request and hands it to MxCSPClockService. The DSD
 * version is checked first, then the caller's identity, and only then is the AlarmManager fetched
 * into the service and processRequest run on the request's first top-level characteristic. A
 * rejected request comes back as the input document with a characteristic-level error; a processed
 * one is reparsed and stamped with version 4.2. processXmlWithOptions follows the same path and
 * never reads its map.
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;

import java.util.Map;

class ClockServiceStub extends com.zalvidor.emdk.mxframework.CspServiceBinder
{
	/**
	 * The service whose checks and processRequest every call uses, fixed at construction.
	 */
	final MxCSPClockService clockService;

    ClockServiceStub(MxCSPClockService paramMxCSPClockService)
    {
    	clockService = paramMxCSPClockService;
    }

    @Override
    public String processXml(String paramString)
    {
        XmlDocument localb1 = new XmlDocument(paramString);
        String str2 = null;
        String str3 = null;

        if (!clockService.isVersionSupported(paramString))
        {
          XmlDocument localb2 = XmlUtils.setCharacteristicError(localb1, MxCSPClockService.serviceName, "The DSD version is higher than current supported DSD 4.2");
          str3 = localb2.toString(); 
        }
        else if (!clockService.isCallerAuthorized())
        {
        	XmlDocument localb3 = XmlUtils.setCharacteristicError(localb1, MxCSPClockService.serviceName, "Caller is Unauthorized");
        	str3 = localb3.toString();        	
        }
        else
        {
      
     	   // The AlarmManager is looked up on every accepted call and stored in the service field
     	   // before processRequest, which returns a binding error when it is null.
     	   clockService.alarmManager = ((AlarmManager)clockService.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
     	   // Only the first top-level characteristic type is passed on; any further top-level
     	   // characteristics are not processed as separate types.
     	   String []sRootKey = XmlUtils.getCharacteristicTypes(localb1);
    	   str2 = clockService.processRequest(sRootKey[0], localb1, paramString);
    	   XmlDocument localb4 = new XmlDocument(str2);
    	   str3 = XmlUtils.setVersion(localb4, MxCSPClockService.serviceName, "4.2").toString();

           if (MxCSPClockService.debugEnabled)
             Log.d("MxClockService", "Result from ClockCSP " + str3);
        }
        return str3;
    }

    @Override
    public String processXmlWithOptions(String paramString, Map paramMap)
    {
        XmlDocument localb1 = new XmlDocument(paramString);
        String str2 = null;
        String str3 = null;

        if (!clockService.isVersionSupported(paramString))
        {
        	XmlDocument localb2 = XmlUtils.setCharacteristicError(localb1, MxCSPClockService.serviceName, "The DSD version is higher than current supported DSD 4.2");
        	str3 = localb2.toString();        	
        }
        else if (!clockService.isCallerAuthorized())
        {
	        XmlDocument localb2 = XmlUtils.setCharacteristicError(localb1, MxCSPClockService.serviceName, "Caller is Unauthorized");
	    	str3 = localb2.toString();  
        }
        else
        {
     	   // Same steps as processXml; the options map plays no part in the result.
     	   clockService.alarmManager = ((AlarmManager)clockService.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
    	   String []sRootKey = XmlUtils.getCharacteristicTypes(localb1);
    	   str2 = clockService.processRequest(sRootKey[0], localb1, paramString);
    	   XmlDocument localb3 = new XmlDocument(str2);
    	   str3 = XmlUtils.setVersion(localb3, MxCSPClockService.serviceName, "4.2").toString();

           if (MxCSPClockService.debugEnabled)
             Log.d("MxClockService", "Result from ClockCSP " + str3);
        }
        return str3;
    }
 }
