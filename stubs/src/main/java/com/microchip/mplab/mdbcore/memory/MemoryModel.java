// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.memory;

public class MemoryModel {

    private final VirtualMemory memory;

    public MemoryModel(VirtualMemory memory) {
        this.memory = memory;
    }

    public int WordSize() {
        return memory.wordSize;
    }

    public VirtualMemory GetVirtualMemory() {
        return memory;
    }

    public PhysicalMemory GetPhysicalMemory() {
        return memory;
    }
}
