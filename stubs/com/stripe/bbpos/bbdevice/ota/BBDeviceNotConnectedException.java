// Stand-in for the card-reader device library, written for this project; not the real library.
package com.stripe.bbpos.bbdevice.ota;

public class BBDeviceNotConnectedException extends Exception {
    public BBDeviceNotConnectedException(String message) {
        super(message);
    }
}
