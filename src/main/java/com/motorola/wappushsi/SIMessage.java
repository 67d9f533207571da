/*
 * Holds the fields of one SI push message as plain mutable state. WBXMLParser fills the ID, link,
 * times, text and action while decoding. SiDbAdapter.addSi then reads them to insert the SMS row
 * and the SI row, and writes the received time back when a created time is present.
 */
package com.motorola.wappushsi;

public class SIMessage {
    private String mSiId;
    private String mHref;
    // Time in milliseconds since January 1, 1970, 00:00:00 GMT
    private long mCreatedTime;
    // Time in milliseconds since January 1, 1970, 00:00:00 GMT
    private long mExpiredTime;
    // Time in milliseconds since January 1, 1970, 00:00:00 GMT
    private long mReceivedTime;
    // Time offset in milliseconds.
    private int mTimeOffset;
    private String mText;
    /**
     * Holds the raw attribute token value, one of WBXMLParser's ATTR_ACTION_* constants.
     */
    private int mAction;
    private String mMsgBody;

    public SIMessage(){
        mSiId = null;
        mHref = null;
        mCreatedTime = 0;
        mExpiredTime = 0;
        mReceivedTime = 0;
        mTimeOffset = 0;
        mText = null;
        // Medium signal is kept when the Indication carries no action attribute, since the parser
        // only calls setAction on an action token.
        mAction = WBXMLParser.ATTR_ACTION_SIGNAL_MEDIUM;
        mMsgBody = null;
    }

    public String getSiId() {
        return mSiId;
    }

    public String getHref() {
        return mHref;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public long getExpiredTime() {
        return mExpiredTime;
    }

    public long getReceivedTime() {
        return mReceivedTime;
    }

    public int getTimeOffset() {
        return mTimeOffset;
    }

    public String getText() {
        return mText;
    }

    public int getAction() {
        return mAction;
    }

    public String getMsgBody() {
        return mMsgBody;
    }

    public void setSiId(String id){
        mSiId = id;
    }

    public void setHref(String href){
        mHref = href;
    }

    public void setCreatedTime(long created_time){
        mCreatedTime = created_time;
    }

    public void setExpiredTime(long expired_time){
        mExpiredTime = expired_time;
    }

    public void setReceivedTime(long received_time){
        mReceivedTime = received_time;
    }

    /**
     * addSi adds this offset to a nonzero created time to get the date stored for both the SMS row
     * and the SI row.
     */
    public void setTimeOffset(int timeOffset){
        mTimeOffset = timeOffset;
    }

    public void setText(String text){
        mText = text;
    }

    public void setAction(int action){
        mAction = action;
    }

    public void setMsgBody(String body){
        mMsgBody = body;
    }

 }
