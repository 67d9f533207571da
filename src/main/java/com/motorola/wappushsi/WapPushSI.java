/*
 * Declares an activity whose creation only calls the base class.
 */
package com.motorola.wappushsi;

import android.app.Activity;
import android.os.Bundle;

public class WapPushSI extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
