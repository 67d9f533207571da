/*
 * Stand-in for the phone around the app, on Robolectric: it registers the SMS store, delivers WAP
 * pushes as the platform's WAP push dispatcher does, boot completed and the app's own alarm to the
 * receiver that the manifest registers, and shows what the phone would show. The messaging app is
 * not rebuilt: the broadcasts sent to it are printed.
 *
 * The start: java phone.Phone STEP... (see the README). A step is a file of WBXML bytes to push,
 * boot, alarm, or read:ID and delete:ID, which the messaging app's user does to an inbox row.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;

import com.motorola.wappushsi.WapPushMsgReceiver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final Uri SMS = Uri.parse("content://sms");
    // Where the broadcasts that the app sent in the last step begin.
    private static int sFrom;

    public static void main(String[] args) {
        System.setProperty("phone.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowLog.setLoggable("SiWapPush", Log.DEBUG);
        setUp();
        for (String step : System.getProperty("phone.steps", "").split("\n")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("== " + step);
            sFrom = broadcasts().size();
            if (step.equals("boot")) {
                boot();
            } else if (step.equals("alarm")) {
                if (!alarm()) {
                    System.out.println("no alarm is set");
                }
            } else if (step.startsWith("read:")) {
                ContentValues read = new ContentValues();
                read.put("read", 1);
                app().getContentResolver().update(Uri.withAppendedPath(SMS, step.substring(5)), read, null, null);
            } else if (step.startsWith("delete:")) {
                app().getContentResolver().delete(Uri.withAppendedPath(SMS, step.substring(7)), null, null);
            } else {
                push(Files.readAllBytes(Paths.get(step)));
            }
            show();
        }
    }

    /** Registers the phone's SMS store. */
    public static void setUp() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    /**
     * A WAP push, with the extras of the platform's dispatcher. The intent carries no MIME type:
     * Robolectric registers manifest receivers by their actions alone.
     */
    public static void push(byte[] data) {
        Intent intent = new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION);
        intent.putExtra("data", data);
        // transactionId and pduType are fixed at 1 and 6 for every push here, whereas the
        // platform's dispatcher reads both from the push PDU it received.
        intent.putExtra("transactionId", 1);
        intent.putExtra("pduType", 6);
        app().sendBroadcast(intent);
        awaitReceiver();
    }

    public static void boot() {
        // Sent here from the application's own context; on a device ACTION_BOOT_COMPLETED is a
        // protected broadcast that only the system may send.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitReceiver();
    }

    /** The alarm that the app has set goes off; false when none is set. */
    public static boolean alarm() throws Exception {
        // getNextScheduledAlarm takes the alarm off the shadow's list, and it is sent at once
        // whatever its trigger time, while AlarmManager itself delivers an alarm only once that
        // time comes.
        ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        if (alarm == null) {
            return false;
        }
        alarm.operation.send();
        awaitReceiver();
        return true;
    }

    public static ScheduledAlarm nextAlarm() {
        return shadowOf(alarmManager()).peekNextScheduledAlarm();
    }

    public static String smsUri(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("smsUri");
    }

    /** The broadcasts that the app sent in the last step. */
    public static List<Intent> appBroadcasts() {
        return broadcasts().subList(sFrom, broadcasts().size());
    }

    private static List<Intent> broadcasts() {
        return shadowOf(app()).getBroadcastIntents();
    }

    // Delivers the broadcast sent, then waits until the receiver's thread has ended.
    private static void awaitReceiver() {
        sFrom = broadcasts().size();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(WapPushMsgReceiver.class.getName())) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static void show() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try (Cursor c = app().getContentResolver().query(SMS,
                new String[] {"_id", "address", "date", "body", "read"}, null, null, "_id")) {
            if (c.getCount() == 0) {
                System.out.println("inbox: empty");
            }
            while (c.moveToNext()) {
                System.out.println("inbox: " + c.getLong(0) + " | " + c.getString(1) + " | "
                        + format.format(new Date(c.getLong(2))) + " | " + c.getString(3) + " | read " + c.getInt(4));
            }
        }
        if (app().getDatabasePath("simsg.db").exists()) {
            try (SQLiteDatabase db = app().openOrCreateDatabase("simsg.db", 0, null);
                    Cursor c = db.rawQuery("SELECT si_id, sms_uri, created_time, expired_time, action, read FROM si", null)) {
                while (c.moveToNext()) {
                    System.out.println("si db: si-id " + c.getString(0) + " | " + c.getString(1) + " | created "
                            + time(format, c.getLong(2)) + " | expires " + time(format, c.getLong(3))
                            + " | action " + c.getInt(4) + " | read " + c.getInt(5));
                }
            }
        }
        ScheduledAlarm alarm = nextAlarm();
        System.out.println(alarm == null ? "alarm: none"
                : "alarm: " + format.format(new Date(alarm.triggerAtTime)) + " smsUri " + smsUri(alarm));
        for (Intent intent : appBroadcasts()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
    }

    private static String time(SimpleDateFormat format, long time) {
        return time == 0 ? "none" : format.format(new Date(time));
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
