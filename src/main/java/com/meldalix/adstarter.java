/*
 * Runs a kiosk watchdog as an Android service that brings the app's main activity back to the
 * front. The nested receiver and the lifecycle methods route every start, direct or broadcast,
 * through handleStart into the service_start sub, sharing the static processBA created on the
 * first onCreate. When the config file enables kiosk mode, StartTimer checks the running tasks
 * every 11 s after a first 15 s delay. MinStopTimer restarts the main activity once when no task
 * of this package is found. All timers and flags are static, so they outlive the service instance
 * that started them.
 */
package com.meldalix;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ServiceHelper;

public class adstarter extends android.app.Service{
	public static class adstarter_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// Broadcasts are forwarded to the service with the original intent packed in the
			// "b4a_internal_intent" extra, which handleStart unpacks before raising service_start.
			android.content.Intent in = new android.content.Intent(context, adstarter.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			context.startService(in);
		}

	}
    /**
     * Set in onCreate and cleared in onDestroy; the static subs reach the main module through it,
     * so they need a live instance.
     */
    static adstarter mostCurrent;
	public static BA processBA;
    private ServiceHelper _service;
    public static Class<?> getObject() {
		return adstarter.class;
	}
    @Override
	public void onCreate() {
        
        super.onCreate();
        mostCurrent = this;
        // processBA is static, so the runtime set-up, process globals and sub table load happen
        // only once per process even if the service is recreated.
        if (processBA == null) {
		    processBA = new BA(this, null, null, "com.meldalix", "com.meldalix.adstarter");
            if (BA.isShellModeRuntimeCheck(processBA)) 
                processBA.raiseEvent2(null, true, "SHELL", false);
		    try {
                Class<?> cls = Class.forName(BA.applicationContext.getPackageName() + ".main");
				cls.getMethod("initializeProcessGlobals").invoke(null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "com.meldalix.adstarter", processBA, _service, anywheresoftware.b4a.keywords.Common.Density);
		}
        // When the starter helper says creation can proceed now, service_create is raised here;
        // otherwise onStartCommand raises it later inside the wait-for-layout runnable.
        if (ServiceHelper.StarterHelper.startFromServiceCreate(processBA, true)) {
            processBA.setActivityPaused(false);
            BA.LogInfo("*** Service (adstarter) Create ***");
            processBA.raiseEvent(null, "service_create");
        }
   		processBA.runHook("oncreate", this, null);
		
    }
		@Override
		public void onStart(android.content.Intent intent, int startId) {
			// The legacy start callback is forwarded so both entry points share the same path.
			onStartCommand(intent, 0, 0);
		}
    @Override
   	public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
	    // If the helper does not accept the start right away, the runnable is queued; it raises
	    // service_create first and then handleStart, so the create sub always runs before the
	    // first start sub.
	    if (!ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
            @Override
            public void run() {
                handleStart(intent);
            }
        }))
        	ServiceHelper.StarterHelper.addWaitForLayout(new Runnable() {
                	@Override
                            public void run() {
                        		processBA.setActivityPaused(false);
                                BA.LogInfo("** Service (adstarter) Create **");
                                processBA.raiseEvent(null, "service_create");
							handleStart(intent);
                                ServiceHelper.StarterHelper.removeWaitForLayout();
                            }
            });
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// START_NOT_STICKY: if the process is killed, Android does not recreate the service unless
		// a new start request arrives.
		return android.app.Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        
    }
    /**
     * Picks the service_start overload by its parameter count; a one-argument sub gets an
     * IntentWrapper that stays without an object when the intent is null.
     */
    private void handleStart(android.content.Intent intent) {
    	
    	
        BA.LogInfo("** Service (adstarter) Start **");
        java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
        if (startEvent != null) {
        	if (startEvent.getParameterTypes().length > 0) {
        		anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
        		if (intent != null) {
                    if (intent.hasExtra("b4a_internal_intent"))
                        iw.setObject((android.content.Intent) intent.getParcelableExtra("b4a_internal_intent"));
                    else
            		    iw.setObject(intent);
                }
        		processBA.raiseEvent(null, "service_start", iw);
        	}
        	else {
        		processBA.raiseEvent(null, "service_start");
        	}
        }
    }
    
    @Override
	public void onDestroy() {
        super.onDestroy();
        BA.LogInfo("** Service (adstarter) Destroy **");
		// service_destroy is raised before mostCurrent is cleared, because static subs such as
		// _addtoerrorlog dereference mostCurrent.
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
    }

@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		// Binding is not offered; the service is used only through start requests.
		return null;
	}
public anywheresoftware.b4a.keywords.Common __c = null;
public com.meldalix.main _main = null;
public com.meldalix.encryption _encryption = null;
public com.meldalix.adsbluetoothservice _adsbluetoothservice = null;
public com.meldalix.httputils2service _httputils2service = null;
public com.meldalix.statemanager _statemanager = null;
public com.meldalix.textfunctions _textfunctions = null;
public com.meldalix.atpfunctions _atpfunctions = null;
public com.meldalix.astreamreceiver _astreamreceiver = null;
public com.meldalix.icons _icons = null;
public com.meldalix.setimage _setimage = null;
public static anywheresoftware.b4a.objects.Timer _starttimer = null;
public static int _starttimerinitialinterval = 0;
public static int _starttimertickinterval = 0;
public static anywheresoftware.b4a.objects.Timer _minstoptimer = null;
public static int _minstoptimerinterval = 0;
public static String  _addtoerrorlog(String _errormsg) throws Exception{
anywheresoftware.b4a.keywords.Common.CallSubNew2(processBA,(Object)(mostCurrent._main.getObject()),"AddToELog",(Object)(_errormsg));
return "";
}
/**
 * Fires once, 2000 ms after being enabled by StartTimer, and disables itself so the main activity
 * is started only once per detection.
 */
