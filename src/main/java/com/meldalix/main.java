/*
 * Runs the app's only activity and holds the settings that every other module reads as statics.
 * onCreate builds the process-wide BA once, runs each listed module's _process_globals once, then
 * raises activity_create. On the first create, _activity_create reads system/config.txt into the
 * static fields and starts adstarter. It then starts each optional part whose setting is present:
 * ATP requests, the stream receiver, GPS and the mailing of the error log. Those parts report back
 * through the callback subs below, which log, play a downloaded file or append to errorlog.txt
 * through _addtoelog.
 */
package com.meldalix;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

/**
 * The static fields outlive any one activity instance, so a recreated activity reuses processBA
 * and the settings read on the first create.
 */
public class main extends android.app.Activity{
	/**
	 * Set to the newest instance in onCreate and onResume; static subs reach the video view
	 * through it.
	 */
	public static main mostCurrent;
	public static BA processBA;
	BA activityBA;
	/**
	 * True only until the first onCreate has raised its event; passed as firsttime, so the config
	 * is read and the services are started once per process.
	 */
	static boolean isFirst = true;
	/**
	 * Makes initializeProcessGlobals a one-time step even if it is called again.
	 */
	static boolean processGlobalsRun = false;
    /**
     * The class object is passed as the target module when services are started and subs are
     * called.
     */
    public static Class<?> getObject() {
		return main.class;
	}
    @Override
	public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mostCurrent = this;
        // Only the first create in a process builds processBA and runs the globals; a later create
        // skips this and keeps the settings already read.
        if (processBA == null) {
		    processBA = new BA(this.getApplicationContext(), null, null, "com.meldalix", "com.meldalix.main");
            processBA.loadHtSubs(this.getClass());
            initializeProcessGlobals();
        }
        // A new activity BA is made on every create, with processBA as its parent.
        activityBA = new BA(this, null, processBA, "com.meldalix", "com.meldalix.main");
        BA.LogInfo("** Activity (main) Create, isFirst = " + isFirst + " **");
        // isFirst is cleared only after the event, so the first create sees true and every later
        // one sees false.
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
        isFirst = false;
    }
    @Override
	public void onResume() {
        super.onResume();
        mostCurrent = this;
        // The BA is marked active before the resume event is raised, so the event is raised on an
        // active BA.
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
    }
    @Override
	public void onPause() {
        super.onPause();
        BA.LogInfo("** Activity (main) Pause, UserClosed = " + isFinishing() + " **");
        // The pause event is raised before the BA is marked paused, so it is raised while the BA
        // is still active.
        processBA.raiseEvent2(null, true, "activity_pause", false, isFinishing());
        processBA.setActivityPaused(true);
    }
    /**
     * The flag is set before the calls, so a repeated call returns at once. main comes first, so
     * its folders and defaults are set before the other modules' globals run. Any exception is
     * wrapped in a RuntimeException, which fails onCreate.
     */
    public static void initializeProcessGlobals() {
        if (processGlobalsRun == false) {
		    processGlobalsRun = true;
		    try {
		        main._process_globals();
                adstarter._process_globals();
                encryption._process_globals();
                adsbluetoothservice._process_globals();
                textfunctions._process_globals();
                atpfunctions._process_globals();
                astreamreceiver._process_globals();
            } catch (Exception e) {
			    throw new RuntimeException(e);
		    }
        }
    }
/**
 * Unlike the statics, this is an instance field, so each activity gets its own view. Static subs
 * reach it as mostCurrent._videoview1.
 */
public anywheresoftware.b4a.audio.VideoViewWrapper _videoview1 = null;
/**
 * The internal files folder, set in _process_globals. The system, content and receive folders are
 * made under it.
 */
public static String _rootfolder = "";
public static String _configfile = "";
/**
 * _readconfig has no case for a KioskMode key, so this class leaves it false.
 */
public static boolean _kioskmode = false;
/**
 * Filled from the BTDevices setting in the order the names are listed. This class only appends to
 * it and never clears it.
 */
