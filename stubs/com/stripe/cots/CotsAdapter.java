// Stand-in for the phone contactless library, written for this project; not the real library.
// The phone is its own single reader; a tap is simulated from the amount alone.
package com.stripe.cots;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CotsAdapter {
    private final CotsReader phone = new CotsReader();
    private volatile boolean connected;

    public CotsAdapter(Context context) {
    }

    public CotsReader discoverReaders() {
        return phone;
    }

    public void connectReader(CotsReader reader) {
        connected = true;
    }

    public void disconnectReader() {
        connected = false;
    }

    /**
     * Every tap in this stub depends only on the amount, so equal amounts always give the same
     * card number, track data and cryptogram, whereas a real contactless read reports the card
     * actually presented.
     */
    public ContactlessResult collectPaymentMethod(int amount) {
        if (!connected || amount < 0) {
            return new ContactlessResult(ContactlessOutcome.ERROR, null, null, null);
        }
        String amountBcd = String.format(Locale.US, "%012d", amount);
        String cryptogram = sha256Hex("9F02" + amountBcd).substring(0, 16);
        String emvBlob = "9F0206" + amountBcd + "9F2608" + cryptogram;
        String track2 = "4111111111111111D3012201" + amountBcd;
        return new ContactlessResult(ContactlessOutcome.SUCCESS, emvBlob, track2, cryptogram);
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
