/*
 * Static code module that records the outcome of SMS sends in _smsstatus and forwards log text to
 * main's AddToELog sub. Its activity lifecycle, globals and delivery handlers do nothing.
 */
package com.meldalix;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.IntentWrapper;

public class textfunctions extends Object{
/**
 * A single instance is created when the class loads. _logmessage reads main through its _main
 * field.
 */
private static textfunctions mostCurrent = new textfunctions();
public static String _smsstatus="";
public Common __c = null;
public main _main = null;
public adstarter _adstarter = null;
public encryption _encryption = null;
public adsbluetoothservice _adsbluetoothservice = null;
public httputils2service _httputils2service = null;
public statemanager _statemanager = null;
public atpfunctions _atpfunctions = null;
public astreamreceiver _astreamreceiver = null;
public icons _icons = null;
public setimage _setimage = null;

public static Object getObject() {
    // A code module has no instance object to return, so this always throws.
    throw new RuntimeException("Code module does not support this method.");
}
public static String  _activity_create(BA _ba,boolean _firsttime) throws Exception{
return "";
}
public static String  _activity_pause(BA _ba,boolean _userclosed) throws Exception{
return "";
}
public static String  _activity_resume(BA _ba) throws Exception{
return "";
}
public static String  _globals(BA _ba) throws Exception{
return "";
}
public static String  _logmessage(BA _ba,String _msg) throws Exception{
// Uses the process-level BA when there is one, and falls back to the BA it was given.
BA processBA = _ba.processBA != null ? _ba.processBA : _ba;
Common.CallSubNew2(processBA,(Object)(mostCurrent._main.getObject()),"AddToELog",(Object)(_msg));
return "";
}
public static String  _pe_smsdelivered(BA _ba,String _phonenumber,IntentWrapper _intentdata) throws Exception{
return "";
}
public static String  _pe_smssentstatus(BA _ba,boolean _success,String _errorcodenumber,String _errorcodedescription,IntentWrapper _intentdata) throws Exception{
// Only the success flag is used; the error code, description and intent do not affect the status.
if (_success) { 
_smsstatus = "OK";
 }else {
_smsstatus = "Failed";
 };
return "";
}
public static String  _process_globals() throws Exception{
// An empty value means no SMS result has arrived yet.
_smsstatus = "";
return "";
}
}