public static anywheresoftware.b4a.objects.collections.List _devicelist = null;
public static String _serverhost = "";
public static int _serverport = 0;
public static String _deviceid = "";
public static int _versioncode = 0;
public static int _streamstate = 0;
public static String _streamtag = "";
public static int _deviceflags = 0;
public static double _zoomfactor = 0;
public static int _receiveport = 0;
public static String _receiveuser = "";
public static String _receivepassword = "";
public static int _gpstype = 0;
public static String _mailserver = "";
public static int _mailport = 0;
public static int _mailencryption = 0;
public static int _mailauth = 0;
public static String _mailuser = "";
public static String _mailpassword = "";
public static String _mailsender = "";
public static String _mailto = "";
/**
 * Codes for the MailAuth and MailEncryption settings, each 0, 1 or 2. They are assigned in
 * _process_globals and stay zero until then.
 */
public static int _auth_auth_login = 0;
public static int _auth_auth_plain = 0;
public static int _auth_auth_cram_md5 = 0;
public static int _encryption_none = 0;
public static int _encryption_starttls = 0;
public static int _encryption_ssl = 0;
/**
 * Created only when GPSType is above zero, and _mail only when MailTo is set; otherwise each stays
 * null.
 */
public static com.meldalix.adsgpsfunctions _gps = null;
public static com.meldalix.mailutilities _mail = null;
public static String  _activity_create(boolean _firsttime) throws Exception{
anywheresoftware.b4a.objects.collections.List _to = null;
anywheresoftware.b4a.objects.collections.List _none = null;
com.meldalix.astreamreceiver._asrinitinfo _ii = null;
com.meldalix.adsgpsfunctions._degreespoint _centre = null;
android.util.DisplayMetrics _dm = null;
 // the full-screen video view that plays the campaign; its errors reach VideoView1_Error
mostCurrent._videoview1 = new anywheresoftware.b4a.audio.VideoViewWrapper();
// The event prefix "VideoView1" routes the view's events to subs of that name.
mostCurrent._videoview1.Initialize(mostCurrent.activityBA,"VideoView1");
// The view is set before the first-time check, so a recreated activity still gets a screen.
mostCurrent.setContentView(mostCurrent._videoview1.getObject());
uk.co.jalmevik.b4a.media.MediaPlayer.VideoViewOnErrorListener.SetOnErrorListener(mostCurrent._videoview1,processBA,"VideoView1");
// A later create needs only the new view. Returning here keeps the services and requests from
// being started a second time.
if (Common.Not(_firsttime)) { 
return "";};
 // the settings are read once; each part starts only when its settings are given
Common.File.MakeDir(_rootfolder,"system");
_readconfig();
// adstarter is started whatever the config says.
Common.StartService(processBA,(Object)(adstarter.getObject()));
if ((_serverhost).equals("") == false) { 
// Initialise is posted with main as the callback target and the server host. The Info request
// below is posted after it.
Common.CallSubDelayed3(processBA,(Object)(atpfunctions.getObject()),"Initialise",(Object)(main.getObject()),(Object)(_serverhost));
// Type 1 "Info" carries no file. Its outcome reaches LocalStart or ATPJobDone.
_atprequest((int) (1),"Info","");
 };
// Received data is saved in <rootfolder>/receive, and results go to Receiver_Result.
if (_receiveport>0) { 
Common.File.MakeDir(_rootfolder,"receive");
_ii = new com.meldalix.astreamreceiver._asrinitinfo();
_ii.Initialize();
_ii.TargetModule = main.getObject();
_ii.TargetSub = "Receiver_Result";
_ii.ReceiveFolder = Common.File.Combine(_rootfolder,"receive");
_ii.Port = _receiveport;
_ii.UN = _receiveuser;
_ii.PW = _receivepassword;
Common.CallSubDelayed2(processBA,(Object)(astreamreceiver.getObject()),"Initialize",(Object)(_ii));
 };
if (_gpstype>0) { 
// The screen's width and height in pixels are handed to the GPS functions, along with an
// initialized centre point and GPS_Data as the target sub.
_dm = BA.applicationContext.getResources().getDisplayMetrics();
_centre = new com.meldalix.adsgpsfunctions._degreespoint();
_centre.Initialize();
_gps = new com.meldalix.adsgpsfunctions();
_gps._initialize(processBA,_dm.widthPixels,_dm.heightPixels,_centre,(int) (0),1,(int) (1),0,(Object)(main.getObject()),"GPS_Data",_gpstype);
 };
// On every first start with MailTo set, the current errorlog.txt is sent to that one address, and
// the result goes to Mail_Result.
if ((_mailto).equals("") == false) { 
_mail = new com.meldalix.mailutilities();
_mail._initialize(processBA,_mailserver,_mailport,_mailencryption,_mailauth,_mailuser,_mailpassword,(Object)(main.getObject()),"Mail_Result");
_to = new anywheresoftware.b4a.objects.collections.List();
_to.Initialize();
_to.Add((Object)(_mailto));
_none = new anywheresoftware.b4a.objects.collections.List();
_none.Initialize();
_mail._sendmail(_to,_none,_none,"Error log "+_deviceid,"The error log of "+_deviceid+" is attached.",_rootfolder+"/system","errorlog.txt","ErrorLog",_mailsender);
 };
return "";
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
return "";
}
public static String  _activity_resume() throws Exception{
return "";
}
/**
 * The file is opened with append set to true, so each call adds one line. The writer is closed
 * every time, so the file is complete after each message. For example, "ATP Info failed: 500" is
 * stored as the date, the time, then that text.
 */
