/*
 * Keeps an Android service connected over Bluetooth serial to one of the paired devices listed by
 * main, stepping through that list until a connection succeeds. The lifecycle callbacks hand
 * control to the BA runtime, which raises service_create, service_start and service_destroy; those
 * handlers share the static admin, serial port, timers and flags below. BTConnectTimer enables the
 * adapter or tries the next device, a successful Serial1 connection feeds incoming bytes through
 * AsyncStreams to _datatarget's _dataevent, and Receivefailtimer turns the adapter off when data
 * stops arriving, so the following state change restarts the connect cycle.
 */
package com.meldalix;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.Serial;
import anywheresoftware.b4a.objects.ServiceHelper;

public class adsbluetoothservice extends  android.app.Service{
	/**
	 * Starts the service for any broadcast it receives, attaching that broadcast as the
	 * b4a_internal_intent extra so handleStart can pass the original intent on to service_start.
	 */
	public static class adsbluetoothservice_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
            android.content.Intent in = new android.content.Intent(context, adsbluetoothservice.class);
            if (intent != null)
                in.putExtra("b4a_internal_intent", intent);
            context.startService(in);
		}

	}
    /**
     * Set in onCreate and cleared in onDestroy; the static handlers reach main through it, so they
     * rely on the service being alive.
     */
    static adsbluetoothservice mostCurrent;
	public static boolean _stoprequested=false;
	public static BA processBA;
    private ServiceHelper _service;
    public static Class<?> getObject() {
		return adsbluetoothservice.class;
	}
    @Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // processBA is built once per process; later service instances reuse it and only renew the
        // ServiceHelper and the service reference.
        if (processBA == null) {
		processBA = new BA(this, null, null, "com.meldalix", "com.meldalix.adsbluetoothservice");
		if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "SHELL", false);
		}
            try {
                // Initialises the process globals through main's initializeProcessGlobals before
                // any event is raised; any failure is rethrown and aborts creation.
                Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
		processBA.loadHtSubs(this.getClass());
        ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        
        if (BA.isShellModeRuntimeCheck(processBA)) 
			processBA.raiseEvent2(null, true, "CREATE", true, "com.meldalix.adsbluetoothservice", processBA, _service, Common.Density);
        // When the starter helper holds creation back, service_create is raised instead from the
        // deferred runnable in onStartCommand.
        if (ServiceHelper.StarterHelper.startFromServiceCreate(processBA, true)) {
            processBA.setActivityPaused(false);
            BA.LogInfo("*** Service (adsbluetoothservice) Create ***");
            processBA.raiseEvent(null, "service_create");
        }
        processBA.runHook("oncreate", this, null);
		
    }
		@Override
	public void onStart(android.content.Intent intent, int startId) {
		onStartCommand(intent, 0, 0);
    }
    @Override
    public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
    	// If the helper does not run handleStart itself, the queued runnable raises service_create
    	// before service_start, so the setup in _service_create always precedes _service_start.
    	if (!ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
            public void run() {
                handleStart(intent);
            }}))
			ServiceHelper.StarterHelper.addWaitForLayout(new Runnable() {
				public void run() {
                    processBA.setActivityPaused(false);
                    BA.LogInfo("** Service (adsbluetoothservice) Create **");
                    processBA.raiseEvent(null, "service_create");
					handleStart(intent);
                    ServiceHelper.StarterHelper.removeWaitForLayout();
				}
			});
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// START_NOT_STICKY: after the system kills the process the service is not recreated until
		// something starts it again.
		return android.app.Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    private void handleStart(android.content.Intent intent) {
    	BA.LogInfo("** Service (adsbluetoothservice) Start **");
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		// A handler with a parameter gets an IntentWrapper; a null intent leaves the wrapper
    		// with no intent set.
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
    			if (intent != null) {
    				if (intent.hasExtra("b4a_internal_intent"))
    					iw.setObject((android.content.Intent) intent.getParcelableExtra("b4a_internal_intent"));
    				else
    					iw.setObject(intent);
    			}
                processBA.raiseEvent(null, "service_start", iw);
            } else {
                processBA.raiseEvent(null, "service_start");
            }
    	}
    }
    
	@Override
	public void onDestroy() {
        // service_destroy is raised before processBA.service and mostCurrent are cleared, so the
        // handler can still use them.
        super.onDestroy();
        BA.LogInfo("** Service (adsbluetoothservice) Destroy **");
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
	}

@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		return null;
	}public Common __c = null;
