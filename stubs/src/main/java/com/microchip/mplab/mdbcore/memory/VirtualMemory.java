// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.memory;

import java.util.HashMap;
import java.util.Map;

/** The bytes of one memory of the simulated target; what nothing wrote reads 0. */
public class VirtualMemory extends PhysicalMemory {

    private final Map<Long, Byte> bytes = new HashMap<>();
    final int wordSize;

    public VirtualMemory(int wordSize) {
        this.wordSize = wordSize;
    }

    public void Write(long address, byte[] data) {
        for (int i = 0; i < data.length; i++) {
            bytes.put(address + i, data[i]);
        }
    }

    /** The simulated target is this memory itself: there is nothing more to fetch. */
    public void RefreshFromTarget(long address, int length) {
    }

    public void Read(long address, int length, byte[] buffer) {
        for (int i = 0; i < length; i++) {
            buffer[i] = bytes.getOrDefault(address + i, (byte) 0);
        }
    }

    /** Reads a little-endian native word. */
    public long ReadWord(long address) {
        byte[] word = new byte[wordSize];
        Read(address, wordSize, word);
        long value = 0;
        for (int i = wordSize - 1; i >= 0; i--) {
            value = (value << 8) | (word[i] & 0xff);
        }
        return value;
    }
}
