/*
 * Drives the app's receiver end to end through the Phone stub: push, boot and alarm broadcasts go
 * in. Each test then reads back the SMS inbox rows, the SI database rows from SiDbAdapter, the
 * broadcasts the app sent in the last step and the next scheduled alarm. Inbox rows print as id,
 * address, date, body and read flag, and SI rows as si-id, SMS URI and read flag, so a whole state
 * compares as one list of strings.
 */
package com.motorola.wappushsi;

import static com.motorola.wappushsi.Wbxml.date;
import static com.motorola.wappushsi.Wbxml.si;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class WapPushMsgReceiverTest {
    private static final byte[] HREF = Wbxml.bytes(0x0D, "example", 0x85, "offers");
    private static final byte[] DEC_01 = date(2026, 12, 1, 10, 0, 0);
    private static final byte[] DEC_02 = date(2026, 12, 2, 10, 0, 0);

    private Application mApp;

    @Before
    public void setUp() {
        // utc() builds its times with GregorianCalendar in the default zone, so fixing that zone
        // to UTC keeps the expected times the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        mApp = RuntimeEnvironment.getApplication();
        Phone.setUp();
    }

    @Test
    public void receivedSiGoesToTheInboxAndTheMessagingApp() {
        Phone.push(si("New offers", HREF, 0x11, "offers-1", 0x0A, DEC_01));

        // The body joins the text and the expanded href with a space, and the date is the created
        // time. The first SMS row gets id 1, which the SI row refers to.
        assertEquals(List.of("1 " + mApp.getString(R.string.from) + " " + utc(2026, 12, 1, 10)
                + " New offers http://www.example.com/offers 0"), inbox());
        assertEquals(List.of("offers-1 content://sms/1 0"), siRows());
        List<Intent> sent = Phone.appBroadcasts();
        assertEquals(2, sent.size());
        assertEquals("com.motorola.blur.messaging.SMS_RECEIVED_ACTION", sent.get(0).getAction());
        assertEquals("content://sms/1", sent.get(0).getStringExtra("URI"));
        assertEquals("com.motorola.intent.WAP_PUSH_NOTIFICATION_UPDATE", sent.get(1).getAction());
        assertTrue(sent.get(1).getBooleanExtra("isNew", false));
        assertFalse(sent.get(1).getBooleanExtra("isVisualAlertOnly", true));
    }

    @Test
    public void textAloneWithoutCreatedTimeIsDatedWhenReceivedAndSignalLowIsAVisualAlertOnly() {
        long before = System.currentTimeMillis();
        Phone.push(si("Low", 0x06, 0x11, "low-1"));
        long after = System.currentTimeMillis();

        try (Cursor c = mApp.getContentResolver().query(Phone.SMS, new String[] {"body", "date"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Low", c.getString(0));
            // With no created time, the row's date falls between the two clock readings taken
            // around the push; action 0x06 makes the update broadcast a visual alert only.
            assertTrue(c.getLong(1) >= before && c.getLong(1) <= after);
        }
        assertTrue(Phone.appBroadcasts().get(1).getBooleanExtra("isVisualAlertOnly", false));
    }

    @Test
    public void newerCreatedTimeReplacesTheStoredSiAndAnOlderOrEqualOneIsDropped() {
        Phone.push(si("One", 0x11, "offers-1", 0x0A, DEC_01));
        Phone.push(si("Two", 0x11, "offers-1", 0x0A, DEC_02));
        // The second push keeps inbox row 1 but takes the new body and created date, and the first
        // broadcast of that push carries isNew false.
        assertEquals(List.of("1 WAP Push " + utc(2026, 12, 2, 10) + " Two 0"), inbox());
        assertFalse(Phone.appBroadcasts().get(0).getBooleanExtra("isNew", true));

        // Created times older than or equal to the stored one change neither the inbox nor the SI
        // database.
        Phone.push(si("Older", 0x11, "offers-1", 0x0A, DEC_01));
        Phone.push(si("Equal", 0x11, "offers-1", 0x0A, DEC_02));
        assertEquals(List.of("1 WAP Push " + utc(2026, 12, 2, 10) + " Two 0"), inbox());
        assertEquals(List.of("offers-1 content://sms/1 0"), siRows());
    }

    @Test
    public void deleteActionRemovesTheStoredSiAndSignalNoneIsNotStored() {
        Phone.push(si("One", 0x11, "offers-1", 0x0A, DEC_01));
        // Action 0x09 with the stored si-id removes both the SI row and its inbox row. Action 0x05
        // stores nothing, so both lists end empty.
        Phone.push(si("", 0x09, 0x11, "offers-1", 0x0A, DEC_02));
        Phone.push(si("Quiet", 0x05, 0x11, "quiet-1"));

        assertEquals(List.of(), inbox());
        assertEquals(List.of(), siRows());
    }

    @Test
    public void expiryDropsExpiredSiAndTheAlarmRemovesTheEarliestThenSetsTheNext() throws Exception {
        Phone.push(si("Gone", 0x11, "old", 0x10, date(2020, 1, 1, 12, 0, 0)));
        assertEquals(List.of(), inbox());
        assertNull(Phone.nextAlarm());

        Phone.push(si("Later", 0x11, "later", 0x10, date(2099, 1, 1, 12, 0, 0)));
        Phone.push(si("Sooner", 0x11, "sooner", 0x10, date(2098, 1, 1, 12, 0, 0)));
        assertAlarm(utc(2098, 1, 1, 12), "content://sms/2");

        // Each alarm removes the SI it points at and then sets the alarm for the next expiry,
        // until none is left and no alarm stays set.
        assertTrue(Phone.alarm());
        assertEquals(List.of("later content://sms/1 0"), siRows());
        assertEquals(1, inbox().size());
        assertAlarm(utc(2099, 1, 1, 12), "content://sms/1");

        assertTrue(Phone.alarm());
        assertEquals(List.of(), inbox());
        assertEquals(List.of(), siRows());
        assertNull(Phone.nextAlarm());
    }

    @Test
    public void bootBringsTheSiDatabaseInLineWithTheInboxAndSetsTheNextAlarm() {
        SiDbAdapter db = new SiDbAdapter(mApp).open();
        Uri kept = db.addSi(stored("kept", utc(2099, 1, 1, 12)));
        // An expiry of 0 means none. The steps below delete this SI's inbox row and mark the next
        // one's row read.
        Uri deleted = db.addSi(stored("deleted", 0));
        Uri read = db.addSi(stored("read", 0));
        db.addSi(stored("expired", utc(2020, 1, 1, 12)));
        db.close();
        mApp.getContentResolver().delete(deleted, null, null);
        ContentValues values = new ContentValues();
        values.put("read", 1);
        mApp.getContentResolver().update(read, values, null, null);

        // Boot drops the SI whose inbox row was deleted and the expired one along with its inbox
        // row, leaving two inbox rows. It copies read 1 from the inbox into the SI row and sets
        // the alarm for the only future expiry.
        Phone.boot();

        assertEquals(List.of("kept " + kept + " 0", "read " + read + " 1"), siRows());
        assertEquals(2, inbox().size());
        assertAlarm(utc(2099, 1, 1, 12), kept.toString());
    }

    @Test
    public void pushWithoutDataOrThatIsNoSiMessageChangesNothing() {
        byte[] valid = si("Text", 0x11, "id-1");
        Phone.push(null);
        Phone.push("not a push".getBytes());
        // No data, plain text bytes, and a valid SI missing its last byte must all leave every
        // store untouched and send nothing.
        Phone.push(Arrays.copyOf(valid, valid.length - 1));

        assertEquals(List.of(), inbox());
        assertEquals(List.of(), siRows());
        assertEquals(List.of(), Phone.appBroadcasts());
    }

    /**
     * The si-id doubles as the body, so an inbox row shows which SI it belongs to.
     */
    private static SIMessage stored(String siId, long expires) {
        SIMessage message = new SIMessage();
        message.setSiId(siId);
        message.setMsgBody(siId);
        message.setExpiredTime(expires);
        message.setReceivedTime(System.currentTimeMillis());
        return message;
    }

    private static void assertAlarm(long time, String smsUri) {
        ScheduledAlarm alarm = Phone.nextAlarm();
        assertEquals(time, alarm.triggerAtTime);
        assertEquals(smsUri, Phone.smsUri(alarm));
    }

    private static long utc(int year, int month, int day, int hour) {
        // Months here are one-based and shifted for GregorianCalendar: utc(2026, 12, 1, 10) builds
        // (2026, 11, 1, 10, 0).
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTimeInMillis();
    }

    private List<String> inbox() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mApp.getContentResolver().query(Phone.SMS,
                new String[] {"_id", "address", "date", "body", "read"}, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getLong(0) + " " + c.getString(1) + " " + c.getLong(2) + " " + c.getString(3) + " " + c.getInt(4));
            }
        }
        return rows;
    }

    private List<String> siRows() {
        List<String> rows = new ArrayList<>();
        SiDbAdapter db = new SiDbAdapter(mApp).open();
        // An empty ContentValues selects every SI row, as the two rows expected after boot show.
        try (Cursor c = db.querySi(new ContentValues())) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow(SiDbAdapter.SI_EXT_ID_COL)) + " "
                        + c.getString(c.getColumnIndexOrThrow(SiDbAdapter.SI_MSG_URI_COL)) + " "
                        + c.getInt(c.getColumnIndexOrThrow(SiDbAdapter.SI_READ_COL)));
            }
        }
        db.close();
        return rows;
    }
}
