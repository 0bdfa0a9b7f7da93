/*
 * Stands in for the device-management framework, which can't be had here: it binds the clock
 * service as the framework does, sends it the XML of one request file and prints the answer.
 * Run it with: mvn -q test -Dtest=FrameworkExample -Drequest=examples/clock.xml
 */
package com.zalvidor.emdk.mxframework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.zalvidor.emdk.mxframework.mxclockcsp.MxCSPClockService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class FrameworkExample {

    @Test
    public void sendRequest() throws Exception {
        String request = new String(Files.readAllBytes(Paths.get(System.getProperty("request"))), "UTF-8");
        // The framework calls from its own uid, which maps to its package name.
        int frameworkUid = Process.myUid() + 1;
        ShadowBinder.setCallingUid(frameworkUid);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(frameworkUid, "com.zalvidor.emdk.mxframework");

        MxCSPClockService service = Robolectric.buildService(MxCSPClockService.class).create().get();
        CspServiceBinder binder = (CspServiceBinder) service.onBind(new Intent());
        System.out.println(binder.processXml(request));
    }
}
