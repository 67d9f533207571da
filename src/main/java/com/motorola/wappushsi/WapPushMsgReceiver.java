/*
 * Receives WAP Push Service Indication broadcasts and keeps a store of them, doing all work on a
 * background thread. A push broadcast is parsed by WBXMLParser into an SIMessage, checked against
 * expiry and against rows with the same si-id, stored through SiDbAdapter, and then announced to
 * messaging by broadcast. Boot and expiry-alarm broadcasts resync the store, remove expired rows
 * and reschedule one alarm for the earliest remaining expiry. Per-broadcast fields carry values
 * between the helper methods, so a run must open the adapter and call synchronizeSi before
 * querying, and close it on every path.
 */
package com.motorola.wappushsi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.uicc.IccUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class WapPushMsgReceiver extends BroadcastReceiver {
    private WBXMLParser mParser = null;
    private SIMessage mMessage = null;
    private SiDbAdapter mSiDbHelper = null;
    private Context mContext = null;
    /**
     * Static so that a later receiver instance can cancel the alarm an earlier one set; only one
     * expiry alarm is kept at a time.
     */
    private static PendingIntent mSiMsgExpiryIntent = null;
    private String mSiId = null;
    private String mHref = null;
    private String mText = null;
    private String mMsgBody = null;
    private int mAction = WBXMLParser.ATTR_ACTION_SIGNAL_MEDIUM;
    private long mCreatedTime = 0;
    private long mExpiredTime = 0;
    private long mReceivedTime = 0;
    private long mNextExpiredTime = 0;
    private Uri mSmsUri = null;
    private Uri mSmsUriExpiry = null;
    /**
     * Local zone plus DST offset in milliseconds; it is added to every stored created or expired
     * time before comparing with System.currentTimeMillis or setting an alarm.
     */
    private int mTimeOffset = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Keeps the broadcast, and so the process, alive until the thread has done its work.
        final PendingResult pendingResult = goAsync();
        new Thread(){
           public void run() {
            try {
                Log.i("SiWapPush","Received WAP PUSH Intent: " + intent);
                mContext = context;
                // Computed once per broadcast, so all comparisons in this run use the same shift.
                mTimeOffset = timeOffset();

                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                       "android.intent.action.WAPPUSHSI_EXPIRY".equals(intent.getAction())) {
                    boolean updateNotification = false;
                    mSiDbHelper = new SiDbAdapter(context);
                    mSiDbHelper.open();
                    // An expiry alarm deletes the row it was set for, while boot only resyncs and
                    // rescans.
                    if ("android.intent.action.WAPPUSHSI_EXPIRY".equals(intent.getAction())) {
                        String smsUriString = intent.getStringExtra("smsUri");
                        mSmsUri = Uri.parse(smsUriString);
                        if (mSmsUri != null) {
                            if (Log.isLoggable("SiWapPush", Log.DEBUG)) {
                                long currentTime = System.currentTimeMillis();
                                Date currentDate = new Date(currentTime);
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                                Log.d("SiWapPush", "SI Message Expired: " + smsUriString + " at " + sdf.format(currentDate));
                            }
                            mSiDbHelper.deleteSi(mSmsUri);
                            updateNotification = true;
                        } else {
                            // Should not happen;
                            Log.e("SiWapPush", "SI Message Expired without any SMS URI");
                        }
                    }
                    mSiDbHelper.synchronizeSi();

                    // Get next expiry SI message.
                    if (updateNotification) {
                        // A row was already deleted, so the notification must be refreshed
                        // whatever the scan finds; the scan still purges other rows past expiry
                        // and sets the next alarm target.
                        findNextExpirySiMsg();
                    } else {
                        updateNotification = findNextExpirySiMsg();
                    }

                    if (updateNotification) {
                        wapPushNotification(false);
                    }
                    // Zero means no unexpired row remains, so no alarm is set; otherwise the
                    // target chosen by the scan in mSmsUriExpiry is used.
                    if (mNextExpiredTime != 0) {
                        scheduleExpirySiMsg(false);
                    }
                    mSiDbHelper.close();
                }

                if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(intent.getAction())) {
                    byte[] wapPushData = intent.getByteArrayExtra("data");
                    int transactionId = intent.getIntExtra("transactionId", -1);
                    int pduType = intent.getIntExtra("pduType", -1);
                    if(wapPushData == null) {
                        Log.e("SiWapPush", "Received Invalid Data for WAP Push SI Msg");
                        return;
                    }

                    if (Log.isLoggable("SiWapPush", Log.DEBUG)) {
                        Log.d("SiWapPush", "wapPushData.length= " + wapPushData.length
                                + ", wapPushData = " + IccUtils.bytesToHexString(wapPushData));
                    }

                    // A null result means the bytes did not parse as an SI, and nothing is stored.
                    mParser = new WBXMLParser(wapPushData);
                    mMessage = mParser.parse();
                    if (mMessage == null) {
                        Log.e("SiWapPush","SI WAP Push Message Parsed Failure");
                        return;
                    }

                    mSiId = mMessage.getSiId();
                    mHref = mMessage.getHref();
                    mCreatedTime = mMessage.getCreatedTime();
                    mExpiredTime = mMessage.getExpiredTime();
                    mText = mMessage.getText();
                    mAction = mMessage.getAction();
                    mReceivedTime =  System.currentTimeMillis();
                    mMessage.setReceivedTime(mReceivedTime);
                    mMessage.setTimeOffset(mTimeOffset);

                    // An already-expired message is dropped before the store is opened.
                    if (isSiMsgExpired()) {
                        return;
                    }

                    mSiDbHelper = new SiDbAdapter(mContext);
                    mSiDbHelper.open();
                    mSiDbHelper.synchronizeSi();

                    // The validity check may itself delete an older row with the same si-id or
                    // carry out a delete action, which is why the store is open first.
                    if (!isSiMsgValid()) {
                        mSiDbHelper.close();
                        return;
                    }

                    // Body is "T H" when text T and href H are both present, or whichever one
                    // exists; with neither, nothing is stored.
                    if (mText != null || mHref != null) {
                        if (mText == null) {
                            mMsgBody = mHref;
                        } else if (mHref == null) {
                            mMsgBody = mText;
                        } else {
                            mMsgBody = mText + " " + mHref;
                        }

                        mMessage.setMsgBody(mMsgBody);

                        if (mExpiredTime > 0) {
                            // Scanned before the new row is added, so the new message does not
                            // count as the current earliest and expired rows are purged first.
                            findNextExpirySiMsg();
                        }
                        // A null URI means the row was not stored, so no alarm or notification
                        // follows.
                        mSmsUri = mSiDbHelper.addSi(mMessage);
                        if (mSmsUri == null) {
                            mSiDbHelper.close();
                            return;
                        }

                        // Update Expired Time if new mExpiredTime is ealier.
                        if ((mExpiredTime > 0 && mNextExpiredTime == 0)
                                || (mExpiredTime > 0 && mNextExpiredTime != 0 && mExpiredTime < mNextExpiredTime)) {

                            // Reached when the new expiry is earlier than the current earliest or
                            // none exists; for example, next 5000 and new 3000 replace the alarm,
                            // while new 7000 keeps it.
                            if (mNextExpiredTime != 0) {
                                cancelNextExpirySiMsg();
                            }
                            scheduleExpirySiMsg(true);
                        }

                        // Alerts for the new message using its stored URI.
                        wapPushNotification(true);
                        mSiDbHelper.close();
                    } else {
                        mSiDbHelper.close();
                    }
                }
            } finally {
                // Runs on every path, including the early returns above.
                pendingResult.finish();
            }
           }
        }.start();
    }

    /**
     * An expiry of zero means the message never expires.
     */
    private boolean isSiMsgExpired(){
        if (mExpiredTime > 0) {
            long currentTime =  System.currentTimeMillis();
            if ((mExpiredTime + mTimeOffset) <= currentTime){
                return true;
            }
        }
        return false;
    }

    /**
     * Lookup by si-id: an existing row with a created time equal or later, for example stored 100
     * and new 100, rejects the message before the action is checked. A newer created time deletes
     * the old row and refreshes the notification. A delete action removes any row with this si-id
     * and returns false, a signal-none action returns false, and any other action returns true.
     */
    private boolean isSiMsgValid() {
        boolean valid = false;
        Cursor cursor = null;
        long createdTime = 0;

        if (mSiId != null && !TextUtils.isEmpty(mSiId)) {
            ContentValues siValues = new ContentValues();
            siValues.put("si_id", mSiId);
            cursor = mSiDbHelper.querySi(siValues);

            if (cursor != null && cursor.getCount() > 0) {
                try {
                    if (cursor.moveToFirst()) {
                        int createdTimeIdx = cursor.getColumnIndexOrThrow("created_time");
                        createdTime = cursor.getLong(createdTimeIdx);

                        if (mCreatedTime > createdTime ) {
                            // Same SI Id, New Created Time, delete old one.
                            mSiDbHelper.deleteSi(mSiId);
                            wapPushNotification(false);
                        } else {
                            // The finally block still closes the cursor on this return.
                            return valid;
                        }
                    }

                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

        // A delete action is never stored itself.
        if (mAction == WBXMLParser.ATTR_ACTION_DELETE) {
            if (mSiId != null){
                mSiDbHelper.deleteSi(mSiId);
            }
        } else {
            if (mAction != WBXMLParser.ATTR_ACTION_SIGNAL_NONE) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Cancels both the alarm and the PendingIntent and clears the static field; it does nothing if
     * no alarm is recorded.
     */
    private void cancelNextExpirySiMsg() {
        if (mSiMsgExpiryIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(mSiMsgExpiryIntent);
            mSiMsgExpiryIntent.cancel();
            mSiMsgExpiryIntent = null;
        }
    }

    /**
     * With isNew the alarm targets the just-stored message, using mSmsUri and mExpiredTime;
     * otherwise it uses the row and time chosen by findNextExpirySiMsg, which must run first.
     */
    private void scheduleExpirySiMsg(boolean isNew) {
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (isNew) {
            mNextExpiredTime = mExpiredTime;
        }
        Intent intent = new Intent(mContext, WapPushMsgReceiver.class);
        intent.setAction("android.intent.action.WAPPUSHSI_EXPIRY");
        if (isNew) {
            intent.putExtra("smsUri", mSmsUri.toString());
        } else {
            intent.putExtra("smsUri", mSmsUriExpiry.toString());
        }
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent identity, so the smsUri
        // extra is replaced rather than a second alarm being created.
        mSiMsgExpiryIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP fires at wall-clock time even when the device sleeps; the offset shifts the
        // stored time as in the expiry checks.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, mNextExpiredTime + mTimeOffset, mSiMsgExpiryIntent);
    }

    /**
     * Walks all rows with an expiry, deletes those already past it, and records the earliest
     * remaining time and its sms_uri. It returns true only if something was deleted. With offset 0
     * and now 1000, rows at 900, 1500 and 1200 delete the first and pick 1200.
     */
    private boolean findNextExpirySiMsg() {
        boolean updateNotification = false;
        long currentTime =  System.currentTimeMillis();
        mNextExpiredTime = 0;
        Cursor cursor = mSiDbHelper.querySiExpiry();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int expiredTimeIdx = cursor.getColumnIndexOrThrow("expired_time");
                long expiredTime = cursor.getLong(expiredTimeIdx);
                // In a do-while, continue jumps to the moveToNext condition, so the scan goes on.
                if (expiredTime == 0) {
                    // Should not happen;
                    continue;
                } else if ((expiredTime + mTimeOffset) <= currentTime){
                    int smsUriIdx = cursor.getColumnIndexOrThrow("sms_uri");
                    String smsUriString = cursor.getString(smsUriIdx);
                    Uri smsUri = Uri.parse(smsUriString);
                    mSiDbHelper.deleteSi(smsUri);
                    updateNotification = true;
                } else if (mNextExpiredTime == 0) {
                    mNextExpiredTime = expiredTime;
                    int smsUriIdx = cursor.getColumnIndexOrThrow("sms_uri");
                    String smsUriString = cursor.getString(smsUriIdx);
                    mSmsUriExpiry = Uri.parse(smsUriString);
                } else if (expiredTime < mNextExpiredTime) {
                    mNextExpiredTime = expiredTime;
                    int smsUriIdx = cursor.getColumnIndexOrThrow("sms_uri");
                    String smsUriString = cursor.getString(smsUriIdx);
                    mSmsUriExpiry = Uri.parse(smsUriString);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
           cursor.close();
        }

        return updateNotification;
    }

    /**
     * isNew sends the widget broadcast with the new URI and turns the alert on, visual only for
     * the low signal action. The update broadcast goes out in every case, so deletions refresh the
     * view without alerting.
     */
    private void wapPushNotification(boolean isNew) {
        boolean alertOn = false;
        boolean visualAlertOnly = false;
        if (isNew) {
            Intent msgWidgetIntent = new Intent("com.motorola.blur.messaging.SMS_RECEIVED_ACTION", mSmsUri);
            msgWidgetIntent.putExtra("URI", mSmsUri.toString());
            mContext.sendBroadcast(msgWidgetIntent);

            alertOn = true;
            if (mAction == WBXMLParser.ATTR_ACTION_SIGNAL_LOW) {
                visualAlertOnly = true;
            }
        }
        Intent mmsIntent = new Intent("com.motorola.intent.WAP_PUSH_NOTIFICATION_UPDATE");
        mmsIntent.setClassName("com.motorola.messaging", "com.motorola.messaging.receiver.MessageStatusReceiver");
        mmsIntent.putExtra("isNew", alertOn);
        mmsIntent.putExtra("isVisualAlertOnly", visualAlertOnly);
        mContext.sendBroadcast(mmsIntent);
    }

    /**
     * For example, a zone one hour ahead with DST adding one hour gives 7200000.
     */
    private int timeOffset(){
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        int offset = cal.get(Calendar.ZONE_OFFSET);
        offset += cal.get(Calendar.DST_OFFSET);
        return offset;
    }
}
