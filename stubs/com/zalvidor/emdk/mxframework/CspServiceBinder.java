/*
 * Stand-in for the device-management framework's binder contract, which can't be had here. The
 * framework binds a CSP service, takes this binder from onBind, sends it XML requests and reads the
 * XML that comes back. Only the two calls that the clock service implements are declared.
 */
package com.zalvidor.emdk.mxframework;

import android.os.Binder;

import java.util.Map;

public abstract class CspServiceBinder extends Binder {

    public abstract String processXml(String xml);

    public abstract String processXmlWithOptions(String xml, Map options);
}