public main _main = null;
public adstarter _adstarter = null;
public encryption _encryption = null;
public httputils2service _httputils2service = null;
public statemanager _statemanager = null;
public textfunctions _textfunctions = null;
public atpfunctions _atpfunctions = null;
public astreamreceiver _astreamreceiver = null;
public icons _icons = null;
public setimage _setimage = null;
public static Serial.BluetoothAdmin _btadmin = null;
/**
 * Last state reported by BTAdmin_StateChanged; service_destroy polls it to see when the adapter is
 * off.
 */
public static int _btstate = 0;
public static Serial _serial = null;
public static anywheresoftware.b4a.objects.Timer _btconnecttimer = null;
public static boolean _connected = false;
public static anywheresoftware.b4a.randomaccessfile.AsyncStreams _astreams = null;
public static anywheresoftware.b4a.objects.Timer _receivefailtimer = null;
/**
 * Refers to main's device list (assigned in service_create and service_start), so changes made
 * through main are seen here.
 */
public static anywheresoftware.b4a.objects.collections.List _devicelist = null;
/**
 * Position in _devicelist of the device to try; advanced with wraparound by the connect timer and
 * by the adapter turning on.
 */
public static int _deviceindex = 0;
public static String _devicename = "";
public static String _pendingdevice = "";
public static Object _datatarget = null;
public static String _dataevent = "";
/**
 * Status codes: _stateready (1) accompanies each forwarded buffer; _stateoff, _stateon and
 * _statestopped are written to _servicestate by the start and destroy handlers.
 */
