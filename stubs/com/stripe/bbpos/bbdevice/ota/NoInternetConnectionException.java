// Stand-in for the card-reader device library, written for this project; not the real library.
package com.stripe.bbpos.bbdevice.ota;

public class NoInternetConnectionException extends Exception {
    public NoInternetConnectionException(String message) {
        super(message);
    }
}
