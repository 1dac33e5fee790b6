// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.registerview.exceptions;

public class RegisterViewException extends Exception {

    public RegisterViewException(String message) {
        super(message);
    }
}