public static String  _addtoelog(String _msg) throws Exception{
anywheresoftware.b4a.objects.streams.File.TextWriterWrapper _tw = null;
long _now = 0L;
 // appends a dated line to the error log in <rootfolder>/system
Common.File.MakeDir(_rootfolder,"system");
_now = Common.DateTime.getNow();
_tw = new anywheresoftware.b4a.objects.streams.File.TextWriterWrapper();
_tw.Initialize((java.io.OutputStream)(Common.File.OpenOutput(_rootfolder+"/system","errorlog.txt",Common.True).getObject()));
_tw.WriteLine(Common.DateTime.Date(_now)+" "+Common.DateTime.Time(_now)+" "+_msg);
_tw.Close();
return "";
}
/**
 * If the job succeeds and names a file, that file replaces whatever is playing and starts at once.
 * If it succeeds without a file, it is only logged. If it fails, a line such as "ATP Info failed:
 * 500" goes to the error log.
 */
public static String  _atpjobdone(com.meldalix.main._atpreturn _result) throws Exception{
Common.Log("ATPJobDone "+_result.Name+" "+_result.Code+" "+_result.FileName);
if (_result.Success && (_result.FileName).equals("") == false) { 
mostCurrent._videoview1.LoadVideo(_result.Path,_result.FileName);
mostCurrent._videoview1.Play();
 }else if (Common.Not(_result.Success)) { 
_addtoelog("ATP "+_result.Name+" failed: "+_result.Code);
 };
return "";
}
/**
 * The request is packed into a _requestinfo and posted to atpfunctions.MakeRequest, so it runs
 * later, not inside this call. Parameter1 carries the file name. Files are saved in the content
 * folder. This class uses type 1 for "Info" and type 2 for "Campaign".
 */
public static String  _atprequest(int _type,String _name,String _file) throws Exception{
com.meldalix.main._requestinfo _ri = null;
 // files from the server are saved in <rootfolder>/content
Common.File.MakeDir(_rootfolder,"content");
_ri = new com.meldalix.main._requestinfo();
_ri.Initialize();
_ri.RequestType = _type;
_ri.RequestName = _name;
_ri.Parameter1 = _file;
_ri.Dir = Common.File.Combine(_rootfolder,"content");
Common.CallSubDelayed2(processBA,(Object)(atpfunctions.getObject()),"MakeRequest",(Object)(_ri));
return "";
}
/**
 * Depends on _gps having been created, which happens only when GPSType is above zero. The log
 * shows position Y before X, then the pixel position as X,Y.
 */
