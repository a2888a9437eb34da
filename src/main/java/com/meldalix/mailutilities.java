/*
 * Sends one email at a time over SMTP and reports the outcome to a caller-chosen target sub.
 * _initialize stores the callback target and sub, sets up the SMTP wrapper's server, auth method
 * and encryption from option constants in main, and prepares a disabled timer. _sendmail fills
 * recipients, subject, body and an optional attachment, starts the send, stamps the time and
 * enables the timer. Then either the Mail_MessageSent event or a StatusTimer tick moves _status.
 * MessageSent stops the timer and passes the message tag and status to the target, while a tick
 * only marks and logs "TimeOut". Log lines go to main's AddToELog sub.
 */
package com.meldalix;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.net.SMTPWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;

import java.lang.reflect.Method;
import java.util.HashMap;

public class mailutilities extends B4AClass.ImplB4AClass implements BA.SubDelegator{
/**
 * Shared by every instance; it is filled from this class's methods by the first instance that
 * initializes.
 */
private static HashMap<String, Method> htSubs;
public Common __c = null;
public SMTPWrapper _smtpwrapper=null;
public String _status="";
public Timer _statustimer=null;
public int _timeoutmillis=0;
public Object _callbacktarget=null;
public String _callbacksub="";
public String _messagetag="";
public long _senttime=0L;
public main _main = null;
public adstarter _adstarter = null;
public encryption _encryption = null;
public adsbluetoothservice _adsbluetoothservice = null;
public httputils2service _httputils2service = null;
public statemanager _statemanager = null;
public textfunctions _textfunctions = null;
public atpfunctions _atpfunctions = null;
public astreamreceiver _astreamreceiver = null;
public icons _icons = null;
public setimage _setimage = null;

/**
 * Builds this instance's BA only once, then runs _class_globals, by reflection in shell mode or as
 * an event otherwise. Each _initialize call therefore replaces the SMTP wrapper and timer with new
 * objects.
 */
private void innerInitialize(BA _ba) throws Exception {
    if (ba == null) {
        ba = new BA(_ba, this, htSubs, "com.meldalix.mailutilities");
        if (htSubs == null) {
            ba.loadHtSubs(this.getClass());
            htSubs = ba.htSubs;
        }
        
    }
    if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", mailutilities.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
}

public String  _logmessage(String _msg) throws Exception{
__c.CallSubNew2(ba,(Object)(_main.getObject()),"AddToELog",(Object)(_msg));
return "";
}
public String  _getstatus() throws Exception{
return _status;
}
public String  _class_globals() throws Exception{
_smtpwrapper = new SMTPWrapper();
_status = "Idle";
_statustimer = new Timer();
// 60000 ms, so a send with no MessageSent event within 60 seconds is marked "TimeOut".
_timeoutmillis = (int) (60000);
_callbacktarget = new Object();
_callbacksub = "";
_messagetag = "";
_senttime = 0L;
return "";
}
public String  _initialize(BA _ba,String _server,int _port,int _encryption,int _authentication,String _username,String _password,Object _callbackobject,String _callbacksubname) throws Exception{
innerInitialize(_ba);
int switchVar = 0;
_callbacktarget = _callbackobject;
_callbacksub = _callbacksubname;
// The "Mail" event prefix is what routes the wrapper's completion event to _mail_messagesent.
_smtpwrapper.Initialize(_server,_port,_username,_password,"Mail");
// map the authentication option to the SMTP auth method
switchVar = BA.switchObjectToInt(_authentication,_main._auth_auth_login,_main._auth_auth_plain,_main._auth_auth_cram_md5);
switch (switchVar) {
case 0: {
_smtpwrapper.setAuthMethod(_smtpwrapper.AUTH_LOGIN);
 break; }
case 1: {
_smtpwrapper.setAuthMethod(_smtpwrapper.AUTH_PLAIN);
 break; }
case 2: {
_smtpwrapper.setAuthMethod(_smtpwrapper.AUTH_CRAM_MD5);
 break; }
}
;
// map the encryption option to the SSL / StartTLS settings
switchVar = BA.switchObjectToInt(_encryption,_main._encryption_none,_main._encryption_starttls,_main._encryption_ssl);
switch (switchVar) {
case 0: {
_smtpwrapper.setUseSSL(__c.False);
_smtpwrapper.setStartTLSMode(__c.False);
 break; }
case 1: {
_smtpwrapper.setUseSSL(__c.False);
_smtpwrapper.setStartTLSMode(__c.True);
 break; }
case 2: {
_smtpwrapper.setUseSSL(__c.True);
_smtpwrapper.setStartTLSMode(__c.False);
 break; }
}
;
// The "StatusTimer" event name binds ticks to _statustimer_tick. The timer stays off until
// _sendmail starts a send.
_statustimer.Initialize(ba,"StatusTimer",(long) (_timeoutmillis));
_statustimer.setEnabled(__c.False);
return "";
}
/**
 * Runs in both cases, including after a timeout, so a late result still replaces "TimeOut" and
 * reaches the callback.
 */
public String  _mail_messagesent(boolean _success) throws Exception{
if (_success) { 
_logmessage("EMail send OK");
if ((_status).equals("TimeOut")) { 
// For example, a send stamped at 10000 ms and an event at 72500 ms logs 62.5 seconds.
_logmessage("MessageSent after timeout: "+BA.NumberToString(((__c.DateTime.getNow()-_senttime)/(double)1000))+" seconds");
 };
_status = "Sent OK";
_statustimer.setEnabled(__c.False);
// CallSubDelayed3 queues the call, so the target receives the tag of the latest _sendmail only
// after this handler returns.
__c.CallSubDelayed3(ba,_callbacktarget,_callbacksub,_messagetag,_status);
 }else {
_logmessage("EMail send failed: "+__c.LastException(getActivityBA()).getMessage());
_status = "Failed";
_statustimer.setEnabled(__c.False);
__c.CallSubDelayed3(ba,_callbacktarget,_callbacksub,_messagetag,_status+": "+__c.LastException(getActivityBA()).getMessage());
 };
return "";
}
/**
 * Returns false, without touching the wrapper, when all three recipient lists are empty. Otherwise
 * it returns true as soon as the send is started, which says nothing about delivery.
 */
public boolean  _sendmail(List _tolist,List _cclist,List _bcclist,String _subject,String _body,String _attachmentdir,String _attachmentname,String _mtag,String _adminsender) throws Exception{
boolean _ret = false;
int _i = 0;
_messagetag = _mtag;
if (_tolist.getSize()==0 && _cclist.getSize()==0 && _bcclist.getSize()==0) { 
_ret = __c.False;
 }else {
if (_tolist.getSize()!=0) { 
{
final int step4 = 1;
final int limit4 = (int) (_tolist.getSize()-1);
 for (_i = (int) (0) ; (step4 > 0 && _i <= limit4) || (step4 < 0 && _i >= limit4); _i = ((int)(0 + _i + step4)) ) {
_smtpwrapper.getTo().Add(_tolist.Get(_i));
 }
};
 };
if (_cclist.getSize()!=0) { 
{
final int step8 = 1;
final int limit8 = (int) (_cclist.getSize()-1);
 for (_i = (int) (0) ; (step8 > 0 && _i <= limit8) || (step8 < 0 && _i >= limit8); _i = ((int)(0 + _i + step8)) ) {
_smtpwrapper.getCC().Add(_cclist.Get(_i));
 }
};
 };
if (_bcclist.getSize()!=0) { 
{
final int step12 = 1;
final int limit12 = (int) (_bcclist.getSize()-1);
 for (_i = (int) (0) ; (step12 > 0 && _i <= limit12) || (step12 < 0 && _i >= limit12); _i = ((int)(0 + _i + step12)) ) {
_smtpwrapper.getBCC().Add(_bcclist.Get(_i));
 }
};
 };
// An empty adminsender leaves the wrapper's current Sender unchanged.
if ((_adminsender).equals("") == false) { 
_smtpwrapper.Sender = _adminsender;
 };
_smtpwrapper.setSubject(_subject);
_smtpwrapper.setBody(_body);
try {
// The attachment is added only when the directory and name are both non-empty and the file exists.
// Any exception is stored and logged, and the mail is still sent without the attachment.
if ((_attachmentdir).equals("") == false && (_attachmentname).equals("") == false && __c.File.Exists(_attachmentdir,_attachmentname)) { 
_smtpwrapper.AddAttachment(_attachmentdir,_attachmentname);
 };
 } 
       catch (Exception e) {
			ba.setLastException(e);
logAttachFailure();
 };
_smtpwrapper.Send(ba);
// _mail_messagesent reads this time to report how late a result came after a timeout.
_senttime = __c.DateTime.getNow();
_status = "Sent";
// the timer flags the send as timed out if no MessageSent event arrives in time
_statustimer.setEnabled(__c.True);
_ret = __c.True;
 };
return _ret;
}
/**
 * Reads the exception stored just before this call in _sendmail.
 */
private void logAttachFailure() throws Exception{
_logmessage("EMail Attach failed: "+__c.LastException(getActivityBA()).getMessage());
}
/**
 * Turns the timer off so it fires at most once per send. The caller is not notified here; only
 * MessageSent calls back.
 */
public String  _statustimer_tick() throws Exception{
_status = "TimeOut";
_statustimer.setEnabled(__c.False);
_logmessage("EMail send timed out");
return "";
}

@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
// Only INITIALIZE is dispatched by name. The numeric arguments are unboxed through Number, so any
// boxed numeric type is accepted.
if (BA.fastSubCompare(sub, "INITIALIZE"))
	return _initialize((BA) args[0], (String) args[1], ((Number) args[2]).intValue(), ((Number) args[3]).intValue(), ((Number) args[4]).intValue(), (String) args[5], (String) args[6], args[7], (String) args[8]);
return BA.SubDelegator.SubNotFound;
}
}
