// Stand-in for the card-reader device library, written for this project; not the real library.
package com.stripe.bbpos.bbdevice.ota;

public class BBDeviceControllerNotSupportOTAException extends Exception {
    public BBDeviceControllerNotSupportOTAException(String message) {
        super(message);
    }
}
