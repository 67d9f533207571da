/*
 * Decodes a WBXML-encoded SI push message held in a byte array into an SIMessage, returning null
 * on any structural error. All methods share one read position, mCursor; each helper advances it
 * past what it consumes and leaves it on the next unread byte. parse() must run only once per
 * instance, because the position is reset only by the constructor. parse() checks the header, then
 * walks tag tokens while tracking nesting depth. It hands Indication attributes to
 * parseIndicationAttributes and text to parsePcData; strings, dates and links go to parseString,
 * parseDate and parseHref, which read inline strings or string-table entries.
 */
package com.motorola.wappushsi;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

/**
 * The WBXMLParser Class
 *
 * This class parses WBXML Encoded SI Push Messages.
 *
 *  parse() must be called to know the status of parsing of a Push Message.
 */
public class WBXMLParser {

    // Supported WBXML version bytes
    private static final int WBXML_VERSION_11 = 0x01;
    private static final int WBXML_VERSION_12 = 0x02;
    // SI document public identifier
    private static final int SI_PUBLIC_ID = 0x05;

    // Character sets
    private static final int US_ASCII_CHARSET = 3;
    private static final int ISO_8859_1_CHARSET = 4;
    private static final int UTF_8_CHARSET = 106;

    // WBXML global tokens
    private static final int TAG_END_TOKEN = 0x01;
    private static final int ENTITY_TOKEN = 0x02;
    private static final int STR_I = 0x03;
    private static final int STR_T = 0x83;
    private static final int OPAQUE_TOKEN = 0xC3;

    // SI tag tokens
    private static final int TAG_SI = 0x05;
    private static final int TAG_INDICATION = 0x06;
    private static final int TAG_INFO = 0x07;
    private static final int TAG_ITEM = 0x08;

    // SI attribute tokens
    static final int ATTR_ACTION_SIGNAL_NONE = 0x05;
    static final int ATTR_ACTION_SIGNAL_LOW = 0x06;
    /**
     * MEDIUM is package-visible so SIMessage can use it as its default; the parser stores
     * whichever action token it matches as the action value.
     */
    static final int ATTR_ACTION_SIGNAL_MEDIUM = 0x07;
    static final int ATTR_ACTION_SIGNAL_HIGH = 0x08;
    static final int ATTR_ACTION_DELETE = 0x09;
    private static final int ATTR_CREATED_TOKEN = 0x0A;
    private static final int ATTR_HREF_TOKEN = 0x0B;
    private static final int SI_URI_PREFIX = 0x0C;
    private static final int SI_URI_PREFIX_WWW = 0x0D;
    private static final int SI_URI_PREFIX_SECURE = 0x0E;
    private static final int SI_URI_PREFIX_SECURE_WWW = 0x0F;
    private static final int ATTR_EXPIRATION_DATE_TOKEN = 0x10;
    private static final int ATTR_SI_ID_TOKEN = 0x11;
    private static final int ATTR_CLASS_TOKEN = 0x12;

    // SI attribute value tokens
    private static final int SI_URI_COM = 0x85;
    private static final int SI_URI_EDU = 0x86;
    private static final int SI_URI_NET = 0x87;
    private static final int SI_URI_ORG = 0x88;

    /**
     * Created fresh by parse() and filled in place as attributes and text are decoded.
     */
    SIMessage mSiMessage;
    private byte[] mBinaryMessage;
    /**
     * Index of the next unread byte, shared by every parsing method.
     */
    private int mCursor;
    private int mWbxmlVersion;
    private int mSiPublicId;
    private int mCharSet;
    /**
     * Set by parseWbxmlHeader. The table spans mStrTableStartIndex up to, but not including,
     * mStrTableEndIndex, and all three stay zero when the header gives length 0.
     */
    private int mStrTableLength;
    private int mStrTableStartIndex;
    private int mStrTableEndIndex;
    private int mSiMsgLength;

    /**
     * Reads binary_message.length, so the array must not be null; the array is kept, not copied.
     */
    public WBXMLParser(byte[] binary_message) {
        mCharSet = US_ASCII_CHARSET;
        mStrTableLength = 0;
        mStrTableStartIndex = 0;
        mStrTableEndIndex = 0;
        mSiMsgLength = binary_message.length;
        mBinaryMessage = binary_message;
        mCursor = 0;
    }

