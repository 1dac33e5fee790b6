// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.crownkingx;

import com.microchip.crownking.mplabinfo.FamilyDefinitions.Family;

/** The target device. */
public class xPIC {

    private final Family family;

    public xPIC(Family family) {
        this.family = family;
    }

    public long getFamilyCode() {
        return family.ordinal();
    }

    public Family getFamily() {
        return family;
    }
}