public static int _stateready = 0;
public static int _statewaiting = 0;
public static int _statestopped = 0;
public static int _stateoff = 0;
public static int _stateon = 0;
public static int _servicestate = 0;
public static String  _addtoerrorlog(String _errormsg) throws Exception{
// forwards the message to the error log kept by main
anywheresoftware.b4a.keywords.Common.CallSubNew2(processBA,mostCurrent._main.getObject(),"AddToELog",(Object)(_errormsg));
return "";
}
public static String  _astreams_error() throws Exception{
_addtoerrorlog("AStream_Error");
return "";
}
public static String  _astreams_terminated() throws Exception{
return "";
}
public static String  _astreams_newdata(byte[] _buffer) throws Exception{
// Each chunk stops the watchdog, queues the buffer for the target with _stateready, then rearms
// the watchdog at 2 s, so a gap of more than 2 s between chunks fires _receivefailtimer_tick.
_receivefailtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// CallSubDelayed3 posts the call, so the target runs after this event returns, not inside it.
anywheresoftware.b4a.keywords.Common.CallSubDelayed3(processBA,_datatarget,_dataevent,_stateready,(Object)(_buffer));
// restart the receive watchdog
_receivefailtimer.setInterval((long) (2000));
_receivefailtimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
public static String  _btadmin_statechanged(int _newstate,int _oldstate) throws Exception{
_btstate = _newstate;
// While stopping, only OFF and TURNING_OFF are expected; ON, TURNING_ON or an unknown state is
// only logged, so no reconnection is started.
if (_stoprequested==anywheresoftware.b4a.keywords.Common.True) { 
switch (BA.switchObjectToInt(_newstate,_btadmin.STATE_OFF,_btadmin.STATE_ON,_btadmin.STATE_TURNING_ON,_btadmin.STATE_TURNING_OFF)) {
case 0: case 3: 
 break;
case 1: 
_addtoerrorlog("BT Turn Off Error 1");
 break;
case 2: 
_addtoerrorlog("BT Turn Off Error 2");
 break;
default: 
_addtoerrorlog("BT Turn Off Error 3");
break;
}
 }else {
// Indices follow the argument order: 0 OFF, 1 ON, 2 TURNING_ON, 3 TURNING_OFF, and -1 for anything
// else.
switch (BA.switchObjectToInt(_newstate,_btadmin.STATE_OFF,_btadmin.STATE_ON,_btadmin.STATE_TURNING_ON,_btadmin.STATE_TURNING_OFF)) {
case 0: 
_btconnecttimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 break;
// Adapter just came on: stop the retry timer and try the next device at once.
case 1: 
_btconnecttimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// move on to the next device, wrapping around at the end of the list
if ((_deviceindex+1)>(_devicelist.getSize()-1)) { 
// Example: with three devices and index 2, 3 > 2, so the index returns to 0.
_deviceindex = (int) (0);
 }else {
_deviceindex = (int) (_deviceindex+1);
 };
_connecttodevice(BA.ObjectToString(_devicelist.Get(_deviceindex)));
 break;
case 2: 
_btconnecttimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 break;
case 3: 
_btconnecttimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_addtoerrorlog("BT Turn On Error 1");
 break;
default: 
_btconnecttimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_addtoerrorlog("BT Turn On Error 2");
break;
}
 };
return "";
}
public static String  _btconnecttimer_tick() throws Exception{
// A disabled adapter is enabled first and StateChanged then drives the connection; otherwise the
// index advances on every tick, but a connection is only attempted while _connected is false.
try { if (_btadmin.IsEnabled()==anywheresoftware.b4a.keywords.Common.False) { 
_btadmin.Enable();
 }else {
// move on to the next device, wrapping around at the end of the list
if ((_deviceindex+1)>(_devicelist.getSize()-1)) { 
_deviceindex = (int) (0);
 }else {
_deviceindex = (int) (_deviceindex+1);
 };
if (_connected==anywheresoftware.b4a.keywords.Common.False) { 
// With an empty list the index stays 0 and Get(0) throws, which is caught and logged as BTCTimer
// error.
_connecttodevice(BA.ObjectToString(_devicelist.Get(_deviceindex)));};
 };
 } 
       catch (Exception e58) {
			processBA.setLastException(e58);
_addtoerrorlog("BTCTimer error");
 };
// The timer starts at 1000 ms in service_create, so the first tick comes after one second and
// later ticks every five seconds.
_btconnecttimer.setInterval((long) (5000));
return "";
}
public static String  _connecttodevice(String _idev) throws Exception{
anywheresoftware.b4a.objects.collections.Map _paireddevices = null;
_paireddevices = new anywheresoftware.b4a.objects.collections.Map();
// GetPairedDevices maps each paired device's name to its address, so _idev must be a paired
// device's name.
_paireddevices = _serial.GetPairedDevices();
// Connect3 opens channel 1; the result arrives later through Serial1_Connected.
try { _serial.Connect3(processBA,BA.ObjectToString(_paireddevices.Get((Object)(_idev))),(int) (1));
 } 
       catch (Exception e12) {
			processBA.setLastException(e12);
_addtoerrorlog("BTCTD Device not available");
 };
// The 10 s watchdog is armed even when the connect call failed, so a missing device still ends in
// the adapter being turned off.
_receivefailtimer.setInterval((long) (10000));
_receivefailtimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_devicename = _idev;
return "";
}
public static void  _delay(long _milliseconds) throws Exception{
ResumableSub_Delay rsub = new ResumableSub_Delay(null,_milliseconds);
rsub.resume(processBA, null);
}
public static class ResumableSub_Delay extends BA.ResumableSub {
public ResumableSub_Delay(adsbluetoothservice parent,long _milliseconds) {
this.parent = parent;
this._milliseconds = _milliseconds;
}
adsbluetoothservice parent;
long _milliseconds;
long _endtime = 0L;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        // Example: Delay(250) at Now = 1000 sets the end time to 1250; states run 1, 3 (Sleep 0),
        // 5, back to 1 until Now reaches 1250, then 4 sets -1 and the sub ends.
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_endtime = anywheresoftware.b4a.keywords.Common.DateTime.getNow()+_milliseconds;
if (true) break;

case 1:
// loop until the end time is reached, yielding with Sleep(0)
this.state = 4;
while (anywheresoftware.b4a.keywords.Common.DateTime.getNow()<_endtime) {
this.state = 3;
if (true) break;
}
if (true) break;

case 3:
this.state = 1;
anywheresoftware.b4a.keywords.Common.Sleep(processBA,this,(int) (0));
this.state = 5;
return;
case 5:
this.state = 1;
 if (true) break;

case 4:
this.state = -1;
if (true) break;

            }
        }
    
}
}
/**
 * Creates the shared objects without initialising them; service_create initialises them. Note that
 * _stateready and _stateon share the value 1.
 */