    /**
     * Parse the byte message and return SIMessage Object.
     *
     * @return SIMessage Object
     */
    public SIMessage parse() {
        boolean longerStartElement;
        boolean longerEndElement;
        int msgParseState;
        int lastTagParsed;
        int token;

        // Empty input yields null before any byte is read.
        if ((mSiMsgLength == 0)){
            return null;
        }

        mSiMessage = new SIMessage();

        // Current nesting depth of open tags
        msgParseState = 0;
        lastTagParsed = 0;

        if (!parseWbxmlHeader()) return null;
        do {
            // In WBXML the low six bits name the tag, bit 7 marks attributes and bit 6 marks
            // content. For example, 0xC6 gives token 0x06, TAG_INDICATION, with both flags set.
            token = mBinaryMessage[mCursor] & 0x03F;
            longerStartElement = ((mBinaryMessage[mCursor]  & 0x80) > 0);
            longerEndElement = ((mBinaryMessage[mCursor]  & 0x40) > 0);
            mCursor++;
            /*****************************************************************************
             * One can use FSM approach to parse below,but the tags do not occur frequently
             * So it is kept simple here
             *****************************************************************************/
            switch(token)
            {
                //When used as end token
                case TAG_END_TOKEN:
                    // END closes the innermost open tag; the guard keeps the depth from going
                    // negative.
                    if (msgParseState > 0) {
                        msgParseState--;
                    }
                    // continue still evaluates the loop condition, so a depth back at 0 ends
                    // parsing.
                    continue;
                case TAG_SI:
                    // SI should not have attributes , and should have content
                    // it should be the first start tag in the message
                    if ((longerStartElement) || !(longerEndElement) || (msgParseState > 0))
                        return null;

                    lastTagParsed = TAG_SI;
                    msgParseState++;
                    break;
                case TAG_INDICATION:
                    // Indication should have content and must follow the SI tag
                    if ((lastTagParsed != TAG_SI) || !(longerEndElement))
                        return null;

                    // Attributes are read up to and including their END token, leaving the cursor
                    // on the Indication text.
                    if (longerStartElement){
                        if (!parseIndicationAttributes()) return null;
                    }

                    // parsePcData stops on the END token without consuming it, so the next loop
                    // pass closes the Indication.
                    String pcData = parsePcData();
                    if (pcData == null){
                        return null;
                    }
                    else{
                       mSiMessage.setText(pcData);
                    }

                    lastTagParsed = TAG_INDICATION;
                    msgParseState++;
                    break;
                // Depth 1 here means the Indication is already closed and only SI is open.
                case TAG_INFO:
                    // Info should not have attributes , but should have content
                    // and must follow the Indication tag at the first level.
                    if ((lastTagParsed != TAG_INDICATION) ||
                        (longerStartElement) ||
                        !(longerEndElement) ||
                        (msgParseState != 1))
                        return null;

                    lastTagParsed = TAG_INFO;
                    msgParseState++;
                    break;
                case TAG_ITEM:
                    // Item should have attributes and content
                    // and must follow the Info tag or another Item tag.
                    if (!(lastTagParsed == TAG_INFO) && !(lastTagParsed == TAG_ITEM) ||
                        !(longerStartElement) ||
                        !(longerEndElement))
                        return null;

                    // Item takes only a class attribute, which is skipped, then one string as its
                    // content; the content is discarded.
                    if (!skipItemTagAttr() || parseString() == null) return null;

                    lastTagParsed = TAG_ITEM;
                    msgParseState++;
                    break;

                default:
                    // No other tags are expected to be exist
                    return null;
            }//END SWITCH
        } while (msgParseState > 0 && mCursor < mSiMsgLength);

        // A message is accepted only if every opened tag was closed and the last token read was
        // END; running out of input with tags still open fails here.
        if ((msgParseState != 0) ||
            !(token == TAG_END_TOKEN) ||
            !(mCursor <= mSiMsgLength)){
            return null;
        }

        return mSiMessage;
    }

