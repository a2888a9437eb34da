/*
 * Sends GPS data to a caller-chosen callback and turns NMEA sentences into map positions and
 * screen pixels. _initialize runs innerInitialize first, which sets the field defaults and lookup
 * tables. It then starts the internal GPS or the Bluetooth service depending on the device type.
 * Raw sentences from the internal GPS, from Bluetooth byte streams and from _test_result are each
 * forwarded with a source flag through CallSubDelayed3. _parsenmeasentence checks a sentence's
 * checksum and updates shared state: position, speed, course, compass mode, fix-quality values and
 * the user's pixel point. _degreestopixel and _pixeltodegrees convert between degrees and pixels
 * using per-zoom tables built once in _class_globals.
 */
package com.meldalix;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.gps.GPS;
import anywheresoftware.b4a.gps.LocationWrapper;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;

import java.lang.reflect.Method;
import java.util.HashMap;

public class adsgpsfunctions extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Static, so the sub lookup map is built by reflection for the first instance only and then
     * reused by every later instance.
     */
    private static HashMap<String, Method> htSubs;
    public Common __c = null;
    public boolean _gpsstarted = false;
    public Object _callbacktarget = null;
    public String _callbacksubname = "";
    public String _nmeabuffer = "";
    public int _statustimerinterval = 0;
    public int _gpstype = 0;
    public int _sentenceindex = 0;
    /**
     * The source flags are bit values (1, 2, 4, 8, 64) so they can be tested against
     * main._deviceflags with Bit.And and passed to the callback to tell sources apart.
     */
    public int _internalgpsflag = 0;
    public int _networkgpsflag = 0;
    public int _bluetoothgpsflag = 0;
    public int _filegpsflag = 0;
    public int _serialgpsflag = 0;
    public double _latitude = 0.0;
    public boolean _hasfix = false;
    public double _longitude = 0.0;
    public boolean _hasspeed = false;
    public long _speed = 0L;
    public boolean _hasbearing = false;
    public GPS _gpsdevice = null;
    public int _screenwidth = 0;
    public int _screenheight = 0;
    /**
     * Degree position at the centre of the map, replaced by the point given to _initialize and
     * used as the reference when _parsenmeasentence computes _userpixels.
     */
    public _degreespoint _centerdegrees = null;
    public int _zoomlevel = 0;
    public double _zoomscale = 0.0;
    public Timer _gpsstatustimer = null;
    public String _lastnmeasentence = "";
    public _degreespoint _gpsposition = null;
    /**
     * Pixel position of the last valid RMC fix, recomputed on every valid RMC sentence from the
     * current centre, screen size and zoom.
     */
    public _pixpoint _userpixels = null;
    public double _nmealongitude = 0.0;
    /**
     * Longitude measured from 180 degrees west: west values give 180 minus the magnitude, east
     * values give 180 plus it, so the range runs 0 to 360.
     */
    public double _shiftedlongitude = 0.0;
    public double _nmealatitude = 0.0;
    /**
     * Angle from the north pole, for example 90 - 48.1 = 41.9 for 48.1 N, or 90 + 33.9 = 123.9 for
     * 33.9 S.
     */
    public double _colatitude = 0.0;
    public String _statustext = "";
    public float _nmeaspeed = 0.0F;
    public float _nmeacourse = 0.0F;
    public int _worlddegreesx = 0;
    public int _worlddegreesy = 0;
    public int _tilesize = 0;
    /**
     * Indexed by zoom level 0 to 21; each of the four degree/pixel tables below shares this index,
     * so a zoom outside 0..21 throws on lookup.
     */
    public int[] _zoompowers = null;
    public double[] _xdegreesperpixel = null;
    public double[] _xpixelsperdegree = null;
    public double[] _ydegreesperpixel = null;
    public double[] _ypixelsperdegree = null;
    public int _modenorth = 0;
    public int _modenortheast = 0;
    public int _modeeast = 0;
    public int _modesoutheast = 0;
    public int _modesouth = 0;
    public int _modesouthwest = 0;
    public int _modewest = 0;
    public int _modenorthwest = 0;
    public int _modenotset = 0;
    /**
     * Holds one of the eight _mode* sector values, or _modenotset (99) until a valid RMC sentence
     * with a course arrives.
     */
    public int _compassmode = 0;
    /**
     * Shared between the two conversions: _parsenmeasentence writes its Position and
     * _degreestopixel writes its OnScreen code.
     */
    public _located _locatedpoint = null;
    public int _onscreenvalue = 0;
    public int _offscreentop = 0;
    public int _offscreenright = 0;
    public int _offscreenbottom = 0;
    public int _offscreenleft = 0;
    public int _offscreennotset = 0;
    public boolean _rmcvalid = false;
    public String _rmcstatus = "";
    /**
     * 50 is the value held while no GGA data is current; _gpsstatustimer_tick puts it back.
     */
    public float _hdopvalue = 0.0F;
    public int _satellitecount = 0;
    public int _fixquality = 0;
    public int _sentencenone = 0;
    public int _sentencermc = 0;
    public int _sentencegga = 0;
    public int _sentencegsv = 0;
    public int _sentencegsa = 0;
    public int _sentencegll = 0;
    public int _sentencevtg = 0;
    public int _sentencezda = 0;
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
     * Must run before any other use of the instance, because it creates ba and runs
     * _class_globals, which builds the tables and flag values the rest of the class reads.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new BA(ba, this, htSubs, "com.meldalix.adsgpsfunctions");
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
        }
        // Both branches end up running _class_globals: in shell mode by reflection, otherwise
        // through the class_globals event.
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", adsgpsfunctions.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

    public String _logmessage(String _msg) throws Exception {
        // Hands the message to main's AddToELog sub; the return value is always the empty string.
        Common.CallSubNew2(ba, main.getObject(), "AddToELog", _msg);
        return "";
    }

    public String _bluetoothservice_result(int _state, byte[] _data) throws Exception {
        int _eol = 0;
        String _line = "";
        // Only the ready state is handled; data delivered with any other state is dropped without
        // being buffered.
        switch (BA.switchObjectToInt(_state, adsbluetoothservice._stateready)) {
            case 0: {
                // Each chunk is decoded on its own and appended, so a sentence split across chunks
                // is joined back together in the buffer.
                _nmeabuffer = _nmeabuffer + Common.BytesToString(_data, 0, _data.length, "UTF8");
                // Every complete line in the buffer is handed on; a partial line waits for more data.
                _eol = _nmeabuffer.indexOf(BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)));
                // Worked case: a buffer "$GPGGA,...*47\r\n$GPR" sends "$GPGGA,...*47\r" to the
                // callback and keeps "$GPR" for the next chunk.
                while (_eol > 0) {
                    // Keep the CR, the parser strips the last character
                    _line = _nmeabuffer.substring(0, _eol + 1);
                    // Delivery is delayed through the message queue, tagged with the Bluetooth
                    // source flag.
                    Common.CallSubDelayed3(ba, _callbacktarget, _callbacksubname, _bluetoothgpsflag, _line);
                    // The cut falls after the CR LF, so the next line starts with its '$'.
                    _nmeabuffer = _nmeabuffer.substring(_eol + 2);
                    _eol = _nmeabuffer.indexOf(BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)));
                }
                break;
            }
            default:
                break;
        }
        return "";
    }

    /**
     * Resets every field to its starting value; innerInitialize calls it once per instance, before
     * _initialize reads any flag or table.
     */
    public String _class_globals() throws Exception {
        _gpsstarted = false;
        _callbacktarget = new Object();
        _callbacksubname = "";
        _nmeabuffer = "";
        // Milliseconds between status timer ticks, so fix-quality values are reset after 4 seconds
        // without a GGA sentence.
        _statustimerinterval = 4000;
        _gpstype = 0;
        _sentenceindex = 0;
        _internalgpsflag = 1;
        _networkgpsflag = 2;
        _bluetoothgpsflag = 4;
        _filegpsflag = 8;
        _serialgpsflag = 64;
        _latitude = 0.0;
        _hasfix = false;
        _longitude = 0.0;
        _hasspeed = false;
        _speed = 0L;
        _hasbearing = false;
        _gpsdevice = new GPS();
        _screenwidth = 0;
        _screenheight = 0;
        _centerdegrees = new _degreespoint();
        _zoomlevel = 0;
        _zoomscale = 0.0;
        _gpsstatustimer = new Timer();
        _lastnmeasentence = "";
        _gpsposition = new _degreespoint();
        _userpixels = new _pixpoint();
        _nmealongitude = 0.0;
        _shiftedlongitude = 0.0;
        _nmealatitude = 0.0;
        _colatitude = 0.0;
        _statustext = "Not Valid";
        _nmeaspeed = 0.0F;
        _nmeacourse = 0.0F;
        // Both axes use 360 degrees, so the X and Y tables hold the same numbers: at zoom 0, 360 /
        // 256 = 1.40625 degrees per pixel and 256 / 360 = 0.7111 pixels per degree.
        _worlddegreesx = 360;
        _worlddegreesy = 360;
        _tilesize = 256;
        // Map size in pixels at each zoom level: tile size * 2^zoom
        _zoompowers = new int[]{
                (int) (_tilesize * Common.Power(2.0, 0.0)),
                (int) (_tilesize * Common.Power(2.0, 1.0)),
                (int) (_tilesize * Common.Power(2.0, 2.0)),
                (int) (_tilesize * Common.Power(2.0, 3.0)),
                (int) (_tilesize * Common.Power(2.0, 4.0)),
                (int) (_tilesize * Common.Power(2.0, 5.0)),
                (int) (_tilesize * Common.Power(2.0, 6.0)),
                (int) (_tilesize * Common.Power(2.0, 7.0)),
                (int) (_tilesize * Common.Power(2.0, 8.0)),
                (int) (_tilesize * Common.Power(2.0, 9.0)),
                (int) (_tilesize * Common.Power(2.0, 10.0)),
                (int) (_tilesize * Common.Power(2.0, 11.0)),
                (int) (_tilesize * Common.Power(2.0, 12.0)),
                (int) (_tilesize * Common.Power(2.0, 13.0)),
                (int) (_tilesize * Common.Power(2.0, 14.0)),
                (int) (_tilesize * Common.Power(2.0, 15.0)),
                (int) (_tilesize * Common.Power(2.0, 16.0)),
                (int) (_tilesize * Common.Power(2.0, 17.0)),
                (int) (_tilesize * Common.Power(2.0, 18.0)),
                (int) (_tilesize * Common.Power(2.0, 19.0)),
                (int) (_tilesize * Common.Power(2.0, 20.0)),
                (int) (_tilesize * Common.Power(2.0, 21.0))};
        // Degrees per pixel for each zoom level
        _xdegreesperpixel = new double[]{
                (double) _worlddegreesx / _zoompowers[0], (double) _worlddegreesx / _zoompowers[1],
                (double) _worlddegreesx / _zoompowers[2], (double) _worlddegreesx / _zoompowers[3],
                (double) _worlddegreesx / _zoompowers[4], (double) _worlddegreesx / _zoompowers[5],
                (double) _worlddegreesx / _zoompowers[6], (double) _worlddegreesx / _zoompowers[7],
                (double) _worlddegreesx / _zoompowers[8], (double) _worlddegreesx / _zoompowers[9],
                (double) _worlddegreesx / _zoompowers[10], (double) _worlddegreesx / _zoompowers[11],
                (double) _worlddegreesx / _zoompowers[12], (double) _worlddegreesx / _zoompowers[13],
                (double) _worlddegreesx / _zoompowers[14], (double) _worlddegreesx / _zoompowers[15],
                (double) _worlddegreesx / _zoompowers[16], (double) _worlddegreesx / _zoompowers[17],
                (double) _worlddegreesx / _zoompowers[18], (double) _worlddegreesx / _zoompowers[19],
                (double) _worlddegreesx / _zoompowers[20], (double) _worlddegreesx / _zoompowers[21]};
        // Pixels per degree for each zoom level
        _xpixelsperdegree = new double[]{
                1.0 / ((double) _worlddegreesx / _zoompowers[0]), 1.0 / ((double) _worlddegreesx / _zoompowers[1]),
                1.0 / ((double) _worlddegreesx / _zoompowers[2]), 1.0 / ((double) _worlddegreesx / _zoompowers[3]),
                1.0 / ((double) _worlddegreesx / _zoompowers[4]), 1.0 / ((double) _worlddegreesx / _zoompowers[5]),
                1.0 / ((double) _worlddegreesx / _zoompowers[6]), 1.0 / ((double) _worlddegreesx / _zoompowers[7]),
                1.0 / ((double) _worlddegreesx / _zoompowers[8]), 1.0 / ((double) _worlddegreesx / _zoompowers[9]),
                1.0 / ((double) _worlddegreesx / _zoompowers[10]), 1.0 / ((double) _worlddegreesx / _zoompowers[11]),
                1.0 / ((double) _worlddegreesx / _zoompowers[12]), 1.0 / ((double) _worlddegreesx / _zoompowers[13]),
                1.0 / ((double) _worlddegreesx / _zoompowers[14]), 1.0 / ((double) _worlddegreesx / _zoompowers[15]),
                1.0 / ((double) _worlddegreesx / _zoompowers[16]), 1.0 / ((double) _worlddegreesx / _zoompowers[17]),
                1.0 / ((double) _worlddegreesx / _zoompowers[18]), 1.0 / ((double) _worlddegreesx / _zoompowers[19]),
                1.0 / ((double) _worlddegreesx / _zoompowers[20]), 1.0 / ((double) _worlddegreesx / _zoompowers[21])};
        // At zoom 21 the map is 256 * 2^21 = 536,870,912 pixels, so each value here is about
        // 6.7e-7 degrees.
        _ydegreesperpixel = new double[]{
                (double) _worlddegreesy / _zoompowers[0], (double) _worlddegreesy / _zoompowers[1],
                (double) _worlddegreesy / _zoompowers[2], (double) _worlddegreesy / _zoompowers[3],
                (double) _worlddegreesy / _zoompowers[4], (double) _worlddegreesy / _zoompowers[5],
                (double) _worlddegreesy / _zoompowers[6], (double) _worlddegreesy / _zoompowers[7],
                (double) _worlddegreesy / _zoompowers[8], (double) _worlddegreesy / _zoompowers[9],
                (double) _worlddegreesy / _zoompowers[10], (double) _worlddegreesy / _zoompowers[11],
                (double) _worlddegreesy / _zoompowers[12], (double) _worlddegreesy / _zoompowers[13],
                (double) _worlddegreesy / _zoompowers[14], (double) _worlddegreesy / _zoompowers[15],
                (double) _worlddegreesy / _zoompowers[16], (double) _worlddegreesy / _zoompowers[17],
                (double) _worlddegreesy / _zoompowers[18], (double) _worlddegreesy / _zoompowers[19],
                (double) _worlddegreesy / _zoompowers[20], (double) _worlddegreesy / _zoompowers[21]};
        // Reciprocals of the degrees-per-pixel table; _degreestopixel multiplies by these values.
        _ypixelsperdegree = new double[]{
                1.0 / ((double) _worlddegreesy / _zoompowers[0]), 1.0 / ((double) _worlddegreesy / _zoompowers[1]),
                1.0 / ((double) _worlddegreesy / _zoompowers[2]), 1.0 / ((double) _worlddegreesy / _zoompowers[3]),
                1.0 / ((double) _worlddegreesy / _zoompowers[4]), 1.0 / ((double) _worlddegreesy / _zoompowers[5]),
                1.0 / ((double) _worlddegreesy / _zoompowers[6]), 1.0 / ((double) _worlddegreesy / _zoompowers[7]),
                1.0 / ((double) _worlddegreesy / _zoompowers[8]), 1.0 / ((double) _worlddegreesy / _zoompowers[9]),
                1.0 / ((double) _worlddegreesy / _zoompowers[10]), 1.0 / ((double) _worlddegreesy / _zoompowers[11]),
                1.0 / ((double) _worlddegreesy / _zoompowers[12]), 1.0 / ((double) _worlddegreesy / _zoompowers[13]),
                1.0 / ((double) _worlddegreesy / _zoompowers[14]), 1.0 / ((double) _worlddegreesy / _zoompowers[15]),
                1.0 / ((double) _worlddegreesy / _zoompowers[16]), 1.0 / ((double) _worlddegreesy / _zoompowers[17]),
                1.0 / ((double) _worlddegreesy / _zoompowers[18]), 1.0 / ((double) _worlddegreesy / _zoompowers[19]),
                1.0 / ((double) _worlddegreesy / _zoompowers[20]), 1.0 / ((double) _worlddegreesy / _zoompowers[21])};
        // Compass sector codes stepping every 45 degrees clockwise from north; 99 marks no course.
        _modenorth = 0;
        _modenortheast = 1;
        _modeeast = 2;
        _modesoutheast = 3;
        _modesouth = 4;
        _modesouthwest = 5;
        _modewest = 6;
        _modenorthwest = 7;
        _modenotset = 99;
        _statustext = "Not Set";
        _compassmode = _modenotset;
        _locatedpoint = new _located();
        // OnScreen codes written by _degreestopixel: 0 when inside the map, otherwise the edge the
        // point was clamped to.
        _onscreenvalue = 0;
        _offscreentop = 1;
        _offscreenright = 2;
        _offscreenbottom = 3;
        _offscreenleft = 4;
        _offscreennotset = 99;
        _rmcvalid = false;
        // "V" is the RMC status for no valid fix, so the state starts as not valid.
        _rmcstatus = "V";
        _hdopvalue = 50.0F;
        _satellitecount = 0;
        _fixquality = 0;
        // Sentence-type codes; nothing in this class reads them, since the parser records the type
        // in _lastnmeasentence as text.
        _sentencenone = 0;
        _sentencermc = 1;
        _sentencegga = 2;
        _sentencegsv = 3;
        _sentencegsa = 4;
        _sentencegll = 5;
        _sentencevtg = 6;
        _sentencezda = 7;
        return "";
    }

    // Converts an NMEA ddmm.mmmm / dddmm.mmmm value to decimal degrees
    public double _parsedegrees(String _degvalue) throws Exception {
        // Returns 0.0 when the value is not a number, has no decimal point, or has fewer than two
        // digits before the point.
        double _degrees = 0.0;
        int _pointloc = 0;
        if (Common.IsNumber(_degvalue)) {
            _pointloc = _degvalue.indexOf(".");
            // The two digits before the point are whole minutes; anything to their left is whole
            // degrees.
            if (_pointloc >= 2) {
                if ((_pointloc - 2) > 0) {
                    // Worked case: "4807.038" has the point at 4, so the result is 48 + 7.038 / 60
                    // = 48.1173 degrees.
                    _degrees = Double.parseDouble(_degvalue.substring(0, _pointloc - 2))
                            + Double.parseDouble(_degvalue.substring(_pointloc - 2)) / 60.0;
                } else {
                    // With exactly two digits before the point there are no degree digits: "07.5"
                    // gives 7.5 / 60 = 0.125.
                    _degrees = Double.parseDouble(_degvalue.substring(_pointloc - 2)) / 60.0;
                }
            }
        }
        return _degrees;
    }

    public String _parsenmeasentence(String _sentence, double _offsetlatitude, double _offsetlongitude) throws Exception {
        String[] _items = null;
        String _heading = "";
        _degreespoint _position = null;
        // Sentences without a valid checksum leave all state unchanged.
        if (_ischecksumvalid(_sentence)) {
            // The final character is dropped before splitting; for a line from the Bluetooth path
            // this is the CR kept there, and fields up to index 8 are not affected.
            _items = Regex.Split(",", _sentence.substring(0, _sentence.length() - 1));
            // Only the GP talker prefix is matched; other sentence IDs fall to the default branch
            // and change nothing.
            switch (BA.switchObjectToInt(_items[0], "$GPRMC", "$GPGGA", "$GPGSV")) {
                case 0: {
                    _lastnmeasentence = "$GPRMC";
                    // RMC field 7 is speed over ground in knots and field 8 is course; both are
                    // stored even when the fix status is not valid.
                    if (Common.IsNumber(_items[7])) {
                        _nmeaspeed = (float) Double.parseDouble(_items[7]);
                    } else {
                        _nmeaspeed = 0.0F;
                    }
                    if (Common.IsNumber(_items[8])) {
                        _nmeacourse = (float) Double.parseDouble(_items[8]);
                    } else {
                        _nmeacourse = 0.0F;
                    }
                    _rmcstatus = _items[2].toUpperCase();
                    // "A" means the fix is valid
                    if (_rmcstatus.equals("A")) {
                        _rmcvalid = true;
                    } else {
                        _rmcvalid = false;
                    }
                    // Position, compass sector and pixel point change only on a valid fix, so a
                    // "V" sentence keeps the last known position.
                    if (_rmcvalid) {
                        // RMC field 5 is longitude and field 6 its hemisphere; west becomes
                        // negative before the offset is applied.
                        _nmealongitude = _parsedegrees(_items[5]);
                        if (_items[6].toUpperCase().equals("W")) {
                            _shiftedlongitude = 180.0 - _nmealongitude;
                            _nmealongitude = -1.0 * _nmealongitude;
                        } else {
                            _shiftedlongitude = 180.0 + _nmealongitude;
                        }
                        // The caller's offsets are subtracted after the sign is applied, so they
                        // are signed decimal degrees.
                        _nmealongitude = _nmealongitude - _offsetlongitude;
                        // RMC field 3 is latitude and field 4 its hemisphere; south becomes
                        // negative.
                        _nmealatitude = _parsedegrees(_items[3]);
                        if (_items[4].toUpperCase().equals("N")) {
                            _colatitude = 90.0 - _nmealatitude;
                        } else {
                            _colatitude = 90.0 + _nmealatitude;
                            _nmealatitude = -1.0 * _nmealatitude;
                        }
                        _nmealatitude = _nmealatitude - _offsetlatitude;
                        // The course is in degrees, not ddmm.mm.
                        _heading = _items[8];
                        // An empty course field sets the not-set mode; a course above 360 matches
                        // no branch and leaves the previous mode.
                        if (!_heading.equals("")) {
                            // Each sector is 45 degrees wide and centred on its direction: 200
                            // falls in South (above 157.5, at most 202.5), and 350 wraps back to
                            // North.
                            if (Double.parseDouble(_heading) <= 22.5) {
                                _statustext = "North";
                                _compassmode = _modenorth;
                            } else if (Double.parseDouble(_heading) <= 67.5) {
                                _statustext = "North East";
                                _compassmode = _modenortheast;
                            } else if (Double.parseDouble(_heading) <= 112.5) {
                                _statustext = "East";
                                _compassmode = _modeeast;
                            } else if (Double.parseDouble(_heading) <= 157.5) {
                                _statustext = "South East";
                                _compassmode = _modesoutheast;
                            } else if (Double.parseDouble(_heading) <= 202.5) {
                                _statustext = "South";
                                _compassmode = _modesouth;
                            } else if (Double.parseDouble(_heading) <= 247.5) {
                                _statustext = "South West";
                                _compassmode = _modesouthwest;
                            } else if (Double.parseDouble(_heading) <= 292.5) {
                                _statustext = "West";
                                _compassmode = _modewest;
                            } else if (Double.parseDouble(_heading) <= 337.5) {
                                _statustext = "North West";
                                _compassmode = _modenorthwest;
                            } else if (Double.parseDouble(_heading) <= 360.0) {
                                _statustext = "North";
                                _compassmode = _modenorth;
                            }
                        } else {
                            _statustext = "Not Set";
                            _compassmode = _modenotset;
                        }
                        // The same coordinates go into _locatedpoint and _gpsposition, and a
                        // separate copy is passed to the conversion.
                        _locatedpoint.Position.X = _nmealongitude;
                        _locatedpoint.Position.Y = _nmealatitude;
                        _gpsposition.Y = _nmealatitude;
                        _gpsposition.X = _nmealongitude;
                        _position = new _degreespoint();
                        _position.X = _gpsposition.X;
                        _position.Y = _gpsposition.Y;
                        // Uses the screen size, centre and zoom stored by _initialize; this call
                        // also sets _locatedpoint.OnScreen.
                        _userpixels = _degreestopixel(_position, _centerdegrees, _screenwidth, _screenheight,
                                _zoomlevel, _zoomscale);
                    }
                    break;
                }
                case 1: {
                    _lastnmeasentence = "$GPGGA";
                    // GGA field 8 is HDOP, 7 the satellite count and 6 the fix quality; a
                    // non-numeric field keeps its previous value.
                    if (Common.IsNumber(_items[8])) {
                        _hdopvalue = (float) Double.parseDouble(_items[8]);
                    }
                    if (Common.IsNumber(_items[7])) {
                        _satellitecount = (int) Double.parseDouble(_items[7]);
                    }
                    if (Common.IsNumber(_items[6])) {
                        _fixquality = (int) Double.parseDouble(_items[6]);
                    }
                    // The status timer is started only by GGA sentences, and each one starts it
                    // again. If they stop arriving, the next tick resets the fix quality values.
                    _gpsstatustimer.setEnabled(false);
                    // Disabling then enabling the timer restarts its interval from this sentence.
                    _gpsstatustimer.setEnabled(true);
                    break;
                }
                case 2: {
                    _lastnmeasentence = "$GPGSV";
                    break;
                }
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * Reverse of _degreestopixel: turns a screen pixel into degrees around the given map centre.
     */
    public _degreespoint _pixeltodegrees(_pixpoint _pix, _degreespoint _mapcenter, int _mapwidth, int _mapheight,
            int _zoomlevel, double _zoomscale) throws Exception {
        _degreespoint _position = new _degreespoint();
        _doublepoint _vector = new _doublepoint();
        // Vector is the offset of the pixel from the map center
        _vector.X = _pix.X - _mapwidth / 2.0;
        // Screen Y grows downward, which is why the Y offset is subtracted from the centre
        // latitude below.
        _vector.Y = _pix.Y - _mapheight / 2.0;
        // Degrees per pixel are scaled by the cosine of the centre latitude and divided by both
        // zoom scale and main._zoomfactor.
        _position.Y = _mapcenter.Y - _vector.Y * _ydegreesperpixel[_zoomlevel]
                * Common.Cos(_mapcenter.Y * (Math.PI / 180.0)) / _zoomscale / main._zoomfactor;
        // Longitude needs no latitude correction; only the zoom table, zoom scale and
        // main._zoomfactor apply.
        _position.X = _mapcenter.X + _vector.X * _xdegreesperpixel[_zoomlevel] / _zoomscale / main._zoomfactor;
        return _position;
    }

    public double _getlatitude() throws Exception {
        return _latitude;
    }

    public double _getlongitude() throws Exception {
        return _longitude;
    }

    /**
     * Result is always clamped inside 0..width-1 and 0..height-1; _locatedpoint.OnScreen records
     * which edge was hit, if any.
     */
    public _pixpoint _degreestopixel(_degreespoint _decdegs, _degreespoint _mapcenterdecdegs, int _mapwidth,
            int _mapheight, int _zoomlevel, double _zoomscale) throws Exception {
        _pixpoint _pixellocation = new _pixpoint();
        // The Y offset is divided by the cosine of the point's own latitude, which stretches
        // vertical distances away from the equator.
        double _dy = (_decdegs.Y - _mapcenterdecdegs.Y) * _ypixelsperdegree[_zoomlevel]
                / Common.Cos(_decdegs.Y * (Math.PI / 180.0)) * _zoomscale;
        // Subtracted from the half-height because screen Y grows downward: points north of the
        // centre land higher on screen.
        _pixellocation.Y = (int) Common.Round2(_mapheight / 2.0 - _dy * main._zoomfactor, 0);
        // Reset to on-screen on every call so an earlier clamp does not stick.
        _locatedpoint.OnScreen = _onscreenvalue;
        if (_pixellocation.Y < 0) {
            _pixellocation.Y = 0;
            _locatedpoint.OnScreen = _offscreentop;
        }
        // The X checks run after these and overwrite OnScreen, so a point beyond both the top and
        // the left edge reports left.
        if (_pixellocation.Y > _mapheight - 1) {
            _pixellocation.Y = _mapheight - 1;
            _locatedpoint.OnScreen = _offscreenbottom;
        }
        double _dx = (_decdegs.X - _mapcenterdecdegs.X) * _xpixelsperdegree[_zoomlevel] * _zoomscale;
        // Worked case with a zoom factor of 1: width 480, zoom 0, scale 1, one degree east of
        // centre gives dx = 0.711 and X = round(240.711) = 241.
        _pixellocation.X = (int) Common.Round2(_mapwidth / 2.0 + _dx * main._zoomfactor, 0);
        if (_pixellocation.X < 0) {
            _pixellocation.X = 0;
            _locatedpoint.OnScreen = _offscreenleft;
        }
        if (_pixellocation.X > _mapwidth - 1) {
            _pixellocation.X = _mapwidth - 1;
            _locatedpoint.OnScreen = _offscreenright;
        }
        // A new object on each call; callers do not share it with _userpixels unless they assign
        // it.
        return _pixellocation;
    }

    public long _getspeed() throws Exception {
        return _speed;
    }

    /**
     * Satellite status events from the GPS library are received but ignored.
     */
    public String _gps_gpsstatus(List _satellites) throws Exception {
        return "";
    }

    /**
     * Fills the fields read by the _get* accessors; this path is separate from the NMEA-derived
     * fields.
     */
    public String _gps_locationchanged(LocationWrapper _location1) throws Exception {
        _latitude = _location1.getLatitude();
        _longitude = _location1.getLongitude();
        // The library reports speed in metres per second; the cast drops the fractional part, so
        // 3.9 m/s becomes 3.
        _speed = (long) _location1.getSpeed();
        // Fix, speed and bearing flags are set on every update without checking what the location
        // actually reports.
        _hasfix = true;
        _hasspeed = true;
        _hasbearing = true;
        return "";
    }

    /**
     * Each raw sentence from the internal GPS goes to the callback tagged with the internal flag;
     * the timestamp is not passed on.
     */
    public String _gps_nmea(long _timestamp, String _nmea) throws Exception {
        Common.CallSubDelayed3(ba, _callbacktarget, _callbacksubname, _internalgpsflag, _nmea);
        return "";
    }

    public String _gps_stop(boolean _success) throws Exception {
        return "";
    }

    public String _gps_userenabled(boolean _enabled) throws Exception {
        return "";
    }

    /**
     * Fires only when no GGA sentence has restarted the timer for a full interval; -1 marks fix
     * quality as unknown.
     */
    public String _gpsstatustimer_tick() throws Exception {
        _hdopvalue = 50.0F;
        _satellitecount = 0;
        _fixquality = -1;
        return "";
    }

    /**
     * Callers must supply a zoom in 0..21 and a non-zero zoom scale, because the conversions index
     * the tables and divide by the scale.
     */
    public String _initialize(BA _ba, int _scw, int _sch, _degreespoint _degpoint, int _zoom, double _zoomscale,
            int _duration, double _minimumdistance, Object _tgt, String _sub, int _devicetype) throws Exception {
        // Must come first: it sets the device flag values that the switch below compares against.
        innerInitialize(_ba);
        try {
            _callbacktarget = _tgt;
            _callbacksubname = _sub;
            _gpstype = _devicetype;
            _centerdegrees = _degpoint;
            _zoomlevel = _zoom;
            this._zoomscale = _zoomscale;
            _screenwidth = _scw;
            _screenheight = _sch;
            // Initialize allocates a fresh Position, so any earlier reference to
            // _locatedpoint.Position no longer sees updates.
            _locatedpoint.Initialize();
            _gpsposition.Initialize();
            _userpixels.Initialize();
            // Routes the Bluetooth service's data to _bluetoothservice_result on this instance; it
            // is set for every device type.
            adsbluetoothservice._datatarget = this;
            adsbluetoothservice._dataevent = "BlueToothService_Result";
            // Case order follows the argument order: serial (64), internal (1), Bluetooth (4).
            switch (BA.switchObjectToInt(_devicetype, _serialgpsflag, _internalgpsflag, _bluetoothgpsflag)) {
                // A serial source needs no start here; its sentences reach the callback by other
                // calls such as _test_result.
                case 0:
                    break;
                case 1: {
                    // The internal GPS starts only when main._deviceflags has bit 1 set; otherwise
                    // the flags are logged.
                    if (Bit.And(main._deviceflags, _internalgpsflag) != 0) {
                        if (!_gpsdevice.IsInitialized()) {
                            _gpsdevice.Initialize("GPS");
                        }
                        // The duration is given in seconds and converted to milliseconds; the
                        // minimum distance is passed on as a float.
                        _gpsdevice.Start(ba, _duration * 1000, (float) _minimumdistance);
                        break;
                    }
                    _logmessage("Internal GPS not available: " + BA.NumberToString(main._deviceflags));
                    break;
                }
                case 2: {
                    // The service sends its bytes to the target and event set above.
                    Common.StartService(ba, adsbluetoothservice.getObject());
                    break;
                }
                // Network, file and any other type reach here and start no source.
                default: {
                    _logmessage("GPS unused type: " + BA.NumberToString(_devicetype));
                    break;
                }
            }
            // The timer is created only once, so later _initialize calls keep the same timer and
            // its tick event.
            if (Common.Not(_gpsstatustimer.IsInitialized())) {
                _gpsstatustimer.Initialize(ba, "GPSStatusTimer", _statustimerinterval);
            }
            // Kept off until the first GGA sentence starts it.
            _gpsstatustimer.setEnabled(false);
            _gpsstarted = true;
        } catch (Exception e) {
            // Any failure is logged instead of thrown, and _gpsstarted is then not set by this
            // call.
            ba.setLastException(e);
            _logmessage("GPS Init: " + BA.ObjectToString(Common.LastException(getActivityBA())));
        }
        return "";
    }

    public String _stop() throws Exception {
        // Serial needs nothing stopped and internal stops the GPS device; every other type,
        // Bluetooth included, stops the Bluetooth service.
        switch (BA.switchObjectToInt(_gpstype, _serialgpsflag, _internalgpsflag)) {
            case 0:
                break;
            case 1:
                _gpsdevice.Stop();
                break;
            default: {
                Common.StopService(ba, adsbluetoothservice.getObject());
                break;
            }
        }
        _gpsstarted = false;
        return "";
    }

    // NMEA checksum: XOR of all characters between '$' and '*'
    public boolean _ischecksumvalid(String _sentence) throws Exception {
        // Position of the '*' that ends the checksummed part; a sentence without it fails the
        // check.
        int _starposition = (byte) _sentence.indexOf("*");
        if (_starposition >= 0) {
            byte _computedchecksum = 0;
            // Starts at index 1 so the leading '$' is not XORed, and stops before the '*'.
            for (int _i = 1; _i <= _starposition - 1; _i++) {
                _computedchecksum = (byte) Bit.Xor(_computedchecksum,
                        Common.Asc(BA.ObjectToChar(_sentence.substring(_i, _i + 1))));
            }
            // The two characters after '*' are read as hex; "47" parses to 0x47 and must equal the
            // XOR of the sentence body.
            return Bit.ParseInt(_sentence.substring(_starposition + 1, _starposition + 3), 16) == _computedchecksum;
        }
        return false;
    }

    // Builds a simulated $GPRMC sentence for the given position and sends it to the callback
    public String _test_result(double _lat, double _lon) throws Exception {
        // Latitude is clamped to -90..90 and longitude to -180..180 before formatting.
        if (_lat > 90.0) {
            _lat = 90.0;
        }
        if (_lat < -90.0) {
            _lat = -90.0;
        }
        if (_lon > 180.0) {
            _lon = 180.0;
        }
        if (_lon < -180.0) {
            _lon = -180.0;
        }
        // The sentence time comes from the device clock at the moment of the call.
        long _now = DateTime.getNow();
        String _output_format = DateTime.getTimeFormat();
        // DateTime's time format is global, so it is switched to HHmmss just for this call and
        // then put back.
        DateTime.setTimeFormat("HHmmss");
        String _output = "$GPRMC," + DateTime.Time(_now) + ",A,";
        DateTime.setTimeFormat(_output_format);
        String _ns;
        // The hemisphere letter carries the sign, so negative inputs are made positive before
        // formatting.
        if (_lat >= 0.0) {
            _ns = "N";
        } else {
            _ns = "S";
            _lat = _lat * -1.0;
        }
        String _ew;
        if (_lon >= 0.0) {
            _ew = "E";
        } else {
            _ew = "W";
            _lon = _lon * -1.0;
        }
        // Whole degrees padded to two digits, then minutes with two integer digits and five
        // decimals: 51.5 gives "51" + "30.00000" = "5130.00000".
        String _latitude = Common.NumberFormat2(Common.Floor(_lat), 2, 0, 0, false)
                + Common.NumberFormat2((_lat - Common.Floor(_lat)) * 60.0, 2, 5, 5, false);
        // Longitude uses three degree digits: 0.1275 gives "000" + "07.65000" = "00007.65000".
        String _longitude = Common.NumberFormat2(Common.Floor(_lon), 3, 0, 0, false)
                + Common.NumberFormat2((_lon - Common.Floor(_lon)) * 60.0, 2, 5, 5, false);
        // Speed, course, date and variation are fixed values; a course of 1.1 puts the parser's
        // compass mode in the North sector.
        _output = _output + _latitude + "," + _ns + "," + _longitude + "," + _ew + ",010.0,001.1,250953,011.3,E";
        // A one-element byte array so ByteConverter can turn the result into two hex digits.
        byte[] _checksum = {0};
        // Same XOR rule as _ischecksumvalid: every character after the '$' up to the end of the
        // body.
        for (int _i = 1; _i <= _output.length() - 1; _i++) {
            _checksum[0] = (byte) Bit.Xor(_checksum[0], Common.Asc(BA.ObjectToChar(_output.substring(_i, _i + 1))));
        }
        String _finaloutput = _output + "*" + new ByteConverter().HexFromBytes(_checksum);
        // Sent with the serial flag, so the receiver handles it like a serial source.
        Common.CallSubDelayed3(ba, _callbacktarget, _callbacksubname, _serialgpsflag, _finaloutput);
        return "";
    }

    /**
     * Name-based dispatch: only INITIALIZE and STOP are handled, and any other name returns
     * SubNotFound.
     */
    @Override
    public Object callSub(String subName, Object sender, Object[] args) throws Exception {
        // Records the caller so code run by these subs can read the sender.
        BA.senderHolder.set(sender);
        // The eleven arguments map in order to _initialize's parameters; numbers are unboxed
        // through Number, so any numeric boxed type works.
        return BA.fastSubCompare(subName, "INITIALIZE")
                ? _initialize((BA) args[0], ((Number) args[1]).intValue(), ((Number) args[2]).intValue(),
                (_degreespoint) args[3], ((Number) args[4]).intValue(), ((Number) args[5]).doubleValue(),
                ((Number) args[6]).intValue(), ((Number) args[7]).doubleValue(), args[8], (String) args[9],
                ((Number) args[10]).intValue())
                : BA.fastSubCompare(subName, "STOP") ? _stop() : BA.SubDelegator.SubNotFound;
    }

    /**
     * A point in decimal degrees, with X as longitude and Y as latitude wherever this class fills
     * it.
     */
    public static class _degreespoint {
        public boolean IsInitialized;
        public double X;
        public double Y;

        public void Initialize() {
            IsInitialized = true;
            X = 0;
            Y = 0;
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }

    /**
     * A point in whole screen pixels, as produced by _degreestopixel.
     */
    public static class _pixpoint {
        public boolean IsInitialized;
        public int X;
        public int Y;

        public void Initialize() {
            IsInitialized = true;
            X = 0;
            Y = 0;
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }

    /**
     * A point with fractional values; _pixeltodegrees uses it for the offset of a pixel from the
     * map centre.
     */
    public static class _doublepoint {
        public boolean IsInitialized;
        public double X;
        public double Y;

        public void Initialize() {
            IsInitialized = true;
            X = 0;
            Y = 0;
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }

    /**
     * A distance to a line segment, the nearest pixel on it and the segment index; Initialize
     * gives it a fresh pixel point.
     */
    public static class _distanceandpoint {
        public boolean IsInitialized;
        public double DistanceToLineSegment;
        public _pixpoint PointOnLineSegment;
        public int LineSegment;

        public void Initialize() {
            IsInitialized = true;
            DistanceToLineSegment = 0;
            PointOnLineSegment = new _pixpoint();
            LineSegment = 0;
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }

    /**
     * A distance paired with a pixel square and a box index; Initialize gives it a fresh pixel
     * point.
     */
    public static class _distanceandsquare {
        public boolean IsInitialized;
        public double Distance;
        public _pixpoint Square;
        public int Box;

        public void Initialize() {
            IsInitialized = true;
            Distance = 0;
            Square = new _pixpoint();
            Box = 0;
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }

    /**
     * Last located position plus whether it lies on the map; the two fields are written by
     * different methods.
     */
    public static class _located {
        public boolean IsInitialized;
        /**
         * Holds 0 for on screen or one of the edge codes 1 to 4 set by _degreestopixel.
         */
        public int OnScreen;
        public _degreespoint Position;

        /**
         * Replaces Position with a new point at 0,0 and marks the value on screen.
         */
        public void Initialize() {
            IsInitialized = true;
            OnScreen = 0;
            Position = new _degreespoint();
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }
}
