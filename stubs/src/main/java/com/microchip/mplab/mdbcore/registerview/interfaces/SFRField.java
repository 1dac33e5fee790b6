// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.registerview.interfaces;

public class SFRField {

    private final String mnemonic;
    private final long mask;
    private final long lsb;

    public SFRField(String mnemonic, long mask, long lsb) {
        this.mnemonic = mnemonic;
        this.mask = mask;
        this.lsb = lsb;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public long getMask() {
        return mask;
    }

    public long getLSB() {
        return lsb;
    }
}
