/*
 * Runs a background Android service that sends one encrypted request at a time to a TCP server and
 * reports the answer back to a caller module. A caller first passes a callback module and host to
 * _initialise, then calls _makerequest, which stores the request fields and opens the socket.
 * _socket1_connected starts the async streams and _sendrequest writes the encrypted request.
 * Replies are decrypted in _astream_newdata, and any file stream ends in _astream_newstream. Every
 * outcome is raised as ATPJobDone on the callback module. A fail timer shared through static
 * fields turns a missing or stalled reply into a code 500 result, and a receive timer reports
 * transfer progress.
 */
package com.meldalix;

import android.content.Intent;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ServiceHelper;

public class atpfunctions extends android.app.Service {
	/**
	 * Forwards a broadcast to the service by wrapping the received intent in the
	 * b4a_internal_intent extra; handleStart unwraps that extra again before raising
	 * service_start.
	 */
	public static class atpfunctions_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			android.content.Intent in = new android.content.Intent(context, atpfunctions.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			context.startService(in);
		}

	}
    /**
     * Set in onCreate and cleared in onDestroy. The static subs reach main and encryption through
     * it, so they need the service to be created first.
     */
    static atpfunctions mostCurrent;
	/**
	 * Makes a run of failed connects log only one start line and one end line, not one line per
	 * attempt.
	 */
	public static boolean connectError=false;
	public static boolean isInitialised=false;
	public static String connectHost="";
	public static boolean socketConnected=false;
	public static anywheresoftware.b4a.objects.SocketWrapper socket;
	public static anywheresoftware.b4a.randomaccessfile.AsyncStreams streams;
	/**
	 * Holds parameter1 of the last sent request. An incoming file is accepted only if its name
	 * matches the last path segment of this value, and it is cleared once a file is accepted.
	 */
	public static String pendingFilePath="";
	public static boolean fileNameMatches=false;
	/**
	 * Module whose LocalStart, ATPJobDone and UpdateEgg subs receive every result and progress
	 * update.
	 */
	public static Object callbackModule;
	/**
	 * Watchdog for the current request. While it is enabled, a stream error triggers a reconnect,
	 * and its tick reports failure if no reply or no file progress arrived.
	 */
	public static anywheresoftware.b4a.objects.Timer failTimer;
	public static int failInterval=0;
	/**
	 * Sentinel timeout passed to _resetfailtimer to leave the fail timer disabled.
	 */
	public static int _stop=0;
	/**
	 * Byte count seen at the previous fail-timer tick. It is compared with the live count to
	 * detect a stalled file transfer.
	 */
	public static long lastStreamReceived=0;
	/**
	 * True between a file header reply and either the file stream's arrival or a timeout.
	 */
	public static boolean awaitingStream=false;
	public static anywheresoftware.b4a.objects.Timer receiveTimer;
	public static int receiveInterval=0;
	public static String progressText="";
	public static int requestType=0;
	public static String requestName="";
	public static String parameter1="";
	public static String parameter2="";
	public static String parameter3="";
	public static String fileTime="";
	public static String dir="";
	public static String deviceId="";
	public static String appVersion="";
	public static String userName="";
	public static String password="";
	public static String lastModified="";
	/**
	 * One shared result object, refilled and passed to ATPJobDone for every outcome. A caller that
	 * keeps the reference sees it change on the next result.
	 */
	public static main._atpreturn atpReturn;
	public static main._localinfo localInfo;

	private anywheresoftware.b4a.objects.ServiceHelper _service;
    public static BA processBA;
	public anywheresoftware.b4a.keywords.Common __c = null;
	public main _main = null;
	public adstarter _adstarter = null;
	public encryption _encryption = null;
	public adsbluetoothservice _adsbluetoothservice = null;
	public httputils2service _httputils2service = null;
	public statemanager _statemanager = null;
	public textfunctions _textfunctions = null;
	public astreamreceiver _astreamreceiver = null;
	public icons _icons = null;
	public setimage _setimage = null;

	public static Class<?> getObject() {
		return atpfunctions.class;
	}

	/**
	 * Every error path in this module logs through main's AddToELog sub and does not rethrow,
	 * except _decodedata.
	 */
	public static String  _addtoerrorlog(String _message) throws Exception{
        Common.CallSubNew2(processBA, mostCurrent._main.getObject(), "AddToELog", _message);
		return "";
	}
	/**
	 * A first failure while closing is caught below. That path closes again only if still marked
	 * connected, then applies the same reconnect rule.
	 */
	public static String  _astream_error() throws Exception{
		try {
			streams.Close();
			socketConnected = false;
			_addtoerrorlog("ATP Astream Error: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
			//the request is sent again only while it is unanswered: the fail timer runs until its answer
			if (failTimer.getEnabled()) _connectsocket(connectHost);
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP A Stream error: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
			if (socketConnected) {
				streams.Close();
				socketConnected = false;
			}
			if (failTimer.getEnabled()) _connectsocket(connectHost);
		}
		return "";
	}
	/**
	 * Splits the decrypted reply on '>' and branches on the first field. The first two match
	 * positions carry local connection settings, the next two announce a file, and the fifth
	 * carries a response code. Any other value just stops the fail timer. Any failure, including a
	 * decrypt error or a missing field, is only logged, and in that case the caller receives no
	 * ATPJobDone.
	 */
	public static String  _astream_newdata(byte[] _buffer) throws Exception{
String[] _plainarray = null;
		try {
			_plainarray = anywheresoftware.b4a.keywords.Common.Regex.Split(">", _decodedata(anywheresoftware.b4a.keywords.Common.BytesToString(_buffer,(int) (0),_buffer.length,"UTF8")));
			switch (BA.switchObjectToInt(_plainarray[0],"","","","FF","")) {
			// Settings reply: each missing trailing field falls back to an empty string, and a
			// missing LastModified falls back to "0". The fail timer stops because the exchange is
			// complete.
			case 0: case 1: {
				_resetfailtimer(_stop);
				if (_plainarray.length > 1) {
					localInfo.Server = _plainarray[1];
				} else {
					localInfo.Server = "";
				}
				if (_plainarray.length > 2) {
					localInfo.Customer = _plainarray[2];
				} else {
					localInfo.Customer = "";
				}
				if (_plainarray.length > 3) {
					// The literal "blank", compared case-insensitively, stands for an empty user
					// name or password.
					if (_plainarray[3].toLowerCase().equals("blank")) _plainarray[3] = "";
					localInfo.User = _plainarray[3];
				} else {
					localInfo.User = "";
				}
				if (_plainarray.length > 4) {
					if (_plainarray[4].toLowerCase().equals("blank")) _plainarray[4] = "";
					localInfo.Password = _plainarray[4];
				} else {
					localInfo.Password = "";
				}
				if (_plainarray.length > 5) {
					localInfo.Campaign = _plainarray[5];
				} else {
					localInfo.Campaign = "";
				}
				if (_plainarray.length > 6) {
					localInfo.LastModified = _plainarray[6];
				} else {
					localInfo.LastModified = "0";
				}
				// The stream state in main is set to 3 or -1 depending on which of the two matched
				// first-field values arrived.
				if (_plainarray[0].equals("")) {
					mostCurrent._main._streamstate = 3;
				} else {
					mostCurrent._main._streamstate = -1;
				}
				Common.CallSubNew2(processBA, callbackModule, "LocalStart", localInfo);
				} 
				break;
case 2: case 3: {
					// File header: the fail timer restarts at the full interval, so the transfer
					// gets a fresh window before the stall check in _failtimer_tick applies.
					_resetfailtimer(failInterval);
					_plainarray[1] = _plainarray[1].replace("\\","/");
					_plainarray[1] = _plainarray[1].trim();
					pendingFilePath = pendingFilePath.replace("\\","/");
					pendingFilePath = pendingFilePath.trim();
					
					// Compares only the file names after the last '/', once backslashes are turned
					// into slashes. For example, a server path with backslashes ending in a.txt
					// and a pending "files/a.txt" both reduce to "a.txt" and match.
					if (_plainarray[1].substring(_plainarray[1].lastIndexOf("/")+1).equals(pendingFilePath.substring(pendingFilePath.lastIndexOf("/")+1))) {
						fileNameMatches = true;
					} else {
						fileNameMatches = false;
					}
					// With four or more fields, field 2 is the stream tag and field 3 the
					// last-modified value. With exactly three fields, field 2 is the last-modified
					// value.
					if (_plainarray.length > 3) {
						mostCurrent._main._streamtag = _plainarray[2];
						lastModified = _plainarray[3];
					} else {
						lastModified = _plainarray[2];
					}
					// Resets the progress baseline so the first fail-timer tick of this transfer
					// compares against zero.
					lastStreamReceived = 0;
					awaitingStream = true;
					if (_plainarray[0].equals("FF")) {
						mostCurrent._main._streamstate = 4;
					} else {
						mostCurrent._main._streamstate = -1;
					}
					receiveTimer.setEnabled(true);
				} 
				break;
case 4: {
					_resetfailtimer(_stop);
					// Only the first three characters are parsed as the code. For example, "204 No
					// Content" gives 204 and succeeds, while "404 Not Found" gives 404 and fails.
					// Successful codes are 200 to 303 and 799 to 899. A field shorter than three
					// characters throws and is only logged.
					int _respcode = (int) (Double.parseDouble(_plainarray[1].substring((int) (0),(int) (3))));
					if ((_respcode >= 200 && _respcode < 304) || (_respcode >= 799 && _respcode < 900)) {
						atpReturn.Success = true;
						atpReturn.Name = requestName;
						atpReturn.Code = _plainarray[1];
						atpReturn.Path = "";
						atpReturn.FileName = "";
						Common.CallSubNew2(processBA, callbackModule, "ATPJobDone", atpReturn);
					} else {
						atpReturn.Success = false;
						atpReturn.Name = requestName;
						atpReturn.Code = _plainarray[1];
						atpReturn.Path = "";
						atpReturn.FileName = "";
						Common.CallSubNew2(processBA, callbackModule, "ATPJobDone", atpReturn);
					}
				} 
				break;
default: {
					_resetfailtimer(_stop);
				}
			}
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP Info Receive: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	/**
	 * Raised when a whole file has arrived in the stream folder. The progress timer and fail timer
	 * are stopped before the outcome is reported.
	 */
	public static String  _astream_newstream(String _dir,String _filename) throws Exception{
		receiveTimer.setEnabled(false);
		try {
			_resetfailtimer(_stop);
			awaitingStream = false;
			//the received file is only accepted when it is the one that was requested
			if (fileNameMatches && !pendingFilePath.equals("")) {
				pendingFilePath = "";
				atpReturn.Name = requestName;
				atpReturn.Success = true;
				atpReturn.Code = "200";
				atpReturn.Path = _dir;
				atpReturn.FileName = _filename;
				atpReturn.LastModified = lastModified;
				Common.CallSubNew2(processBA, callbackModule, "ATPJobDone", atpReturn);
			} else {
				// Unrequested files are deleted, and the caller gets code 444 with no path.
				if (anywheresoftware.b4a.keywords.Common.File.Exists(_dir, _filename)) {
					anywheresoftware.b4a.keywords.Common.File.Delete(_dir, _filename);
				}
				atpReturn.Success = false;
				atpReturn.Name = requestName;
				atpReturn.Code = "444";
				atpReturn.Path = "";
				atpReturn.FileName = "";
				atpReturn.LastModified = lastModified;
				Common.CallSubNew2(processBA, callbackModule, "ATPJobDone", atpReturn);
			}
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP File Receive: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	/**
	 * Reuses the single socket object under the event prefix socket1, with failInterval as the
	 * connect timeout. The result arrives later in _socket1_connected, not from this call.
	 */
	public static String  _connectsocket(String _host) throws Exception{
		try {
			
			socket.Initialize("socket1");
			socket.Connect(processBA, _host, mostCurrent._main._serverport,failInterval);
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP Connect: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	public static String  _disconnect() throws Exception{
		try {
			if (socketConnected) {
				streams.Close();
				socketConnected = false;
			}
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP Disconnect: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	/**
	 * Runs every fail interval while enabled. Without a file in progress it reports 500 for a
	 * missing reply. During a file transfer it reports 500 only if no bytes arrived since the
	 * previous tick. Otherwise it stores the current count and waits another interval.
	 */
	public static String  _failtimer_tick() throws Exception{
		try {
			if (anywheresoftware.b4a.keywords.Common.Not(awaitingStream)) {
				_resetfailtimer(_stop);
				atpReturn.Success=false;
				atpReturn.Name=requestName;
				atpReturn.Code = "500";
				atpReturn.Path = "";
				atpReturn.FileName = "";
				_addtoerrorlog("ATP Resetting, waiting for info");
				Common.CallSubNew2(processBA, callbackModule, "ATPJobDone", atpReturn);
			} else if (awaitingStream && lastStreamReceived == streams.getStreamReceived()){
				_resetfailtimer(_stop);
				receiveTimer.setEnabled(false);
				awaitingStream = false;
				atpReturn.Success = false;
				atpReturn.Name = requestName;
				atpReturn.Code = "500";
				atpReturn.Path = "";
				atpReturn.FileName = "";
				_addtoerrorlog("ATP Resetting, waiting for file content");
				Common.CallSubNew2(processBA, callbackModule, "ATPJobDone", atpReturn);
			} else {
				lastStreamReceived = streams.getStreamReceived();
			}
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP Fail timer: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	/**
	 * Always disables the timer first, then re-enables it only for a nonzero timeout. -1 reuses
	 * the interval the timer already had. Any other value becomes the new interval in
	 * milliseconds.
	 */
	public static String  _resetfailtimer(int _timeout) throws Exception{
		try {
			
			// Read before initialising. On an uninitialised timer, -1 would become the interval
			// itself, but the timer is first initialised here with failInterval.
			int _timeoutlength = failTimer.IsInitialized() ? (int) failTimer.getInterval() : _timeout;
			//INITIALISE THE TIMER, IF IT HAS NOT ALREADY BEEN INITIALISED
			if (anywheresoftware.b4a.keywords.Common.Not(failTimer.IsInitialized())){
			    failTimer.Initialize(processBA,"FailTimer",failInterval);
			}
			failTimer.setEnabled(false);       //DISABLE THE TIMER
			if (_timeout != _stop){            //if timeout is _stop, keep the timer stopped
			    if (_timeout == -1){           //-1 keeps the current interval
			        failTimer.setInterval(_timeoutlength);
			    }else{
			        failTimer.setInterval(_timeout);
			    }
			    failTimer.setEnabled(true);
			}
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("FT Reset: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	/**
	 * Reverses _encoderequest. For example, a 10-character prefix gives the IV from its last 8
	 * characters, and the key is the first 16 characters of identifier plus prefix. Errors are
	 * logged and rethrown, so _astream_newdata drops the whole reply.
	 */
	public static String  _decodedata(String _encodedstring) throws Exception{
String _plainstring = "";
String _key = "";
String _ciphertext = "";
anywheresoftware.b4a.agraham.byteconverter.ByteConverter _bc = null;
byte[] _iv = null;
String[] _encodingarray = null;
		try {
			_plainstring = "";
			//the message is datePrefix>identifier>cipherText; the key is built from the identifier and the date prefix
			
			_encodingarray = anywheresoftware.b4a.keywords.Common.Regex.Split(">",_encodedstring);
			_bc = new anywheresoftware.b4a.agraham.byteconverter.ByteConverter();
			_iv = _bc.StringToBytes(_encodingarray[0].substring((int) (_encodingarray[0].length()-8)), "utf-8"); 
			_key = (_encodingarray[1] + _encodingarray[0]).substring((int) (0),(int) (16));
			// The ciphertext is everything after the second '>', so any '>' inside it is kept.
			_ciphertext = _encodedstring.substring(_encodedstring.indexOf(">", _encodedstring.indexOf(">")+1)+1);
			_plainstring = mostCurrent._encryption.decryptstring(processBA, _ciphertext.trim(),_iv, _key);
			
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP From data: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
			throw e;
		}
		return _plainstring;
	}
	/**
	 * Only stores the caller and host. No connection is made until _makerequest.
	 */
	public static String  _initialise(Object _callback,String _host) throws Exception{
		callbackModule = _callback;
		connectHost = _host;
		isInitialised = true;
		connectError = false;
		return "ATP Initialised";
	}
	/**
	 * Copies the request into the static fields read later by _sendrequest, then starts the
	 * connect. Calling it again before the reply arrives overwrites the fields of the pending
	 * request.
	 */
	public static String  _makerequest(main._requestinfo _request) throws Exception{
try {
			requestType = _request.RequestType;
			requestName = _request.RequestName;
			parameter1 = _request.Parameter1;
			parameter2 = _request.Parameter2;
			parameter3 = _request.Parameter3;
			fileTime = _request.FileTime;
			dir = _request.Dir;
			deviceId = mostCurrent._main._deviceid;
			appVersion = BA.NumberToString(mostCurrent._main._versioncode);
			userName = _request.U;
			password = _request.P;
			_connectsocket(connectHost);
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP Make Request: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	/**
	 * Sets every shared field to its starting value. The 30000 ms fail interval and the 1000 ms
	 * progress interval set here are used by _service_create and _connectsocket.
	 */
	public static String  _process_globals() throws Exception{
		connectError = false;
		isInitialised = false;
		connectHost = "";
		socketConnected = false;
		socket = new anywheresoftware.b4a.objects.SocketWrapper();
		streams = new anywheresoftware.b4a.randomaccessfile.AsyncStreams();
		pendingFilePath = "";
		fileNameMatches = false;
		callbackModule = new Object();
		failTimer = new anywheresoftware.b4a.objects.Timer();
		failInterval = 30000;
		_stop = 0;
		lastStreamReceived = 0L;
		awaitingStream = false;
		receiveTimer = new anywheresoftware.b4a.objects.Timer();
		receiveInterval = 1000;
		progressText = "";
		requestType = 0;
		requestName = "";
		parameter1 = "";
		parameter2 = "";
		parameter3 = "";
		fileTime = "";
		dir = "";
		deviceId = "";
		appVersion = "";
		userName = "";
		password = "";
		lastModified = BA.__b(new byte[]{}, 74767);
		atpReturn = new main._atpreturn();
		localInfo = new main._localinfo();
		return "";
	}
	/**
	 * Sends whole-percent progress to the callback. For example, 250 of 1000 bytes gives "25% ".
	 */
	public static String  _receivetimer_tick() throws Exception{
		progressText = BA.NumberToString(anywheresoftware.b4a.keywords.Common.Floor(((double)streams.getStreamReceived() / streams.getStreamTotal())*100))+"% ";
		Common.CallSubNew2(processBA, callbackModule, "UpdateEgg", progressText);
		return "";
	}
	/**
	 * Arms the fail timer before writing, so an unanswered request still ends in ATPJobDone.
	 */
	public static String  _sendrequest() throws Exception{
		try {
			_resetfailtimer(failInterval);
			streams.StreamFolder = dir;
			// Fields are joined by '>' in a fixed order with a trailing '>', and the server splits
			// on the same character. A '>' inside any parameter would shift every later field.
			streams.Write(_encoderequest(BA.NumberToString(requestType)+">"+deviceId+">"+appVersion+">"+fileTime+">"+parameter1+">"+ parameter2+">"+parameter3+">"+
	                userName+">"+password+">").getBytes("UTF8"));
			// Recorded after the write. An empty parameter1 makes every incoming file fail the
			// check in _astream_newstream with code 444.
			pendingFilePath = parameter1;
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP Request Connected: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	/**
	 * Initialises both timers once and leaves them stopped until a request is sent or a file
	 * header arrives.
	 */
	public static String  _service_create() throws Exception{
		_resetfailtimer(failInterval);                   //initialises the fail timer
		failTimer.setEnabled(false);
		receiveTimer.Initialize(processBA,"ReceiveTimer",receiveInterval);
		receiveTimer.setEnabled(false);
		return "";
	}
	public static String  _service_destroy() throws Exception{
		return "";
	}
	/**
	 * Each start clears isInitialised, so the flag stays false until _initialise runs again.
	 */
	public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
		isInitialised = false;
		return "";
	}
	/**
	 * On success the streams are attached to the socket and the request is sent right away. On
	 * failure the fail timer is rearmed, so its tick later reports code 500 because no file is in
	 * progress. An exception here closes any open streams and starts a new connect.
	 */
	public static String  _socket1_connected(boolean _success) throws Exception{
		try {
			if (_success){
			    socketConnected = true;
			    _startastream((anywheresoftware.b4a.objects.streams.File.InputStreamWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.streams.File.InputStreamWrapper(), (java.io.InputStream)(socket.getInputStream()))),(anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper(), (java.io.OutputStream)(socket.getOutputStream()))));
			    _sendrequest();
			    if (connectError){
			        connectError = false;
			        _addtoerrorlog("ATP error connecting end");
			    }
			}else{
			    if (anywheresoftware.b4a.keywords.Common.Not(connectError)){
			        _addtoerrorlog("ATP error connecting start: " + BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(processBA)));
			        connectError = true;
			    }
			    _resetfailtimer(failInterval);     //no server: the fail timer reports the job as failed
			}
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP Connect fail: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
			if (socketConnected) {
				streams.Close();
				socketConnected = false;
			}
			_connectsocket(connectHost);
		}
		return "";
	}
	/**
	 * Prefix mode frames each message with its length, which lets the server's replies arrive as
	 * whole NewData or NewStream events. The events use the astream prefix.
	 */
	public static String  _startastream(anywheresoftware.b4a.objects.streams.File.InputStreamWrapper _in,anywheresoftware.b4a.objects.streams.File.OutputStreamWrapper _out) throws Exception{
		try {
			streams.InitializePrefix(processBA, (java.io.InputStream)(_in.getObject()), false, (java.io.OutputStream)(_out.getObject()), "astream");
		} catch (Exception e) {
			processBA.setLastException(e);_addtoerrorlog("ATP Start A Stream: " + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return "";
	}
	/**
	 * Builds a date prefix of "0", the date as yyyyMMdd, and "0", which is 10 characters. The IV
	 * is the prefix's last 8 characters, and the key is the first 16 characters of device id plus
	 * prefix. A device id shorter than 6 characters makes the key substring throw, and the empty
	 * string is then returned and sent.
	 */
	public static String  _encoderequest(String _plaintext) throws Exception{
		String _dateprefix = "";
		String _prefixkey = "";
		String _key = "";
		byte[] _iv = null;
		String _response = "";
		try {
			String _dformat = anywheresoftware.b4a.keywords.Common.DateTime.getDateFormat();
			// The global date format is switched only long enough to format today, then restored,
			// so other modules keep their format.
			anywheresoftware.b4a.keywords.Common.DateTime.setDateFormat("yyyyMMdd");
			_dateprefix = "0"+anywheresoftware.b4a.keywords.Common.DateTime.Date(anywheresoftware.b4a.keywords.Common.DateTime.getNow())+"0";
			anywheresoftware.b4a.keywords.Common.DateTime.setDateFormat(_dformat);
			_prefixkey = _dateprefix.substring((int) (_dateprefix.length()-8));
			_iv = new anywheresoftware.b4a.agraham.byteconverter.ByteConverter().StringToBytes(_prefixkey, "utf-8");
			_key = (mostCurrent._main._deviceid + _dateprefix).substring((int) (0),(int) (16));
			_response =_dateprefix + ">" + mostCurrent._main._deviceid + ">" + mostCurrent._encryption.encryptstring(processBA, _plaintext,_iv, _key);
		
		} catch (Exception e) {
			processBA.setLastException(e);_response = ""; _addtoerrorlog("" + anywheresoftware.b4a.keywords.Common.LastException(processBA).getMessage());
		}
		return _response;
	}

/**
 * Passes the original broadcast intent when one was forwarded by the receiver, and otherwise the
 * service intent. The intent is passed only if service_start declares a parameter.
 */
private void handleStart(android.content.Intent intent) {
	BA.LogInfo("** Service (atpfunctions) Start **");
	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
	if (startEvent != null) {
		if (startEvent.getParameterTypes().length > 0) {
			anywheresoftware.b4a.objects.IntentWrapper iw = new anywheresoftware.b4a.objects.IntentWrapper();
			if (intent != null) {
				if (intent.hasExtra("b4a_internal_intent"))
					iw.setObject((Intent) intent.getParcelableExtra("b4a_internal_intent"));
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
	public void onCreate() {
		super.onCreate();
		mostCurrent = this;
        // processBA is static, so the process-wide setup, including main's
        // initializeProcessGlobals called by reflection, runs only on the first creation in a
        // process.
        if (processBA == null) {
            processBA = new BA(this, null, null, "com.meldalix", "com.meldalix.atpfunctions");
            if (BA.isShellModeRuntimeCheck(processBA)) {
            	processBA.raiseEvent2(null, true, "SHELL", false);
			}
            try {
                java.lang.reflect.Method m = Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals");
                m.invoke(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
			processBA.loadHtSubs(this.getClass());
			ServiceHelper.init();
        }
        _service = new anywheresoftware.b4a.objects.ServiceHelper(this);
		processBA.service = this;
        
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "com.meldalix.atpfunctions", processBA, _service, anywheresoftware.b4a.keywords.Common.Density);
		}
        // When the starter helper defers creation, service_create is raised later from the
        // wait-for-layout runnable in onStartCommand instead of here.
        if (!ServiceHelper.StarterHelper.startFromServiceCreate(processBA, true)) {
				
		}
		else {
            processBA.setActivityPaused(false);
            BA.LogInfo("*** Service (atpfunctions) Create ***");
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
    	// If the starter is ready, service_start runs now. Otherwise creation and start are queued
    	// together, so service_create always comes before service_start.
    	if (ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
            public void run() {
                handleStart(intent);
            }}))
			;
		else {
			ServiceHelper.StarterHelper.addWaitForLayout (new Runnable() {
				public void run() {
                    processBA.setActivityPaused(false);
                    BA.LogInfo("** Service (atpfunctions) Create **");
                    processBA.raiseEvent(null, "service_create");
					handleStart(intent);
                    ServiceHelper.StarterHelper.removeWaitForLayout();
				}
			});
		}
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		// The service is not restarted by the system after being killed, so the static request
		// state does not survive the process.
		return android.app.Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Clears mostCurrent, so static subs that reach main through it must not run after
     * destruction.
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
		BA.LogInfo("** Service (atpfunctions) Destroy **");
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
}
