/*
 * Drives the clock service end to end through its binder, as the framework would. Each test wraps
 * parameters in a Clock characteristic and sends them with processXml. It then checks the exact
 * answer text and what the request left behind: settings, the default time zone, or the clock time
 * the shadow recorded. Setup first maps the calling uid to the framework package, because another
 * caller gets a different answer. ClockAlarmShadow replaces AlarmManager, so clock changes are
 * only recorded and zone changes can be refused.
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.zalvidor.emdk.mxframework.CspServiceBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the clock service, sent through the bound service as the framework sends it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockAlarmShadow.class)
public class ClockJobsTest {
    /**
     * The package name the caller's uid is mapped to; requests from any other caller are answered
     * as unauthorized.
     */
    private static final String FRAMEWORK = "com.zalvidor.emdk.mxframework";
    private CspServiceBinder binder;
    private ContentResolver settings;

    @Before
    public void bind() {
        // The caller is fixed before any request, so every test starts as the framework; a test
        // that wants another caller changes the calling uid afterwards.
        callerIs(FRAMEWORK);
        settings = RuntimeEnvironment.getApplication().getContentResolver();
        binder = (CspServiceBinder) Robolectric.buildService(MxCSPClockService.class).create().get().onBind(new Intent());
    }

    static void callerIs(String packageName) {
        // An offset from this process's own uid gives a uid that is not the test's, and the
        // package manager is told its name so the service's caller lookup resolves to packageName.
        int uid = Process.myUid() + 7;
        ShadowBinder.setCallingUid(uid);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, packageName);
    }

    /**
     * Answers are compared as exact text, so the attribute order here (type, then version) matches
     * the order the service writes them back in.
     */
    static String clock(String version, String body) {
        return "<wap-provisioningdoc><characteristic type=\"Clock\" version=\"" + version + "\">" + body
                + "</characteristic></wap-provisioningdoc>";
    }

    static String parm(String name, String value) {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * The attributes are written in the order desc, name, value, the same order answers carry
     * them, so a contains check can match a marked parameter exactly.
     */
    static String error(String name, String value, String desc) {
        return "<parm-error desc=\"" + desc + "\" name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    String send(String... parms) {
        // Every request goes out at version 4.2, the highest the service accepts (a 4.3 request is
        // rejected further down).
        return binder.processXml(clock("4.2", String.join("", parms)));
    }

    String global(String name) {
        return Settings.Global.getString(settings, name);
    }

    String system(String name) {
        return Settings.System.getString(settings, name);
    }

    static String format(String pattern, long millis) {
        // Formats in the JVM's default time zone.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    @Test
    public void timeZoneBecomesTheDefaultAndAnUnknownOneStopsTheRequest() {
        String answer = send(parm("TimeZone", "GMT+5"));
        // "GMT+5" becomes the default as the normalised id GMT+05:00, and the answer is the
        // request echoed back unchanged.
        assertEquals("GMT+05:00", TimeZone.getDefault().getID());
        assertEquals(clock("4.2", parm("TimeZone", "GMT+5")), answer);

        // An unknown zone turns the whole Clock characteristic into an error with "Cannot set
        // clock" and marks the parm "Invalid TimeZone". The AutoTime after it is never applied, so
        // auto_time stays unset and the earlier zone remains the default.
        answer = send(parm("TimeZone", "Mars/Olympus"), parm("AutoTime", "1"));
        assertTrue(answer, answer.contains("<characteristic-error desc=\"Cannot set clock\" type=\"Clock\" version=\"4.2\">"
                + error("TimeZone", "Mars/Olympus", "Invalid TimeZone")));
        assertEquals("GMT+05:00", TimeZone.getDefault().getID());
        assertNull(global("auto_time"));
    }

    @Test
    public void dateSetsTheClockKeepingTheTimeOfDay() {
        long before = System.currentTimeMillis();
        send(parm("Date", "2027-03-01"));
        long after = System.currentTimeMillis();
        // Date changes only the calendar day. The recorded time of day must fall between the
        // wall-clock readings taken just before and after the request. Fixed-width HH:mm:ss
        // strings compare in time order; for example, "09:05:03" sorts before "10:00:00".
        assertEquals("2027-03-01", format("yyyy-MM-dd", ClockAlarmShadow.time));
        String timeOfDay = format("HH:mm:ss", ClockAlarmShadow.time);
        assertTrue(timeOfDay, timeOfDay.compareTo(format("HH:mm:ss", before)) >= 0 && timeOfDay.compareTo(format("HH:mm:ss", after)) <= 0);

        // A date written in words does not parse, and its parm comes back as a parm-error with
        // "Format Error".
        String answer = send(parm("Date", "March first"));
        assertTrue(answer, answer.contains(error("Date", "March first", "Format Error")));
    }

    @Test
    public void timeSetsTheClockKeepingTheDate() {
        long before = System.currentTimeMillis();
        send(parm("Time", "14:30:00"));
        // Time sets the hour, minute and second but keeps the current day; for example, 14:30:00
        // sent today gives today's date at 14:30:00.
        assertEquals(format("yyyy-MM-dd", before) + " 14:30:00", format("yyyy-MM-dd HH:mm:ss", ClockAlarmShadow.time));

        String answer = send(parm("Time", "half past two"));
        assertTrue(answer, answer.contains(error("Time", "half past two", "Format Error")));
    }

    @Test
    public void autoTimeWritesTheSettingAndTrueAloneTurnsOnAutoTimeZone() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 17 for this one request only, and the finally block restores it so
        // the remaining requests and tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            String answer = send(parm("AutoTime", "true"), "<parm-query name=\"AutoTimeZone\"/>");
            // The parm-query is replaced in place by a parm carrying AutoTimeZone's value, 1.
            assertEquals(clock("4.2", parm("AutoTime", "true") + parm("AutoTimeZone", "1")), answer);
            assertEquals("1", global("auto_time"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Clears auto_time_zone so that the false case below starts with it unset; false must
        // leave it unwritten.
        Settings.Global.putString(settings, "auto_time_zone", null);

        send(parm("AutoTime", "false"));
        assertEquals("0", global("auto_time"));
        assertNull(global("auto_time_zone"));

        // Only true also turns on auto_time_zone; false did not touch it.
        send(parm("AutoTime", "true"));
        assertEquals("1", global("auto_time"));
        assertEquals("1", global("auto_time_zone"));

        // "maybe" is none of the accepted forms (true, false, 1 or 0), so it is marked as an
        // error.
        String answer = send(parm("AutoTime", "maybe"));
        assertTrue(answer, answer.contains(error("AutoTime", "maybe", "Wrong value of Auto time")));
    }

    @Test
    public void militaryTimeWritesTwentyFourOrTwelveHours() {
        // 0 leaves time_12_24 unset, 1 writes 24 and 2 writes 12; 3 is out of range and is
        // refused.
        send(parm("MilitaryTime", "0"));
        assertNull(system("time_12_24"));
        send(parm("MilitaryTime", "1"));
        assertEquals("24", system("time_12_24"));
        send(parm("MilitaryTime", "2"));
        assertEquals("12", system("time_12_24"));

        String answer = send(parm("MilitaryTime", "3"));
        assertTrue(answer, answer.contains(error("MilitaryTime", "3", "Wrong value of parm")));
    }

    @Test
    public void autoTimeZoneWritesTheSetting() {
        // Both the word and the digit forms are accepted; they are stored as 1 and 0.
        send(parm("AutoTimeZone", "true"));
        assertEquals("1", global("auto_time_zone"));
        send(parm("AutoTimeZone", "0"));
        assertEquals("0", global("auto_time_zone"));
    }

    @Test
    public void dateFormatWritesItsPattern() {
        // The stored value is the pattern MM-dd-yyyy, not the number 2 that selects it.
        send(parm("DateFormat", "2"));
        assertEquals("MM-dd-yyyy", system("date_format"));
    }

    @Test
    public void queriesAnswerWithTheirValues() {
        // The queries follow the settings in the same request, and they read back the values just
        // set. Each query is replaced in place by a parm, and Version answers 4.2.
        String answer = send(parm("MilitaryTime", "2"), parm("DateFormat", "4"), parm("AutoTimeZone", "1"),
                "<parm-query name=\"Version\"/><parm-query name=\"MilitaryTime\"/>"
                        + "<parm-query name=\"DateFormat\"/><parm-query name=\"AutoTimeZone\"/>");
        assertTrue(answer, answer.endsWith(parm("Version", "4.2") + parm("MilitaryTime", "2") + parm("DateFormat", "4")
                + parm("AutoTimeZone", "1") + "</characteristic></wap-provisioningdoc>"));

        answer = send("<parm-query name=\"Colour\"/>");
        // An unknown query becomes a parm-error whose value repeats the queried name.
        assertTrue(answer, answer.contains(error("Colour", "Colour", "Param query is not supported")));
    }

    @Test
    public void ntpServerIsWrittenToTheSecureSetting() {
        // NTPServer is taken from the nested AutoTimeDetails characteristic and goes to the Secure
        // table as ntp_server.
        send("<characteristic type=\"AutoTimeDetails\">" + parm("NTPServer", "ntp.example.org") + "</characteristic>");
        assertEquals("ntp.example.org", Settings.Secure.getString(settings, "ntp_server"));
    }

    @Test
    public void syncIntervalIsWrittenInSeconds() {
        send("<characteristic type=\"AutoTimeDetails\">" + parm("SyncInterval", "06:00:00") + "</characteristic>");
        // The interval is stored in seconds: 06:00:00 is 6 × 3600 = 21600.
        assertEquals("21600", system("interval_time"));

        String answer = send("<characteristic type=\"AutoTimeDetails\">" + parm("SyncInterval", "01:00:00") + "</characteristic>");
        // 01:00:00 is refused, and the 21600 from the earlier request stays in place.
        assertTrue(answer, answer.contains(error("SyncInterval", "01:00:00", "Wrong value of param-name")));
        assertEquals("21600", system("interval_time"));
    }

    @Test
    public void screeningRejectsANewerVersionAndAnotherCaller() {
        // A version above 4.2 turns the whole Clock characteristic into an error, with its
        // parameters copied unchanged; nothing else is answered.
        String answer = binder.processXml(clock("4.3", parm("AutoTime", "1")));
        assertEquals("<wap-provisioningdoc><characteristic-error desc=\"The DSD version is higher than current supported DSD 4.2\""
                + " type=\"Clock\" version=\"4.3\">" + parm("AutoTime", "1") + "</characteristic-error></wap-provisioningdoc>", answer);

        // No package name is mapped for this uid, so the request is refused and auto_time is never
        // written.
        ShadowBinder.setCallingUid(Process.myUid() + 99);
        answer = send(parm("AutoTime", "1"));
        assertTrue(answer, answer.contains("<characteristic-error desc=\"Caller is Unauthorized\""));
        assertNull(global("auto_time"));
    }

    @Test
    public void processXmlWithOptionsAnswersAsProcessXml() {
        String request = clock("4.0", parm("AutoTime", "0") + "<parm-query name=\"Version\"/>");
        // With an empty options map, the answer is the same as from processXml. The 4.0 request
        // comes back at version 4.2, and the Version query is answered.
        String answer = binder.processXmlWithOptions(request, new HashMap<String, String>());
        assertEquals(clock("4.2", parm("AutoTime", "0") + parm("Version", "4.2")), answer);
        assertEquals("0", global("auto_time"));
    }

    @Test
    public void aSettingThatFailsIsMarkedAndTheRequestGoesOn() {
        // With zone changes refused, TimeZone is marked "TimeZone Error" and Clock becomes an
        // error. Unlike an unknown zone, this failure does not stop the request, so the AutoTime
        // after it is still applied.
        ClockAlarmShadow.refuseZone = true;
        String answer = send(parm("TimeZone", "America/Chicago"), parm("AutoTime", "1"));
        assertEquals("<wap-provisioningdoc><characteristic-error desc=\"Cannot set clock\" type=\"Clock\" version=\"4.2\">"
                + error("TimeZone", "America/Chicago", "TimeZone Error") + parm("AutoTime", "1")
                + "</characteristic-error></wap-provisioningdoc>", answer);
        assertEquals("1", global("auto_time"));
    }

    @Test
    public void aNestedAutoTimeDetailsErrorReplacesItInPlaceAndStopsTheRequest() {
        // A failure inside AutoTimeDetails turns only that nested characteristic into an error,
        // with the failing parm marked; the outer Clock stays a plain characteristic.
        String answer = send(parm("AutoTime", "1"), "<characteristic type=\"AutoTimeDetails\">" + parm("NTPServer", "ntp.example.org")
                + parm("SyncInterval", "01:00:00") + "</characteristic>", "<parm-query name=\"Version\"/>");
        assertEquals(clock("4.2", parm("AutoTime", "1") + "<characteristic-error desc=\"Invalid value\" type=\"AutoTimeDetails\">"
                + parm("NTPServer", "ntp.example.org") + error("SyncInterval", "01:00:00", "Wrong value of param-name")
                + "</characteristic-error><parm-query name=\"Version\"/>"), answer);
        // NTPServer, which comes before the failure, is already written. auto_time stays unset
        // even though AutoTime comes first, and the Version query is left unanswered.
        assertEquals("ntp.example.org", Settings.Secure.getString(settings, "ntp_server"));
        assertNull(global("auto_time"));
    }

    @Test
    public void anUnknownNameOrAnEmptyValueIsAnError() {
        // An unknown name and an empty value each come back as a parm-error, and neither writes
        // any setting.
        String answer = send(parm("Alarm", "07:00"));
        assertTrue(answer, answer.contains(error("Alarm", "07:00", "Param type is not supported")));
        answer = send(parm("AutoTime", ""));
        assertTrue(answer, answer.contains(error("AutoTime", "", "Param value is null")));
        assertNull(global("auto_time"));

        // A characteristic other than Clock comes back exactly as sent and applies nothing.
        String other = "<wap-provisioningdoc><characteristic type=\"Wifi\">" + parm("AutoTime", "1") + "</characteristic></wap-provisioningdoc>";
        assertEquals(other, binder.processXml(other));
        assertNull(global("auto_time"));
    }
}
