// Stand-in for the OSLibrary B4A library: the running tasks from Android's ActivityManager.
package com.rootsoft.oslibrary;

import android.app.ActivityManager;
import android.content.Context;

import anywheresoftware.b4a.BA;

import java.util.List;

public class OSLibrary {
    private BA ba;

    public void Initialize(BA ba, String eventName) {
        this.ba = ba;
    }

    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        return ((ActivityManager) ba.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(maxNum);
    }
}
