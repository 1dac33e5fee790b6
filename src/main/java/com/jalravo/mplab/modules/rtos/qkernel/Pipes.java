/*
 * Reads one pipe's name and its block size, maximum block count and entry count from target RAM
 * into a PipeInfo entry.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.util.Map;

class Pipes {

    private SharedData shared_data = SharedData.getSingletonObject();

    /**
     * Field offsets depend on the word size; the block size and maximum block count are read as 16
     * bits, while the entry count is read as one RAM word.
     */
    int handlePipe(SymbolInfo pipe, int pipe_num) {

        Map<Integer, SharedData.PipeInfo> pipe_map = shared_data.getPipeMap();
        int word_size = Util.getRAMWordSize();

        SharedData.PipeInfo pi = new SharedData.PipeInfo();

        pi.name = Util.getStringMember(pipe, "pName");

        long block_size_offset = (word_size == 2 ? 10 : 16);
        int block_size = Util.read16BitRAMWord(pipe.getIntegalValue() + block_size_offset);
        pi.block_size = block_size;

        long max_blocks_offset = (word_size == 2 ? 12 : 18);
        int max_blocks = Util.read16BitRAMWord(pipe.getIntegalValue() + max_blocks_offset);
        pi.max_blocks = max_blocks;

        long entries_offset = (word_size == 2 ? 14 : 20);
        int entries = (int) Util.readRAMWord(pipe.getIntegalValue() + entries_offset);
        pi.entries = entries;

        pi.id = pipe_num;
        // Stores the entry under pipe_num and returns pipe_num plus one for the next pipe.
        pipe_map.put(pipe_num++, pi);

        return pipe_num;
    }
}
