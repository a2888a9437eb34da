// Stand-in for the B4A runtime's BA, written from this project's calls: each module's event hub.
// Subs are found by lower-case name in htSubs (loaded from the module's "_sub" methods) or through
// a class instance's callSub, and run on the main thread.
package anywheresoftware.b4a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class BA {
    public static Context applicationContext;
    public static final Locale cul = Locale.US;
    public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();
    public final Context context;
    /** The process BA that an activity's or a class's BA shares; null for a process BA. */
    public final BA processBA;
    /** The class instance whose subs run; null for the static subs of a module. */
    public final Object eventsTarget;
    public final String className;
    public HashMap<String, Method> htSubs;
    public android.app.Service service;
    private boolean paused = true;
    private Exception lastException;

    public BA(Context context, Object layout, BA sharedProcessBA, String packageName, String className) {
        this.context = context;
        this.processBA = sharedProcessBA;
        this.eventsTarget = null;
        this.className = className;
        if (sharedProcessBA != null)
            htSubs = sharedProcessBA.htSubs;
        applicationContext = context.getApplicationContext();
    }

    public BA(BA parent, Object eventsTarget, HashMap<String, Method> htSubs, String className) {
        this.context = parent.context;
        this.processBA = parent.processBA != null ? parent.processBA : parent;
        this.eventsTarget = eventsTarget;
        this.htSubs = htSubs;
        this.className = className;
    }

    public void loadHtSubs(Class<?> cls) {
        htSubs = new HashMap<>();
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().startsWith("_")) {
                m.setAccessible(true);
                htSubs.put(m.getName().substring(1).toLowerCase(cul), m);
            }
        }
    }

    public boolean subExists(String sub) {
        return htSubs != null && htSubs.containsKey(sub.toLowerCase(cul));
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    /** Runs the sub named event; a paused module ignores events unless allowDuringPause. */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub,
            Object... params) {
        if (!allowDuringPause && isActivityPaused()) {
            LogInfo("ignoring event (paused): " + event);
            return null;
        }
        event = event.toLowerCase(cul);
        senderHolder.set(sender);
        try {
            Method m = htSubs == null ? null : htSubs.get(event);
            if (m != null)
                return m.invoke(eventsTarget, params);
            if (eventsTarget instanceof SubDelegator) {
                Object r = ((SubDelegator) eventsTarget).callSub(event, sender, params);
                if (r != SubDelegator.SubNotFound)
                    return r;
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (throwErrorIfMissingSub)
            throw new RuntimeException("Sub " + event + " was not found.");
        return null;
    }

    /** Raises an event from a background thread on the main thread, setting the last exception first. */
    public void raiseEventFromDifferentThread(Object sender, Exception error, String event, Object... params) {
        post(() -> {
            if (error != null)
                setLastException(error);
            raiseEvent2(sender, false, event, false, params);
        }, 0);
    }

    public static void post(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    public Object runHook(String hook, Object target, Object[] args) {
        return null; // no library of this project registers hooks
    }

    public void setActivityPaused(boolean value) {
        paused = value;
    }

    public boolean isActivityPaused() {
        return processBA != null ? processBA.isActivityPaused() : paused;
    }

    public void setLastException(Exception e) {
        if (processBA != null)
            processBA.setLastException(e);
        else
            lastException = e;
    }

    public Exception getLastException() {
        return processBA != null ? processBA.getLastException() : lastException;
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        return false;
    }

    public static void LogInfo(String msg) {
        android.util.Log.i("B4A", msg);
    }

    public static void LogError(String msg) {
        android.util.Log.e("B4A", msg);
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public static boolean ObjectToBoolean(Object o) {
        return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
    }

    public static char ObjectToChar(Object o) {
        return o instanceof Character ? (Character) o : String.valueOf(o).charAt(0);
    }

    public static String NumberToString(long value) {
        return Long.toString(value);
    }

    public static String NumberToString(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** Index of the first value equal to test (numbers by value), or -1. */
    public static int switchObjectToInt(Object test, Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (test instanceof Number && values[i] instanceof Number
                    ? ((Number) test).doubleValue() == ((Number) values[i]).doubleValue() : values[i].equals(test))
                return i;
        }
        return -1;
    }

    public static String TypeToString(Object o, boolean isClass) {
        StringBuilder sb = new StringBuilder("[");
        for (Field f : o.getClass().getFields()) {
            try {
                sb.append(sb.length() > 1 ? ", " : "").append(f.getName()).append('=').append(f.get(o));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return sb.append(']').toString();
    }

    public static boolean fastSubCompare(String s1, String s2) {
        return s1.equalsIgnoreCase(s2);
    }

    /** Stands in for the runtime's string hiding: it decodes nothing. */
    public static String __b(byte[] data, int key) {
        return "";
    }

    public interface SubDelegator {
        Object SubNotFound = new Object();

        Object callSub(String sub, Object sender, Object[] args) throws Exception;
    }

    /** A sub that waits (Sleep) and resumes where state says. */
    public abstract static class ResumableSub {
        public int state;

        public abstract void resume(BA ba, Object[] result) throws Exception;
    }

    public @interface ShortName {
        String value();
    }

    public @interface Version {
        float value();
    }

    public @interface Author {
        String value();
    }
}
