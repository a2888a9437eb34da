/*
 * Declares a class module that has no state and no subs of its own. Apart from the standard setup,
 * it only holds unset references to the app's other modules.
 */
package com.meldalix;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.lang.reflect.Method;
import java.util.HashMap;

public class setfullscreen2 extends B4AClass.ImplB4AClass implements BA.SubDelegator{
private static HashMap<String, Method> htSubs;
public Common __c = null;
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
 * Creates the BA once per instance, and loads the shared htSubs on first use. It then runs
 * _class_globals by reflection in shell mode, or as an event otherwise.
 */
private void innerInitialize(BA _ba) throws Exception {
    if (ba == null) {
        ba = new BA(_ba, this, htSubs, "com.meldalix.setfullscreen2");
        if (htSubs == null) {
            ba.loadHtSubs(this.getClass());
            htSubs = ba.htSubs;
        }
        
    }
    if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", setfullscreen2.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
}

public String  _class_globals() throws Exception{
return "";
}

@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
// Every sub name gives SubNotFound, since the class dispatches none.
return BA.SubDelegator.SubNotFound;
}
}
