package com.dalmeria.inevent.helper;

import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * NFC badge helpers: the id that a badge is known by, and the NDEF text record a reader pushes.
 */
public class NfcHelper {

    /**
     * The tag's hardware id as upper-case hex, e.g. bytes 04 A2 1F gives "04A21F". This is the
     * value stored in a person's nfc field. Empty for a null tag.
     */
    public static String getId(Tag tag) {
        if (tag == null || tag.getId() == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : tag.getId()) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * A well-known TEXT record (NFC Forum RTD Text): a status byte with the encoding flag and the
     * language code length, the language code, then the text in UTF-8 or UTF-16.
     */
    public static NdefRecord newTextRecord(String text, Locale locale, boolean encodeInUtf8) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));

        Charset utfEncoding = encodeInUtf8 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
        byte[] textBytes = text.getBytes(utfEncoding);

        int utfBit = encodeInUtf8 ? 0 : (1 << 7);
        char status = (char) (utfBit + langBytes.length);

        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }
}
