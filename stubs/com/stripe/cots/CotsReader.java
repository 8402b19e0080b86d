// Stand-in for the phone contactless library, written for this project; not the real library.
package com.stripe.cots;

public class CotsReader {
    CotsReader() {
    }

    @Override
    public String toString() {
        return "CotsReader(phone)";
    }
}