public static String  _process_globals() throws Exception{
_stoprequested = anywheresoftware.b4a.keywords.Common.False;
_btadmin = new Serial.BluetoothAdmin();
_btstate = _btadmin.STATE_OFF;
_serial = new Serial();
_btconnecttimer = new anywheresoftware.b4a.objects.Timer();
_connected = anywheresoftware.b4a.keywords.Common.False;
_astreams = new anywheresoftware.b4a.randomaccessfile.AsyncStreams();
_receivefailtimer = new anywheresoftware.b4a.objects.Timer();
_devicelist = new anywheresoftware.b4a.objects.collections.List();
_deviceindex = (int) (0);
_devicename = "";
_pendingdevice = "";
_datatarget = new Object();
_dataevent = "";
_stateready = (int) (1);
_statewaiting = (int) (2);
_statestopped = (int) (-1);
_stateoff = (int) (0);
_stateon = (int) (1);
_servicestate = _statestopped;
return "";
}
public static String  _receivefailtimer_tick() throws Exception{
// Fires when no data arrived within the armed interval; disabling the adapter leads to STATE_OFF,
// which re-enables the connect timer, whose tick turns the adapter back on and the ON state tries
// the next device.
_addtoerrorlog("BT receive failed");
try { if (_btadmin.IsEnabled()) { 
_btadmin.Disable();};
 } 
       catch (Exception e5) {
			processBA.setLastException(e5);
_addtoerrorlog("RFT disable error");
 };
_receivefailtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _serial1_connected(boolean _success) throws Exception{
try { if (_success) { 
// The AStreams prefix routes stream events to _astreams_newdata and _astreams_error; the watchdog
// keeps the interval set in _connecttodevice until data arrives.
_astreams.Initialize(processBA,_serial.getInputStream(),_serial.getOutputStream(),"AStreams");
_connected = anywheresoftware.b4a.keywords.Common.True;
_btconnecttimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_receivefailtimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 }else {
_connected = anywheresoftware.b4a.keywords.Common.False;
// A failed connection re-enables the connect timer so the next tick tries again.
_btconnecttimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
 } 
       catch (Exception e8) {
			processBA.setLastException(e8);
_addtoerrorlog("SC error");
 };
return "";
}
public static String  _service_create() throws Exception{
_stoprequested = anywheresoftware.b4a.keywords.Common.False;
// Each object is initialised only once because these statics outlive a single service instance
// within the process.
try { if (anywheresoftware.b4a.keywords.Common.Not(_btadmin.IsInitialized())) { 
_btadmin.Initialize(processBA,"BTAdmin");};
if (anywheresoftware.b4a.keywords.Common.Not(_serial.IsInitialized())) { 
_serial.Initialize("Serial1");};
if (anywheresoftware.b4a.keywords.Common.Not(_btconnecttimer.IsInitialized())) { 
_btconnecttimer.Initialize(processBA,"BTConnectTimer",(long) (1000));};
_btconnecttimer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
if (anywheresoftware.b4a.keywords.Common.Not(_receivefailtimer.IsInitialized())) { 
_receivefailtimer.Initialize(processBA,"Receivefailtimer",(long) (10000));};
_receivefailtimer.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if (anywheresoftware.b4a.keywords.Common.Not(_devicelist.IsInitialized())) { 
_devicelist.Initialize();};
_devicelist = mostCurrent._main._devicelist;
_deviceindex = (int) (0);
 } 
       catch (Exception e12) {
			processBA.setLastException(e12);
// On any setup failure the adapter is turned off, the port disconnected and the service stopped.
if (_btadmin.IsEnabled()) { 
_btadmin.Disable();};
if (_serial.IsEnabled()) { 
_serial.Disconnect();};
_addtoerrorlog("Unable to initialise - exiting");
anywheresoftware.b4a.keywords.Common.StopService(processBA,"");
 };
return "";
}
public static String  _service_destroy() throws Exception{
int _loopindex = 0;
// Set first so that state changes caused by the shutdown only log errors instead of reconnecting.
_stoprequested = anywheresoftware.b4a.keywords.Common.True;
try { if (_btadmin.IsEnabled()) { 
_btadmin.Disable();};
if (_serial.IsEnabled()) { 
_serial.Disconnect();};
_servicestate = _stateoff;
// wait for the adapter to report that it is off
{
final int step5 = 1;
final int limit5 = (int) (20);
_loopindex = (int) (0) ;
// Checks _btstate up to 21 times (index 0 to 20), calling Delay(250) between checks; it returns
// with _servicestate at _stateoff as soon as the adapter reports OFF, otherwise _servicestate ends
// as _stateon.
for (;_loopindex <= limit5 ;_loopindex = _loopindex + step5 ) {
if (_btstate==_btadmin.STATE_OFF) { 
return "";};
_delay((long) (250));
 }
};
_servicestate = _stateon;
 } 
       catch (Exception e17) {
			processBA.setLastException(e17);
_servicestate = _statestopped;
_addtoerrorlog("Stop Error");
 };
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
_servicestate = _statestopped;
_stoprequested = anywheresoftware.b4a.keywords.Common.False;
// Every start re-reads main's device list and begins again at the first device.
_devicelist = mostCurrent._main._devicelist;
_deviceindex = (int) (0);
return "";
}
}
