// Stand-in for the B4A core keywords (anywheresoftware.b4a.keywords.Common), with the members that
// this project calls. A module is an activity or service class (its subs reached through its static
// processBA) or a class instance (through its BA).
package anywheresoftware.b4a.keywords;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.streams.File;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;

public class Common {
    public static final boolean True = true;
    public static final boolean False = false;
    public static final Object Null = null;
    /** Only handed on in shell mode, which this runtime never runs. */
    public static final float Density = 1f;
    public static final File File = new File();
    public static final DateTime DateTime = new DateTime();
    public static final Regex Regex = new Regex();

    public static Exception LastException(BA ba) {
        return ba.getLastException();
    }

    public static boolean Not(boolean value) {
        return !value;
    }

    public static void Log(String message) {
        BA.LogInfo(message);
    }

    public static char Chr(int code) {
        return (char) code;
    }

    public static int Asc(char c) {
        return c;
    }

    public static String BytesToString(byte[] data, int start, int length, String charset)
            throws UnsupportedEncodingException {
        return new String(data, start, length, charset);
    }

    public static boolean IsNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static double Floor(double d) {
        return Math.floor(d);
    }

    public static double Power(double base, double exponent) {
        return Math.pow(base, exponent);
    }

    public static double Cos(double radians) {
        return Math.cos(radians);
    }

    public static double Round2(double number, int decimalPlaces) {
        double shift = Math.pow(10, decimalPlaces);
        return Math.round(number * shift) / shift;
    }

    public static String NumberFormat2(double number, int minimumIntegers, int maximumFractions, int minimumFractions,
            boolean groupingUsed) {
        NumberFormat nf = NumberFormat.getInstance(BA.cul);
        nf.setMinimumIntegerDigits(minimumIntegers);
        nf.setMaximumFractionDigits(maximumFractions);
        nf.setMinimumFractionDigits(minimumFractions);
        nf.setGroupingUsed(groupingUsed);
        return nf.format(number);
    }

    public static void Sleep(BA ba, BA.ResumableSub sub, int milliseconds) {
        BA.post(() -> {
            try {
                sub.resume(ba, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, milliseconds);
    }

    private static BA moduleBA(Object component) {
        if (component instanceof B4AClass)
            return ((B4AClass) component).getBA();
        try {
            return component instanceof Class ? (BA) ((Class<?>) component).getField("processBA").get(null) : null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object callSub(Object component, String sub, Object... args) {
        BA target = moduleBA(component);
        Object r = target == null ? null : target.raiseEvent2(null, true, sub, false, args);
        return r == null ? "" : r;
    }

    public static Object CallSubNew2(BA mine, Object component, String sub, Object argument) {
        return callSub(component, sub, argument);
    }

    public static Object CallSubNew3(BA mine, Object component, String sub, Object argument1, Object argument2) {
        return callSub(component, sub, argument1, argument2);
    }

    /** Calls the sub from the message queue; a service that is not running is started first. */
    private static void callSubDelayed(BA mine, Object component, String sub, Object... args) {
        Runnable call = () -> callSub(component, sub, args);
        BA target = moduleBA(component);
        // Only services are started first here; B4A's CallSubDelayed also starts or brings to the
        // front a paused or stopped activity before calling its sub, which this stub does not do.
        if (component instanceof Class && Service.class.isAssignableFrom((Class<?>) component)
                && (target == null || target.service == null)) {
            ServiceHelper.StarterHelper.waitForService(((Class<?>) component).getName(), call);
            StartService(mine, component);
        } else
            BA.post(call, 0);
    }

    public static void CallSubDelayed2(BA mine, Object component, String sub, Object argument) {
        callSubDelayed(mine, component, sub, argument);
    }

    public static void CallSubDelayed3(BA mine, Object component, String sub, Object argument1, Object argument2) {
        callSubDelayed(mine, component, sub, argument1, argument2);
    }

    private static Intent intentOf(BA ba, Object component) {
        return new Intent(ba.context, (Class<?>) component);
    }

    public static void StartActivity(BA ba, Object component) {
        Intent i = intentOf(ba, component);
        if (!(ba.context instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ba.context.startActivity(i);
    }

    public static void StartService(BA ba, Object component) {
        ba.context.startService(intentOf(ba, component));
    }

    /** An empty component stops the calling service. */
    public static void StopService(BA ba, Object component) {
        if ("".equals(component))
            ba.service.stopSelf();
        else
            ba.context.stopService(intentOf(ba, component));
    }

    public static boolean IsPaused(BA ba, Object component) {
        BA target = moduleBA(component);
        return target == null || target.isActivityPaused();
    }
}