public static String  _gps_data(int _source,String _sentence) throws Exception{
_gps._parsenmeasentence(_sentence,0,0);
Common.Log("Position "+BA.NumberToString(_gps._gpsposition.Y)+","+BA.NumberToString(_gps._gpsposition.X)+" "+_gps._statustext+" pixel "+BA.NumberToString(_gps._userpixels.X)+","+BA.NumberToString(_gps._userpixels.Y));
return "";
}
/**
 * A campaign file is requested, as type 2, only when the reply names one; an empty Campaign is
 * only logged.
 */
public static String  _localstart(com.meldalix.main._localinfo _info) throws Exception{
Common.Log("LocalStart "+_info.Server+" "+_info.Customer+" "+_info.Campaign);
if ((_info.Campaign).equals("") == false) { 
_atprequest((int) (2),"Campaign",_info.Campaign);};
return "";
}
public static String  _mail_result(String _tag,String _status) throws Exception{
Common.Log("Mail "+_tag+": "+_status);
return "";
}
/**
 * Called once per process from initializeProcessGlobals. It sets every setting to its default
 * before _readconfig overrides any of them. For example, MailPort is 25 unless the config gives
 * another value. getPackageInfo may throw, and that aborts the initialization.
 */
public static String  _process_globals() throws Exception{
android.content.pm.PackageManager _pm = BA.applicationContext.getPackageManager();
_rootfolder = Common.File.getDirInternal();
_configfile = "config.txt";
_kioskmode = Common.False;
_devicelist = new anywheresoftware.b4a.objects.collections.List();
_devicelist.Initialize();
_serverhost = "";
_serverport = (int) (0);
_deviceid = "";
_versioncode = _pm.getPackageInfo(BA.applicationContext.getPackageName(),0).versionCode;
_streamstate = (int) (0);
_streamtag = "";
 // 1: internal GPS, 4: Bluetooth
_deviceflags = (int) (0);
if (_pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS)) { 
// With both features present, the flags add up to 1+4=5.
_deviceflags = (int) (_deviceflags+1);};
if (_pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH)) { 
_deviceflags = (int) (_deviceflags+4);};
_zoomfactor = 1;
_receiveport = (int) (0);
_receiveuser = "";
_receivepassword = "";
_gpstype = (int) (0);
_mailserver = "";
_mailport = (int) (25);
_mailencryption = (int) (0);
_mailauth = (int) (0);
_mailuser = "";
_mailpassword = "";
_mailsender = "";
_mailto = "";
_auth_auth_login = (int) (0);
_auth_auth_plain = (int) (1);
_auth_auth_cram_md5 = (int) (2);
_encryption_none = (int) (0);
_encryption_starttls = (int) (1);
_encryption_ssl = (int) (2);
return "";
}
/**
 * Keys are matched without regard to case; values keep their case. For example, " MailPort = 587 '
 * smtp" becomes "MailPort=587'smtp", then "MailPort=587", then the pair ["MailPort","587"], which
 * case 9 stores as 587. A key that no case lists, such as KioskMode, is ignored, and a missing
 * file leaves every default in place.
 */