    /**
     * Requires at least five bytes: version, public ID and charset, each read as one byte, then
     * the string table length byte. It also checks that the cursor stays inside the message after
     * skipping the table.
     */
    private boolean parseWbxmlHeader() {
        // WBXML HEADER CAN SKIP EXTRA INFORMATION LIKE PUBLIC ID, ETC APART FROM VERSION INFORMATION
        if ((mCursor+4 >= mSiMsgLength) ||
            !((mBinaryMessage[mCursor] == WBXML_VERSION_11) ||
              (mBinaryMessage[mCursor] == WBXML_VERSION_12)) ||
            !(mBinaryMessage[mCursor+1] == SI_PUBLIC_ID) ||
            !((mBinaryMessage[mCursor+2] == UTF_8_CHARSET) ||
              (mBinaryMessage[mCursor+2] == US_ASCII_CHARSET) ||
              (mBinaryMessage[mCursor+2] == ISO_8859_1_CHARSET) ))
        {
           return false;
        }

        // The & 0xFF mask keeps the byte unsigned; the charset set here chooses the decoding in
        // getStringFromBytes.
        mWbxmlVersion = mBinaryMessage[mCursor] & 0xFF;
        mSiPublicId = SI_PUBLIC_ID;
        mCharSet = mBinaryMessage[mCursor+2] & 0xFF;

        mCursor = mCursor+3;

        //READ INITIAL STRING TABLE INFORMATION
        mStrTableLength = mBinaryMessage[mCursor] & 0xFF;
        mCursor++;
        if (mStrTableLength > 0) {
            mStrTableStartIndex = mCursor;
            // For example, table length 10 with the length byte at index 3 gives start 4, end 14
            // and the cursor at 14, which must be below the message length.
            mCursor += mStrTableLength;
            if (mCursor >= mSiMsgLength) {
                return false;
            }
            mStrTableEndIndex = mStrTableStartIndex + mStrTableLength;
        }

        return true;
    }

    /**
     * Reads attribute tokens until an END token, which it consumes. Returns false for an unknown
     * token, a failed value, or input that ends before END.
     */
    private boolean parseIndicationAttributes(){
        int attrToken;
        long date;

        if (mCursor >= mSiMsgLength) {
            return false;
        }
        do {
            attrToken = mBinaryMessage[mCursor] & 0xFF;
            switch(attrToken) {
                case ATTR_ACTION_SIGNAL_NONE:
                case ATTR_ACTION_SIGNAL_LOW:
                case ATTR_ACTION_SIGNAL_MEDIUM:
                case ATTR_ACTION_SIGNAL_HIGH:
                case ATTR_ACTION_DELETE:
                    // The token byte itself is stored as the action value.
                    mSiMessage.setAction(mBinaryMessage[mCursor]);
                    mCursor++;
                    break;
                case ATTR_CREATED_TOKEN:
                case ATTR_EXPIRATION_DATE_TOKEN:
                    mCursor++;
                    // parseDate returns 0 for any failure, so a zero date rejects the whole
                    // message.
                    date = parseDate();
                    if (date != 0) {
                        if (attrToken == ATTR_CREATED_TOKEN){
                            mSiMessage.setCreatedTime(date);
                        }
                        else {
                            mSiMessage.setExpiredTime(date);
                        }
                        break;
                    }
                    return false;
                case ATTR_HREF_TOKEN:
                case SI_URI_PREFIX:
                case SI_URI_PREFIX_WWW:
                case SI_URI_PREFIX_SECURE:
                case SI_URI_PREFIX_SECURE_WWW:
                    // parseHref reads and consumes its own start token, so the cursor is not
                    // advanced here.
                    if (!parseHref()) {
                        return false;
                    }
                    break;
                case ATTR_SI_ID_TOKEN:
                    mCursor++;
                    String siString = parseString();
                    if (siString != null) {
                        mSiMessage.setSiId(siString);
                        break;
                    }
                    return false;
                default:
                    return false;
            }
        } while ( (!(mCursor >= mSiMsgLength)) && (!(mBinaryMessage[mCursor] == TAG_END_TOKEN)) );

        // Here the cursor is on the END token; stepping past it leaves the cursor on the element
        // content.
        if ( !(mCursor == mSiMsgLength) ) {
            mCursor++;
          return true;
        }
        return false;
    }

