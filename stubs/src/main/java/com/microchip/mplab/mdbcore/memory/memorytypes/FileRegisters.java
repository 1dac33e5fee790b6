// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.memory.memorytypes;

import com.microchip.mplab.mdbcore.memory.MemoryModel;
import com.microchip.mplab.mdbcore.memory.VirtualMemory;

/** The data memory (RAM and SFRs) of the target. */
public class FileRegisters extends MemoryModel {

    public FileRegisters(VirtualMemory memory) {
        super(memory);
    }
}
