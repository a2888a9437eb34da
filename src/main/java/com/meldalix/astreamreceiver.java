/*
 * Receives files and commands over a TCP socket and passes them to a target module's sub named in
 * Initialize. _initialize stores the target, receive folder and credentials, then starts listening
 * on the given port. _server_newconnection adopts a single client, resets the authorisation flag
 * and feeds the socket into AsyncStreams in prefix mode. A text message carrying the expected user
 * and password marks the connection authorised and is forwarded as a command or a file path. A
 * pushed stream is moved to index.html in the receive folder only when the connection is
 * authorised.
 */
package com.meldalix;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ServiceHelper;

public class astreamreceiver extends android.app.Service{
	public static class astreamreceiver_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			android.content.Intent in = new android.content.Intent(context, astreamreceiver.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			context.startService(in);
		}

	}
    /**
     * Cleared in onDestroy, after which _addtoerrorlog can no longer reach the main module.
     */
    static astreamreceiver mostCurrent;
	public static BA processBA;
    private ServiceHelper _service;
    public static Class<?> getObject() {
		return astreamreceiver.class;
	}
    @Override
	public void onCreate() {
        
        super.onCreate();
        mostCurrent = this;
        // The static processBA makes this set-up run once per process.
        if (processBA == null) {
		    processBA = new BA(this, null, null, "com.meldalix", "com.meldalix.astreamreceiver");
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
			processBA.raiseEvent2(null, true, "CREATE", true, "com.meldalix.astreamreceiver", processBA, _service, anywheresoftware.b4a.keywords.Common.Density);
		}
        if (ServiceHelper.StarterHelper.startFromServiceCreate(processBA, true)) {
            processBA.setActivityPaused(false);
            BA.LogInfo("*** Service (astreamreceiver) Create ***");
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
	    // A deferred start raises service_create inside the queued runnable before handleStart.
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
                                BA.LogInfo("** Service (astreamreceiver) Create **");
                                processBA.raiseEvent(null, "service_create");
							handleStart(intent);
                                ServiceHelper.StarterHelper.removeWaitForLayout();
                            }
            });
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		return android.app.Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        
    }
    /**
     * Unwraps an intent that arrived through the nested broadcast receiver, so service_start sees
     * the original broadcast.
     */
    private void handleStart(android.content.Intent intent) {
    	
    	
        BA.LogInfo("** Service (astreamreceiver) Start **");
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
        BA.LogInfo("** Service (astreamreceiver) Destroy **");
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
    }

@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		return null;
	}
public anywheresoftware.b4a.keywords.Common __c = null;
public com.meldalix.main _main = null;
public com.meldalix.adstarter _adstarter = null;
public com.meldalix.encryption _encryption = null;
public com.meldalix.adsbluetoothservice _adsbluetoothservice = null;
public com.meldalix.httputils2service _httputils2service = null;
public com.meldalix.statemanager _statemanager = null;
public com.meldalix.textfunctions _textfunctions = null;
public com.meldalix.atpfunctions _atpfunctions = null;
public com.meldalix.icons _icons = null;
public com.meldalix.setimage _setimage = null;
public static anywheresoftware.b4a.randomaccessfile.AsyncStreams _astreams = null;
public static anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper _serversocket = null;
public static anywheresoftware.b4a.objects.SocketWrapper _clientsocket = null;
/**
 * Static state shared by all subs; _authorised belongs to the current client connection only and
 * is reset on each new connection.
 */
public static boolean _listening = false;
public static boolean _authorised = false;
public static String _receivefolder = "";
public static Object _targetmodule = null;
public static String _targetsub = "";
public static String _username = "";
public static String _password = "";
public static String  _addtoerrorlog(String _errormsg) throws Exception{
anywheresoftware.b4a.keywords.Common.CallSubNew2(processBA,(Object)(mostCurrent._main.getObject()),"AddToELog",(Object)(_errormsg));
return "";
}
/**
 * Example "report.txt>user>pw>F": type F is not a command type, so the name is checked against the
 * receive folder and the target sub gets "F>0" and the combined path.
 */
