// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.util.observers;

public interface Subject {

    void Attach(Observer observer, Object tag);

    void Detach(Observer observer, Object tag);
}
