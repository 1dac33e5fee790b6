// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.crownking.mplabinfo;

public class FamilyDefinitions {

    public enum Family { PIC24, PIC32 }
}