    /**
     * Accepts only an attribute list that is exactly one class attribute with a string value
     * followed by END; any other first attribute makes the Item invalid.
     */
    private boolean skipItemTagAttr(){
        if ((mCursor < mSiMsgLength) && (mBinaryMessage[mCursor] == ATTR_CLASS_TOKEN)) {
            mCursor++;
            // Skip the attribute value and the END token that closes the attribute list;
            // its content is not interpreted.
            if (!(mCursor < mSiMsgLength) || (parseString() == null) ||
                !(mCursor < mSiMsgLength) || !(mBinaryMessage[mCursor] == TAG_END_TOKEN))
            {
                return false;
            }
            mCursor++;
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Joins inline strings, string-table strings and entities until an END token, which is left
     * unconsumed. Returns null on any other token or if the input ends first.
     */
    private String parsePcData(){
        String temptext = null;
        String usertext = "";
        int token;

        if (mCursor >= mSiMsgLength) {
            return temptext;
        }
        do {
            token = mBinaryMessage[mCursor] & 0xFF;

            switch(token) {
                case STR_I:
                case STR_T:
                    String textPart = parseString();
                    if (textPart != null) {
                         usertext = usertext + textPart;
                    } else {
                         return temptext;
                    }
                    break;

                case ENTITY_TOKEN:
                    mCursor++;
                    // Multi-byte entity value of at most 4 bytes, appended as its character
                    int entity = 0;
                    // Entities are multi-byte integers with seven value bits per byte and the high
                    // bit marking continuation. For example, bytes 0x81 0x20 give (1 << 7) + 0x20
                    // = 160, which is appended as that code point.
                    int bytesLeft = 4;
                    while ((bytesLeft > 0) && (mCursor < mSiMsgLength)) {
                        entity = entity << 7;
                        entity += (mBinaryMessage[mCursor] & 0x7F);
                        if ((mBinaryMessage[mCursor] & 0x80) == 0) {
                            break;
                        }
                        mCursor++;
                        bytesLeft--;
                    }

                    // Four continuation bytes in a row, or running out of input, rejects the text.
                    if ( (bytesLeft <= 0) || (mCursor == mSiMsgLength) )
                    {
                        return temptext;
                    }

                    usertext = usertext + new String(Character.toChars(entity));
                    // The loop breaks while still on the last entity byte, so this steps past it.
                    mCursor++;
                    break;

                default:
                    return temptext;
            }

        } while ( !(mCursor >= mSiMsgLength ) && !(mBinaryMessage[mCursor] == TAG_END_TOKEN) );

        // Ending on an END token is required; running off the end returns null.
        if (!(mCursor == mSiMsgLength)) {
            temptext = usertext;
        }


        return temptext;
    }

    /**
     * Expects the cursor on STR_I and copies bytes up to the zero terminator, which it consumes;
     * returns null if no terminator is found. The buffer is one byte longer than the whole
     * message, so the copy cannot overrun it.
     */
    private String parseInlineString() {
        byte[] strBuff = new byte[mSiMsgLength+1];
        int strIndex = 0;

        if (mBinaryMessage[mCursor] == STR_I){
            mCursor++;

            while ((mCursor < mSiMsgLength) && (mBinaryMessage[mCursor] != 0x00)) {
                strBuff[strIndex] = mBinaryMessage[mCursor];
                mCursor++;
                strIndex++;
            }

            if (mCursor == mSiMsgLength) {
                return null;
            }
            else{
                mCursor++;
            }
        }

        return getStringFromBytes(strBuff, strIndex);
    }

    /**
     * Reads the one-byte offset after STR_T and copies from that table position up to a zero byte;
     * for example, offset 2 with a table starting at index 4 reads from index 6. Returns null when
     * the table is empty, the offset lies outside it, or no terminator is found.
     */
    private String parseStringTable() {
        int strIndex = 0;
        byte[] strBuffer;

        Log.i("WBXMLParser", "parseStringTable, mCursor " + mCursor + " table start " + mStrTableStartIndex + " end " + mStrTableEndIndex);

        mCursor++;//to Skip STR_T
        if (mCursor >= mSiMsgLength) {
            return null;
        }
        int offset = mBinaryMessage[mCursor] & 0xFF;
        if ((mStrTableLength <= 0) || (offset >= mStrTableLength)) {
            return null;
        }
        strIndex = mStrTableStartIndex + offset;
        int start = strIndex;

        strBuffer = new byte[mStrTableEndIndex-start+1];
        strIndex = 0;

        while ((start <= mStrTableEndIndex) && (mBinaryMessage[start] != 0x00)){
            strBuffer[strIndex++] = mBinaryMessage[start++];
        }

        if (start > mStrTableEndIndex){
            return null;
        }

        // Steps past the offset byte; the string itself lives in the table, so nothing else in the
        // body is consumed.
        mCursor++;

        return getStringFromBytes(strBuffer, strIndex);
    }

    /**
     * Decodes the first count bytes with the header charset, falling back to US-ASCII for any
     * other value. On an encoding error it returns an empty string.
     */
    private String getStringFromBytes(byte[] strBuffer, int count) {
        String myStr = "";

        Log.i("WBXMLParser", "getStringFromBytes, mCharSet is " + mCharSet);

        if (mCharSet == ISO_8859_1_CHARSET) {
            try {
                myStr = new String(strBuffer, 0, count, "ISO-8859-1");
            } catch (UnsupportedEncodingException uee) {
                Log.e("parseInlineString", " ISO-8859-1 UnsupportedEncodingException;");
                uee.printStackTrace();
            }
        } else if (mCharSet == UTF_8_CHARSET) {
            try {
                myStr = new String(strBuffer, 0, count, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                Log.e("parseInlineString", " UTF-8 UnsupportedEncodingException;");
                uee.printStackTrace();
            }
        } else {
            try {
                myStr = new String(strBuffer, 0, count, "US-ASCII");
            } catch (UnsupportedEncodingException uee) {
                Log.e("parseInlineString", " US-ASCII UnsupportedEncodingException;");
                uee.printStackTrace();
            }
        }

        return myStr;
    }

    /**
     * When the next byte is neither STR_I nor STR_T, returns an empty string without moving the
     * cursor, so callers such as parseHref accept a missing optional string. null means only that
     * the input ended or the string was malformed.
     */
    private String parseString(){
        String tempstr = "";
        if (mCursor >= mSiMsgLength) {
            return null;
        }
        int strToken = mBinaryMessage[mCursor] & 0xFF;

        switch(strToken) {
            case STR_I:
                tempstr = parseInlineString();
                break;
            case STR_T:
                tempstr = parseStringTable();
                break;
            default:
                break;
        }
        return tempstr;
    }

    /**
     * Expects OPAQUE, a length byte and up to seven BCD bytes in this order: century, year in
     * century, month, day, hour, minute, second. Fields not sent stay 0. The result is read in the
     * default time zone, and 0 signals failure to the caller.
     */
    private long parseDate() {
        int opaqueToken;
        int lengthOfDate;
        int datefield[] = new int[7];
        int n;

        if( (mCursor+2 >= mSiMsgLength)){
            return 0;
        }
        datefield[0]=0;
        datefield[1]=0;
        datefield[2]=0;
        datefield[3]=0;
        datefield[4]=0;
        datefield[5]=0;
        datefield[6]=0;
        opaqueToken = mBinaryMessage[mCursor] & 0xFF;
        mCursor++;
        //Only Handle Opaque Data for now
        if( opaqueToken != OPAQUE_TOKEN){
            return 0;
        }
        lengthOfDate = mBinaryMessage[mCursor] & 0xFF;
        mCursor++;
        // The whole date must fit before the end of the message.
        if( !(mCursor+lengthOfDate < mSiMsgLength) || !(lengthOfDate <= 7)){
            return 0;
        }

        for(n=0; n < lengthOfDate;n++){
            datefield[n] = parseOpaqueData(mBinaryMessage[mCursor]);
            mCursor++;
        }

        GregorianCalendar siDate = new GregorianCalendar(
                                datefield[0] * 100 + datefield[1],
                                datefield[2] - 1,
                                datefield[3],
                                datefield[4],
                                datefield[5],
                                datefield[6]);

        return siDate.getTimeInMillis();
    }

    // Decodes a BCD byte into its decimal value
    private int parseOpaqueData(byte data) {
        int opaqueMS;
        int opaqueLS;

        // For example, 0x47 gives 4 * 10 + 7 = 47.
        opaqueMS = data & 0xF0;
        opaqueLS = data & 0x0F;
        opaqueMS = opaqueMS >> 4;
        opaqueMS = opaqueMS * 10;

        return (opaqueMS + opaqueLS);
    }

    private boolean parseHref()throws RuntimeException {
        int uriToken;
        String tempUri = "";
        String myUri;

        uriToken = mBinaryMessage[mCursor] & 0xFF;
        switch (uriToken) {
            case ATTR_HREF_TOKEN:
                // no op - eat up the token
                break;
            case SI_URI_PREFIX:
                tempUri = "http://";
                break;
            case SI_URI_PREFIX_WWW:
                tempUri = "http://www.";
                break;
            case SI_URI_PREFIX_SECURE:
                tempUri = "https://";
                break;
            case SI_URI_PREFIX_SECURE_WWW:
                tempUri = "https://www.";
                break;
            default:
                return false;
        }

        mCursor++;
        String tempstr = "";
        String stringPart1 = parseString();
        if (stringPart1 != null){
            myUri = tempUri + stringPart1;
        }
        else {
            return false;
        }
        // The domain token is optional; any other byte leaves the cursor in place for the second
        // parseString.
        if (mCursor >= mSiMsgLength) {
            return false;
        }
        uriToken = mBinaryMessage[mCursor] & 0xFF;
        switch(uriToken) {
            case SI_URI_COM:
                myUri = myUri + ".com/";
                mCursor++;
                break;
            case SI_URI_NET:
                myUri = myUri + ".net/";
                mCursor++;
                break;
            case SI_URI_ORG:
                myUri = myUri + ".org/";
                mCursor++;
                break;
            case SI_URI_EDU:
                myUri = myUri + ".edu/";
                mCursor++;
                break;
            default:
                break;
        }

        tempstr = parseString();
        if (tempstr != null) {
            myUri = myUri + tempstr;
            mSiMessage.setHref(myUri);
        }
        else{
            return false;
        }

        return true;
    }
}
