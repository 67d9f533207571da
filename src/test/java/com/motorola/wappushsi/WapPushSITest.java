/*
 * Checks that the package's launch intent names WapPushSI, and that the activity, taken through
 * create, start and resume by Robolectric's setup(), stays open with the app_name string as its
 * title.
 */
package com.motorola.wappushsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WapPushSITest {
    @Test
    public void launcherActivityOpens() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WapPushSI.class.getName(), launch.getComponent().getClassName());

        ActivityController<WapPushSI> controller = Robolectric.buildActivity(WapPushSI.class, launch).setup();

        // isFinishing false shows that creating the activity did not end it straight away.
        assertFalse(controller.get().isFinishing());
        assertEquals(context.getString(R.string.app_name), controller.get().getTitle().toString());
    }
}
