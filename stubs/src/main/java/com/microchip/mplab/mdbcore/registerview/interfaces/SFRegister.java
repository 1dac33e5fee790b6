// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.registerview.interfaces;

import java.util.Vector;

/** A special function register of the target and its fields. */
public class SFRegister {

    final String name;
    private final long value;
    private final Vector<SFRField> fields;

    public SFRegister(String name, long value, Vector<SFRField> fields) {
        this.name = name;
        this.value = value;
        this.fields = fields;
    }

    public long getCurrentValue() {
        return value;
    }

    public Vector<SFRField> getFields() {
        return fields;
    }
}
