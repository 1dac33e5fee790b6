// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.assemblies;

import com.microchip.mplab.crownkingx.xPIC;
import org.openide.util.Lookup;

/** A debug session: the device and, in its lookup, the debugger, views and memories. */
public class Assembly {

    private final String deviceName;
    private final xPIC device;
    private final Lookup lookup;

    public Assembly(String deviceName, xPIC device, Lookup lookup) {
        this.deviceName = deviceName;
        this.device = device;
        this.lookup = lookup;
    }

    public Lookup getLookup() {
        return lookup;
    }

    public String GetDeviceName() {
        return deviceName;
    }

    public xPIC GetDevice() {
        return device;
    }
}
