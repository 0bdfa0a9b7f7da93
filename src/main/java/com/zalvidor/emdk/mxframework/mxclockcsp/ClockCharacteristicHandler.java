/*
 * Entry point for CLOCK requests arriving through the service binder. processXml rejects requests
 * whose version is too new or whose caller is not authorized, then stores the request's parameter
 * names on MxCSPClockService. It may also turn on auto time zone itself, refreshes the service's
 * AlarmManager, passes the first characteristic to service.processRequest, and stamps the result
 * with version 4.2. processXmlWithOptions ignores its map and takes the same path.
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zalvidor.emdk.mxframework.CspServiceBinder;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;

import java.util.Map;

class ClockCharacteristicHandler extends CspServiceBinder{

    /**
     * The service whose alarmManager and static fieldNames this handler sets before calling
     * processRequest.
     */
    final MxCSPClockService service;

    ClockCharacteristicHandler(MxCSPClockService s) {
        service = s;
    }



	@Override
	public String processXml(String request) {
		
	   XmlDocument doc = new XmlDocument(request);

	    // Both checks run before any setting is touched, and each returns error XML instead of
	    // throwing.
	    if(!(service.isVersionSupported(request))){
	    	
	    	return XmlUtils.setCharacteristicError(doc, MxCSPClockService.serviceName,"The DSD version is higher than current supported DSD 4.2").toString();
	    	
	    }
	    
	    // Checking the caller of this csp service
	    if(!service.isCallerAuthorized()){
	    	return XmlUtils.setCharacteristicError(doc, MxCSPClockService.serviceName,"Caller is Unauthorized").toString();
	    }
		
	    // Stored in a static field of the service class, not in per-request state.
	    MxCSPClockService.fieldNames = XmlUtils.getParamNames(doc, MxCSPClockService.serviceName);
		
		//Check if the user enables the AutoTimeZone. Then dont enable the AutoTimezone.
		boolean isAutoTimeZoneEnabled = false;
		boolean isAutoTimeEnabled = false;
		// The scan stops at the first AutoTimeZone entry. An AutoTime entry after it is then not
		// counted, which has no effect because an AutoTimeZone entry already blocks the change
		// below.
		for(int i=0;MxCSPClockService.fieldNames != null && i<MxCSPClockService.fieldNames.length;i++){
			if (MxCSPClockService.fieldNames[i].equalsIgnoreCase("AutoTimeZone")){
				isAutoTimeZoneEnabled = true;
				break;
			}			
			if(MxCSPClockService.fieldNames[i].equalsIgnoreCase("AutoTime"))
				isAutoTimeEnabled = true;			
		}
		// AutoTime set to true without an AutoTimeZone entry also turns on auto time zone.
		if(isAutoTimeEnabled && !isAutoTimeZoneEnabled){			
			String autoTime = XmlUtils.getParamValue(doc, MxCSPClockService.serviceName , "AutoTime").trim();
			// Only the exact lowercase text "true" after trimming triggers the change here. "TRUE"
			// and "1" do not, although handleParameter accepts them for AUTOTIME.
			if(autoTime.equals("true")){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					Settings.Global.putInt(service.getApplicationContext().getContentResolver(), "auto_time_zone",1);
				else
					Settings.System.putInt(service.getApplicationContext().getContentResolver(), "auto_time_zone", 1);
			}			
		}
		
	    // Fetched again on every request, before processRequest runs.
	    service.alarmManager = (AlarmManager)service.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    final String[] characteristicTypes = XmlUtils.getCharacteristicTypes(doc);
	    // Only the first characteristic is processed.
	    String queryResult = service.processRequest(characteristicTypes[0], doc, request);
	    // The result is stamped with "4.2" on the CLOCK element.
	    queryResult = XmlUtils.setVersion(new XmlDocument(queryResult), MxCSPClockService.serviceName, "4.2").toString();

	    if(MxCSPClockService.debugEnabled)
	    	Log.d("MxClockService", "Result from ClockCSP " +queryResult);

	    return queryResult;

	}



	@Override
	public String processXmlWithOptions(String request,
			Map queries) {
		// The queries map is not used.
		return processXml(request);
	}

}
