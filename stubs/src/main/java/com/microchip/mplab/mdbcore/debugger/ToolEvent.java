// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.debugger;

public class ToolEvent {

    public enum EVENTS { HALT, RUN, RESET }

    private final EVENTS event;

    public ToolEvent(EVENTS event) {
        this.event = event;
    }

    public EVENTS GetEvent() {
        return event;
    }
}
