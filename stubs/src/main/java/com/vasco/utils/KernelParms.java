// Stand-in for the unserved library com.vasco (VACMAN controller wrapper): only the members that this project calls.
package com.vasco.utils;

/**
 * The kernel parameters handed to each controller call, by index (0 is the time window).
 */
public class KernelParms {

    private final int[] parms = new int[20];

    public void setParm(int index, int value) {
        parms[index] = value;
    }
}
