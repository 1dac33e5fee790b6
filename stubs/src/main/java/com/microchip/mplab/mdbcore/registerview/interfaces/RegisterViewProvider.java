// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.registerview.interfaces;

import com.microchip.mplab.mdbcore.registerview.exceptions.RegisterViewException;

import java.util.HashMap;
import java.util.Map;

/** Resolves the target's special function registers by name. */
public class RegisterViewProvider {

    private final Map<String, SFRegister> registers = new HashMap<>();

    public void define(SFRegister register) {
        registers.put(register.name, register);
    }

    public SFRegister resolve(String name) throws RegisterViewException {
        SFRegister register = registers.get(name);
        if (register == null) {
            throw new RegisterViewException("Unknown register " + name);
        }
        return register;
    }

    /** A register holds the value the target has: there is nothing more to read. */
    public void readSFRValue(SFRegister register, boolean refresh) throws RegisterViewException {
    }
}