public static String  _astreams_newdata(byte[] _buffer) throws Exception{
String _s = "";
String[] _lines = null;
_s = anywheresoftware.b4a.keywords.Common.BytesToString(_buffer,(int) (0),_buffer.length,"UTF8");
 // message: name>user>password>type
_lines = anywheresoftware.b4a.keywords.Common.Regex.Split(">",_s);
// Messages with fewer than four fields are dropped silently, and so are messages whose user or
// password does not match; extra fields beyond the fourth are ignored.
if (_lines.length>=4) { 
if (_lines[(int) (1)].equals(_username)) { 
if (_lines[(int) (2)].equals(_password)) { 
 // a pushed file is taken only on a connection that has given the user and password
_authorised = anywheresoftware.b4a.keywords.Common.True;
if (_lines[(int) (3)].toUpperCase().equals("I") || _lines[(int) (3)].toUpperCase().equals("B") || _lines[(int) (3)].toUpperCase().equals("M") || _lines[(int) (3)].toUpperCase().equals("D") || _lines[(int) (3)].toUpperCase().equals("MR") || _lines[(int) (3)].toUpperCase().equals("W") || _lines[(int) (3)].toUpperCase().equals("S")) { 
// For the command types the first field goes to the target sub unchanged, with the type plus ">0"
// as the first argument.
anywheresoftware.b4a.keywords.Common.CallSubNew3(processBA,_targetmodule,_targetsub,_lines[(int) (3)]+">0",(Object)(_lines[(int) (0)]));
 }else if (_isinreceivefolder(_receivefolder,_lines[(int) (0)])) {
anywheresoftware.b4a.keywords.Common.CallSubNew3(processBA,_targetmodule,_targetsub,_lines[(int) (3)]+">0",(Object)(anywheresoftware.b4a.keywords.Common.File.Combine(_receivefolder,_lines[(int) (0)])));
 };
};
 };
 };
return "";
}
/**
 * Resolves both paths canonically, so "../x" under /data/recv gives /data/x and is rejected, while
 * "sub/a.txt" stays inside. The trailing separator keeps /data/recv2 from matching /data/recv.
 * Empty names and IO errors return false.
 */
private static boolean _isinreceivefolder(String _folder,String _name) {
if (_name == null || _name.length() == 0) {
return false;
}
try {
String _base = new java.io.File(_folder, "").getCanonicalPath();
String _target = new java.io.File(_folder, _name).getCanonicalPath();
if (!_base.endsWith(java.io.File.separator)) {
_base = _base + java.io.File.separator;
}
return _target.startsWith(_base);
} catch (java.io.IOException e) {
return false;
}
}
/**
 * Called with the folder and name where the received stream was stored. Files from unauthorised
 * connections are deleted, and no other action follows.
 */
