package com.melrolia.filemanager;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started alone in a cleared task when the user leaves the permission screen with a double Back;
 * it closes that task, so the app exits.
 */
public class PermissionExit extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
