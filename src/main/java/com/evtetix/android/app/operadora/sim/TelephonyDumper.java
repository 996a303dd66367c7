/*
 * Builds a plain-text diagnostic report of the telephony classes on the device, using reflection.
 * For the runtime TelephonyManager class and several classes looked up by name, it lists public
 * constructors, fields and methods. It then tries calling getSimCardId and dumps the class of the
 * result. Each probe has its own try block, so a missing class or method adds an exception line
 * and the report goes on; the lines are separated by CRLF.
 */
package com.evtetix.android.app.operadora.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TelephonyDumper {
    /**
     * getFields and getMethods include inherited public members, while getConstructors lists only
     * this class's own public constructors.
     */
    private static String dumpClass(Context context,Class clazz) {
        String result = "=== DUMP for " + clazz.getName() + " ==================\r\n";

        for (Constructor constructor : clazz.getConstructors()) {
            result += "Constructor: " + constructor.toString() + "\r\n";
        }

        for (Field field : clazz.getFields()) {
            result += "Field: " + field.toString() + "\r\n";
        }

        for (Method method : clazz.getMethods()) {
            result += "Method: " + method.toString() + "\r\n";
        }

        result += "=== END DUMP for " + clazz.getName() + " ==================\r\n";

        return result;
    }

    public static String dumpTelephony(Context context) {
        String result;

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        result = "----- start: getMultiSIMAPIDetectionData -----\r\n";

        result += "Regular telephony manager: " + manager.getClass() + "\r\n";
        // The runtime class is dumped separately because getClass can return a subclass of
        // TelephonyManager.
        result += dumpClass(context, manager.getClass());

        // class
        try {
            // Class.forName throws ClassNotFoundException when the name is absent, and the catch
            // records that in the report.
            result += dumpClass(context, Class.forName("android.telephony.TelephonyManager"));
        }
        catch (Exception e) {
            result += "Exception on TelephonyManager class test: " + e + "\r\n";
        }

        try {
            result += dumpClass(context, Class.forName("com.android.internal.telephony.gemini.GeminiPhone"));
        }
        catch (Exception e) {
            result += "Exception on GeminiPhone class test: " + e + "\r\n";
        }

        try {
            result += dumpClass(context, Class.forName("android.telephony.MSimTelephonyManager"));
        }
        catch (Exception e) {
            result += "Exception on TelephonyManager class test: " + e + "\r\n";
        }

        try {
            result += dumpClass(context,Class.forName("com.android.internal.telephony.RILConstants$SimCardID"));
        }
        catch (Exception e) {
            result += "Exception on SimCardID class test: " + e + "\r\n";
        }

        try {
            result += dumpClass(context,Class.forName("com.android.internal.telephony.RILConstants"));
        }
        catch (Exception e) {
            result += "Exception on RILConstants class test: " + e + "\r\n";
        }

        // method
        try {
            // Works only when the runtime class has a public no-argument getSimCardId. A null
            // result makes the following getClass throw, which is reported like any other failure.
            Method getSimCardId = manager.getClass().getMethod("getSimCardId");
            Object simCardIdResult = getSimCardId.invoke(manager);
            result += "getSimCardId result: " + simCardIdResult + "\r\n";

            result += dumpClass(context, simCardIdResult.getClass());

        }
        catch (Exception e) {
            result += "Exception on getSimCardId test: " + e + "\r\n";
        }

        result += "----- end: getMultiSIMAPIDetectionData ----- ";

        return result;
    }

}
