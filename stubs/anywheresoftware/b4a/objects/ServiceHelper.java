// Stand-in for B4A's ServiceHelper. StarterHelper lets a service start at once (this project has no
// starter service) and hands it the calls that CallSubDelayed kept until it was started.
package anywheresoftware.b4a.objects;

import android.app.Service;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceHelper {
    public ServiceHelper(Service service) {
    }

    public static void init() {
    }

    public static class StarterHelper {
        private static final HashMap<String, ArrayList<Runnable>> waiting = new HashMap<>();

        public static boolean startFromServiceCreate(BA processBA, boolean serviceCreate) {
            return true;
        }

        /** Runs the start, then delivers the calls kept for this service. */
        public static boolean onStartCommand(BA processBA, Runnable handleStart) {
            handleStart.run();
            ArrayList<Runnable> calls = waiting.remove(processBA.className);
            if (calls != null)
                for (Runnable call : calls)
                    BA.post(call, 0);
            return true;
        }

        public static void waitForService(String className, Runnable call) {
            waiting.computeIfAbsent(className, k -> new ArrayList<>()).add(call);
        }

        public static void addWaitForLayout(Runnable r) {
            BA.post(r, 0);
        }

        public static void removeWaitForLayout() {
        }
    }
}