public static String  _minstoptimer_tick() throws Exception{
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(mostCurrent._main.getObject()));
_addtoerrorlog("Restarted by Watchdog");
_minstoptimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Intervals are in milliseconds: the first check runs 15000 ms after start, later checks every
 * 11000 ms.
 */
public static String  _process_globals() throws Exception{
_starttimer = new anywheresoftware.b4a.objects.Timer();
_starttimerinitialinterval = (int) (15000);
_starttimertickinterval = (int) (11000);
_minstoptimer = new anywheresoftware.b4a.objects.Timer();
_minstoptimerinterval = (int) (2000);
return "";
}
public static String  _service_create() throws Exception{
anywheresoftware.b4a.objects.streams.File.TextReaderWrapper _tis = null;
String _s = "";
String[] _sa = null;
 // reads the config file and starts the watchdog timers when it contains KioskMode=true or KioskMode=yes
if (anywheresoftware.b4a.keywords.Common.File.Exists(mostCurrent._main._rootfolder+"/system",mostCurrent._main._configfile)) { 
_tis = new anywheresoftware.b4a.objects.streams.File.TextReaderWrapper();
_tis.Initialize((java.io.InputStream)(anywheresoftware.b4a.keywords.Common.File.OpenInput(mostCurrent._main._rootfolder+"/system",mostCurrent._main._configfile).getObject()));
_s = _tis.ReadLine();
while (_s != null) {
// Spaces and tab (char 9) are stripped first, so "Kiosk Mode = Yes ' note" becomes
// "KioskMode=Yes'note", then "KioskMode=Yes", which splits into two parts and matches.
_s = _s.replace(" ","").replace(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (9))),"");
 // everything after ' is a comment
_sa = anywheresoftware.b4a.keywords.Common.Regex.Split("'",_s);
if (_sa.length>0) { 
_s = _sa[(int) (0)];};
_sa = anywheresoftware.b4a.keywords.Common.Regex.Split("=",_s);
// A line with no '=' or with more than one '=' splits into a count other than 2 and is ignored.
if (_sa.length==2) { 
if (_sa[(int) (0)].toLowerCase().equals("kioskmode")) { 
if (_sa[(int) (1)].toLowerCase().equals("true") || _sa[(int) (1)].toLowerCase().equals("yes")) { 
mostCurrent._main._kioskmode = anywheresoftware.b4a.keywords.Common.True;
_starttimer.Initialize(processBA,"StartTimer",_starttimerinitialinterval);
_starttimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_minstoptimer.Initialize(processBA,"MinStopTimer",_minstoptimerinterval);
_minstoptimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
 };
 };
 };
_s = _tis.ReadLine();
 }
;
_tis.Close();
 };
return "";
}
public static String  _service_destroy() throws Exception{
// Only StartTimer is stopped; MinStopTimer is left as it is.
_starttimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
// Restarts both timers on every start request in kiosk mode, resetting StartTimer to the 15000 ms
// initial delay.
if (mostCurrent._main._kioskmode) { 
_starttimer.Initialize(processBA,"StartTimer",_starttimerinitialinterval);
_starttimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_minstoptimer.Initialize(processBA,"MinStopTimer",_minstoptimerinterval);
_minstoptimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
 };
return "";
}
public static String  _starttimer_tick() throws Exception{
com.rootsoft.oslibrary.OSLibrary _oslib = null;
anywheresoftware.b4a.objects.collections.List _l = null;
boolean _found = false;
int _ll = 0;
anywheresoftware.b4a.agraham.reflection.Reflection _r = null;
Object _obj = null;
// The first tick switches the timer from the initial delay to the regular tick interval.
_starttimer.setInterval(_starttimertickinterval);
_oslib = new com.rootsoft.oslibrary.OSLibrary();
_oslib.Initialize(processBA,"");
_l = new anywheresoftware.b4a.objects.collections.List();
// Only up to 30 running tasks are inspected; their elements are read by reflection.
_l.setObject((java.util.List)(_oslib.getRunningTasks((int) (30))));
_found = anywheresoftware.b4a.keywords.Common.False;
_ll = 0;
 // looks for a running task whose base activity belongs to this app
{
final int step8 = 1;
final int limit8 = (int) (_l.getSize()-1);
// With an empty task list the limit is -1, the loop body never runs and found stays false. The
// loop does not stop at the first match.
for (_ll = (int) (0); (step8 > 0 && _ll <= limit8) || (step8 < 0 && _ll >= limit8); _ll = ((int)(0 + _ll + step8)) ) {
_r = new anywheresoftware.b4a.agraham.reflection.Reflection();
_r.Target = _l.Get(_ll);
_r.Target = _r.GetField("baseActivity");
if (_r.Target!= null) { 
_obj = _r.RunMethod("getPackageName");
if (BA.ObjectToString(_obj).toLowerCase().equals("com.meldalix")) { 
_found = anywheresoftware.b4a.keywords.Common.True;
 };
 };
 }
};
if ((anywheresoftware.b4a.keywords.Common.Not(_found))) { 
// No task of this package is running, so the watchdog arms MinStopTimer to restart the main
// activity 2000 ms later.
_minstoptimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);}
else {
// The app has a task but the main activity is paused, so it is brought back at once.
if (anywheresoftware.b4a.keywords.Common.IsPaused(processBA,(Object)(mostCurrent._main.getObject()))) { 
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(mostCurrent._main.getObject()));
 };
 };
return "";
}
}
