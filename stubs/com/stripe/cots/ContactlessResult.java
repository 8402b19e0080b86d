// Stand-in for the phone contactless library, written for this project; not the real library.
package com.stripe.cots;

public class ContactlessResult {
    private final ContactlessOutcome outcome;
    private final String emvBlob;
    private final String encryptedTrack2;
    private final String cryptogram;

    ContactlessResult(ContactlessOutcome outcome, String emvBlob, String encryptedTrack2, String cryptogram) {
        this.outcome = outcome;
        this.emvBlob = emvBlob;
        this.encryptedTrack2 = encryptedTrack2;
        this.cryptogram = cryptogram;
    }

    public ContactlessOutcome getOutcome() {
        return outcome;
    }

    public String getEmvBlob() {
        return emvBlob;
    }

    public String getEncryptedTrack2() {
        return encryptedTrack2;
    }

    public String getCryptogram() {
        return cryptogram;
    }
}
