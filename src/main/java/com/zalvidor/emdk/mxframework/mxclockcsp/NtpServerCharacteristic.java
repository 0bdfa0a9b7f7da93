/*
 * Applies clock parameters to Android settings: an NTP server name is written to the secure
 * setting "ntp_server", and one of four interval strings is converted to seconds and written to
 * the system setting "interval_time". handleParameter checks the name against the list registered
 * in the constructor, rejects empty values and TC55 devices, then performs the write. Each call
 * first resets resultCode and the inherited status, so both describe only the
 * latest call. Every failure builds its message through XmlUtils with an error code under
 * "AutoTimeDetails".
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlUtils;

public class NtpServerCharacteristic extends ClockResult {
	private static String logTag = "NtpServerCharacteristic";

	/**
	 * Order matters: the switch uses the position from indexOf, so index 0 must stay NTPSERVER and
	 * index 1 SYNCINTERVAL, both uppercase to match the upper-cased lookup.
	 */
	private String[] supportedParams = { "NTPSERVER", "SYNCINTERVAL" };
	private Context context;
	String message = "";

	/**
	 * Instance state shared across calls, overwritten at the start of every handleParameter call.
	 */
	private int resultCode = CODE_OK;

	public NtpServerCharacteristic(Context context) {
		this.setParamTypes(supportedParams);
		this.context = context;
	}

	/**
	 * Interval is in seconds; returns putInt's boolean, which is false when the write did not
	 * succeed.
	 */
	private boolean setSyncInterval(int interval) {
		return Settings.System.putInt(context.getContentResolver(), "interval_time", interval);
	}

	private boolean setNtpServer(String ntpServer) {
		return Settings.Secure.putString(context.getContentResolver(), "ntp_server", ntpServer);
	}

	@Override
	public int handleParameter(String paramType, String paramValue, XmlDocument details) {
		// Reset so a failure from an earlier call does not carry over into this one.
		resultCode = CODE_OK;
		status = "ERR_SUCCESS";
		if (MxCSPClockService.debugEnabled)
			Log.d(logTag, "param Type is in handleParameter:: " + paramType);

		// The name is upper-cased before lookup, so "ntpServer" matches "NTPSERVER".
		if (!paramTypes.contains(paramType.toUpperCase())) {
			resultCode = CODE_ERROR;
			String message = "Param type is not supported";
			details = XmlUtils.setCharacteristicError(details, "AutoTimeDetails", XmlDocument.ERROR_NOT_SUPPORTED);
			status = XmlUtils.setParamError(details, "AutoTimeDetails", paramType, paramValue, message);
		} else {
			if (MxCSPClockService.debugEnabled)
				Log.d(logTag, "param Type is in handleParameter:: " + paramType + "  value is ::" + paramValue);

			// Empty or null values are rejected for both parameters before the device check or any
			// write.
			if (paramValue == null || paramValue.isEmpty()) {

				resultCode = CODE_ERROR;
				String message = "Param value is null";
				details = XmlUtils.setCharacteristicError(details, "AutoTimeDetails", XmlDocument.ERROR_INVALID_VALUE);
				status = XmlUtils.setParamError(details, "AutoTimeDetails", paramType, paramValue, message);
				return resultCode;
			}
			int paramIndex = paramTypes.indexOf(paramType.toUpperCase());
			switch (paramIndex) {
			// On a device whose Build.DEVICE equals "TC55", ignoring case, both parameters are
			// refused as unsupported and nothing is written.
			case 0:
				// ntp-server
				if (Build.DEVICE.equalsIgnoreCase("TC55")) {
				    String message = Build.DEVICE + " doesn't support this feature";
				    details = XmlUtils.setCharacteristicError(details, "AutoTimeDetails", XmlDocument.ERROR_NOT_SUPPORTED);
					resultCode = CODE_ERROR;
					status = XmlUtils.setParamError(details, "AutoTimeDetails", paramType, paramValue, message);
					return resultCode;
				}
				// The value is stored exactly as given, with no format check.
				if (setNtpServer(paramValue)) {
					resultCode = CODE_OK;
				} else {
					String message = "Error in setting ntp-server";
					details = XmlUtils.setCharacteristicError(details, "AutoTimeDetails", XmlDocument.ERROR_PROCESSING);
					resultCode = CODE_WARN;
					status = XmlUtils.setParamError(details, "AutoTimeDetails", paramType,
							paramValue, message);
					return resultCode;
				}
				break;
			case 1:
				// sync-interval

				if (Build.DEVICE.equalsIgnoreCase("TC55")) {
				    String message = Build.DEVICE + "doesn't support this feature";
				    details = XmlUtils.setCharacteristicError(details, "AutoTimeDetails", XmlDocument.ERROR_NOT_SUPPORTED);
					resultCode = CODE_ERROR;
					status = XmlUtils.setParamError(details, "AutoTimeDetails", paramType, paramValue, message);
					return resultCode;
				}
				boolean requestStatus = false;
				// Only these four strings are accepted; for example "06:00:00" gives 6 × 3600 =
				// 21600 seconds, and "00:60:00" gives 3600, while "01:00:00" falls to the error
				// branch.
				if (paramValue.equalsIgnoreCase("00:30:00"))
					requestStatus = setSyncInterval(1800);
				else if (paramValue.equalsIgnoreCase("00:60:00"))
					requestStatus = setSyncInterval(3600);
				else if (paramValue.equalsIgnoreCase("06:00:00"))
					requestStatus = setSyncInterval(21600);
				else if (paramValue.equalsIgnoreCase("24:00:00"))
					requestStatus = setSyncInterval(86400);
				else {
					if (MxCSPClockService.debugEnabled)
						Log.i(logTag, "Retrun value from handleParameter of NtpServerCharacteristic in error:: " + CODE_ERROR);
					resultCode = CODE_ERROR;

					String message = "Wrong value of param-name";
					details = XmlUtils.setCharacteristicError(details, "AutoTimeDetails", XmlDocument.ERROR_INVALID_VALUE);
					status = XmlUtils.setParamError(details, "AutoTimeDetails",
							paramType, paramValue, message);
					return resultCode;
				}

				// A failed write returns CODE_WARN, which is kept separate from CODE_ERROR for
				// bad input.
				if (requestStatus)
				    resultCode = CODE_OK;
				else {
					String message = "Error in updating sync interval";
					details = XmlUtils.setCharacteristicError(details, "AutoTimeDetails", XmlDocument.ERROR_PROCESSING);
					resultCode = CODE_WARN;
					status = XmlUtils.setParamError(details, "AutoTimeDetails", paramType,
							paramValue, message);
					return resultCode;
				}
				break;
			// Handles any matched name whose index is neither 0 nor 1.
			default:
				resultCode = CODE_ERROR;
				String message = "Wrong value of param-name";
				details = XmlUtils.setCharacteristicError(details, "AutoTimeDetails", XmlDocument.ERROR_INVALID_PARAM);
				status = XmlUtils.setParamError(details, "AutoTimeDetails", paramType,
						paramValue, message);
				return resultCode;
			}
			// Reached only after a successful write, because every failure returns earlier.
			if (MxCSPClockService.debugEnabled)
				Log.i(logTag, "Retrun value from handleParameter of NtpServerCharacteristic :: " + resultCode);
		}
		// An unsupported name reaches this return with CODE_ERROR rather than returning early.
		return resultCode;
	}
}