public static String  _astreams_newstream(String _folder,String _name) throws Exception{
try { if (anywheresoftware.b4a.keywords.Common.Not(_authorised)) { 
anywheresoftware.b4a.keywords.Common.File.Delete(_folder,_name);
return "";};
// The old index.html is removed first because _movefile refuses to overwrite an existing target.
if (anywheresoftware.b4a.keywords.Common.File.Exists(_receivefolder,"index.html")) { 
anywheresoftware.b4a.keywords.Common.File.Delete(_receivefolder,"index.html");};
_movefile(_folder,_name,_receivefolder,"index.html");
anywheresoftware.b4a.keywords.Common.CallSubNew3(processBA,_targetmodule,_targetsub,"F>0",(Object)(anywheresoftware.b4a.keywords.Common.File.Combine(_receivefolder,"index.html")));
// After one file the client socket is closed, so each pushed file needs a new connection and a new
// authorising message.
_clientsocket.Close();
 } 
       catch (Exception e13) {
			processBA.setLastException(e13);
// Any failure in move, notify or close is logged and swallowed, so the service keeps running.
anywheresoftware.b4a.keywords.Common.Log("AStreamReceiver, NewStream: "+anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
 };
return "";
}
/**
 * Must run after _process_globals has created the socket objects; it starts listening immediately.
 */
public static String  _initialize(com.meldalix.astreamreceiver._asrinitinfo _id) throws Exception{
_targetmodule = _id.TargetModule;
_targetsub = _id.TargetSub;
_receivefolder = _id.ReceiveFolder;
_username = _id.UN;
_password = _id.PW;
_serversocket.Initialize(processBA,_id.Port,"Server");
_serversocket.Listen();
_listening = anywheresoftware.b4a.keywords.Common.True;
return "";
}
public static String  _process_globals() throws Exception{
_astreams = new anywheresoftware.b4a.randomaccessfile.AsyncStreams();
_serversocket = new anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper();
_clientsocket = new anywheresoftware.b4a.objects.SocketWrapper();
_listening = false;
_authorised = false;
_receivefolder = "";
_targetmodule = new Object();
_targetsub = "";
_username = "";
_password = "";
return "";
}
/**
 * Returns false when any argument is null, the source is missing, the target already exists or
 * both paths are equal; otherwise returns the result of the rename.
 */
public static boolean  _movefile(String _sourcefolder,String _sourcefilename,String _targetfolder,String _targetfilename) throws Exception{
anywheresoftware.b4a.agraham.reflection.Reflection _r = null;
String _targetfilewpath = "";
String _sourcefilewpath = "";
Object _jo = null;
Object _result = null;
if (_sourcefilename== null || _targetfilename== null || _sourcefolder== null || _targetfolder== null || anywheresoftware.b4a.keywords.Common.Not(anywheresoftware.b4a.keywords.Common.File.Exists(_sourcefolder,_sourcefilename)) || anywheresoftware.b4a.keywords.Common.File.Exists(_targetfolder,_targetfilename)) { 
return anywheresoftware.b4a.keywords.Common.False;
 };
_r = new anywheresoftware.b4a.agraham.reflection.Reflection();
_targetfilewpath = "";
_sourcefilewpath = "";
_targetfilewpath = anywheresoftware.b4a.keywords.Common.File.Combine(_targetfolder,_targetfilename);
_sourcefilewpath = anywheresoftware.b4a.keywords.Common.File.Combine(_sourcefolder,_sourcefilename);
if ((_targetfilewpath).equals(_sourcefilewpath) == false) { 
_jo = new Object();
 // moves the file with java.io.File.renameTo
_jo = _r.CreateObject2("java.io.File",new Object[]{(Object)(_targetfilewpath)},new String[]{"java.lang.String"});
_r.Target = _r.CreateObject2("java.io.File",new Object[]{(Object)(_sourcefilewpath)},new String[]{"java.lang.String"});
_result = _r.RunMethod4("renameTo",new Object[]{_jo},new String[]{"java.io.File"});
return BA.ObjectToBoolean(_result);
 };
return anywheresoftware.b4a.keywords.Common.False;
}
public static String  _server_newconnection(boolean _success,anywheresoftware.b4a.objects.SocketWrapper _clientsocket1) throws Exception{
if (_success) { 
// Closing the previous client first means only one connection is served at a time; a new client
// replaces the old one.
_clientsocket.Close();
_clientsocket = _clientsocket1;
_authorised = anywheresoftware.b4a.keywords.Common.False;
// The output stream is null, so the connection only receives. Setting StreamFolder makes pushed
// streams land in the receive folder before NewStream moves them.
_astreams.InitializePrefix(processBA,_clientsocket.getInputStream(),anywheresoftware.b4a.keywords.Common.False,(java.io.OutputStream)(anywheresoftware.b4a.keywords.Common.Null),"AStreams");
_astreams.StreamFolder = _receivefolder;
// Listens again so the next connection can be accepted.
_serversocket.Listen();
 }else {
_addtoerrorlog("Astreamreceiver Connection failed");
 };
return "";
}
public static String  _service_create() throws Exception{
return "";
}
public static String  _service_destroy() throws Exception{
_serversocket.Close();
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
return "";
}
public static String  _stop() throws Exception{
// Closes the server socket without touching an open client connection.
_serversocket.Close();
_listening = anywheresoftware.b4a.keywords.Common.False;
return "";
}
/**
 * Holds the settings passed to _initialize; UN and PW are compared field by field with the user
 * and password in incoming messages.
 */
public static class _asrinitinfo{
public boolean IsInitialized;
public Object TargetModule;
public String TargetSub;
public String ReceiveFolder;
public int Port;
public String UN;
public String PW;
public void Initialize() {
IsInitialized = true;
TargetModule = new Object();
TargetSub = "";
ReceiveFolder = "";
Port = 0;
UN = "";
PW = "";
}
@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}}
}