public static String  _readconfig() throws Exception{
anywheresoftware.b4a.objects.streams.File.TextReaderWrapper _tis = null;
String _s = "";
String[] _sa = null;
 // Key=Value lines as adstarter reads them: blanks are dropped and ' starts a comment
if (Common.File.Exists(_rootfolder+"/system",_configfile)) { 
_tis = new anywheresoftware.b4a.objects.streams.File.TextReaderWrapper();
_tis.Initialize((java.io.InputStream)(Common.File.OpenInput(_rootfolder+"/system",_configfile).getObject()));
_s = _tis.ReadLine();
// ReadLine gives null at the end of the file, which ends the loop.
while (_s != null) {
// Character 9 is a tab. Spaces inside a value are removed too, so "a b" is stored as "ab".
_s = _s.replace(" ","").replace(BA.ObjectToString(Common.Chr((int) (9))),"");
// For "'KioskMode=yes" the first part is empty, so the commented-out line yields no key.
_sa = Common.Regex.Split("'",_s);
if (_sa.length>0) { 
_s = _sa[(int) (0)];};
_sa = Common.Regex.Split("=",_s);
// A line with no '=', or with a value that itself contains '=', does not split into exactly two
// parts and is skipped.
if (_sa.length==2) { 
switch (BA.switchObjectToInt(_sa[(int) (0)].toLowerCase(),"serverhost","serverport","deviceid","receiveport","receiveuser","receivepassword","gpstype","btdevices","mailserver","mailport","mailencryption","mailauth","mailuser","mailpassword","mailsender","mailto")) {
case 0: 
_serverhost = _sa[(int) (1)];
 break;
case 1: 
// Numbers are parsed as doubles and truncated, so "80.9" gives 80. A value that is not a number
// throws out of _activity_create.
_serverport = (int)(Double.parseDouble(_sa[(int) (1)]));
 break;
case 2: 
_deviceid = _sa[(int) (1)];
 break;
case 3: 
_receiveport = (int)(Double.parseDouble(_sa[(int) (1)]));
 break;
case 4: 
_receiveuser = _sa[(int) (1)];
 break;
case 5: 
_receivepassword = _sa[(int) (1)];
 break;
case 6: 
_gpstype = (int)(Double.parseDouble(_sa[(int) (1)]));
 break;
case 7: 
// Names separated by commas are appended in order. For example, "GPS1,GPS2" adds two entries.
for (String _name : Common.Regex.Split(",",_sa[(int) (1)])) {
_devicelist.Add((Object)(_name));
 }
 break;
case 8: 
_mailserver = _sa[(int) (1)];
 break;
case 9: 
_mailport = (int)(Double.parseDouble(_sa[(int) (1)]));
 break;
case 10: 
_mailencryption = (int)(Double.parseDouble(_sa[(int) (1)]));
 break;
case 11: 
_mailauth = (int)(Double.parseDouble(_sa[(int) (1)]));
 break;
case 12: 
_mailuser = _sa[(int) (1)];
 break;
case 13: 
_mailpassword = _sa[(int) (1)];
 break;
case 14: 
_mailsender = _sa[(int) (1)];
 break;
case 15: 
_mailto = _sa[(int) (1)];
 break;
}
 };
_s = _tis.ReadLine();
 }
;
_tis.Close();
 };
return "";
}
public static String  _receiver_result(String _status,String _data) throws Exception{
Common.Log("Received "+_status+" "+_data);
return "";
}
public static String  _updateegg(String _progress) throws Exception{
Common.Log("Download "+_progress);
return "";
}
/**
 * The two codes from the player are written to the error log. The sub returns True to the error
 * listener.
 */
public static boolean  _videoview1_error(int _what,int _extra) throws Exception{
_addtoelog("Video error "+BA.NumberToString(_what)+", "+BA.NumberToString(_extra));
return Common.True;
}
/**
 * Filled by atpfunctions and handed to ATPJobDone. Initialize sets empty strings and Success
 * false, so an unfilled result counts as a failure.
 */
public static class _atpreturn{
public boolean IsInitialized;
public boolean Success;
public String Name;
public String Code;
public String Path;
public String FileName;
public String LastModified;
public void Initialize() {
IsInitialized = true;
Success = false;
Name = "";
Code = "";
Path = "";
FileName = "";
LastModified = "";
}
@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}}
/**
 * Fields of the server's Info reply, handed to LocalStart. Only Campaign decides whether a request
 * follows.
 */
public static class _localinfo{
public boolean IsInitialized;
public String Server;
public String Customer;
public String User;
public String Password;
public String Campaign;
public String LastModified;
public void Initialize() {
IsInitialized = true;
Server = "";
Customer = "";
User = "";
Password = "";
Campaign = "";
LastModified = "";
}
@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}}
/**
 * The request passed to atpfunctions.MakeRequest. This class sets only RequestType, RequestName,
 * Parameter1 and Dir; Initialize leaves every other field empty.
 */
public static class _requestinfo{
public boolean IsInitialized;
public int RequestType;
public String RequestName;
public String Parameter1;
public String Parameter2;
public String Parameter3;
public String FileTime;
public String Dir;
public String U;
public String P;
public void Initialize() {
IsInitialized = true;
RequestType = 0;
RequestName = "";
Parameter1 = "";
Parameter2 = "";
Parameter3 = "";
FileTime = "";
Dir = "";
U = "";
P = "";
}
@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}}
}
