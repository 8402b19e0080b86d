// Stand-in for the card-reader device library, written for this project; not the real library.
package com.stripe.bbpos.bbdevice;

public class CAPK {
}
