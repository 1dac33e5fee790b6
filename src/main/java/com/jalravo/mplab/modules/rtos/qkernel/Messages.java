/*
 * Builds the debugger's message list by reading kernel memory from the target and filling the
 * shared message map. update() makes two passes and numbers every entry from 1, carrying the count
 * from one pass into the next. The first pass walks the linked list rooted at qvMsgList and
 * decodes each message through updateVariableMessage. The second walks the pool list rooted at
 * qvFixPoolList, and updatePool scans each pool's blocks, decoding in-use ones with
 * readMessageFromRAM. All RAM offsets depend on word_size, which only update() sets, so update()
 * must run before any other method.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.common.debug.interfaces.ISymbol;
import com.microchip.mplab.mdbcore.symbolview.exceptions.SymbolViewException;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.util.Map;

class Messages {

    /**
     * Compared against the low nibble of a message's pool type field.
     */
    static final int TYPE_MEMORY = 1;
    static final int TYPE_FIXED = 2;

    private SharedData shared_data = SharedData.getSingletonObject();

    /**
     * RAM word size in bytes (2 or 4), re-read at the start of each update(); it selects every
     * header offset and the content formatting below.
     */
    private int word_size;

    private boolean testBit(long value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    @SuppressWarnings("unused")
	private long testBitVal(long value, int bit) {
        return (value & (1 << bit));
    }

    private static String memPoolType(int type) {
        String s;
        if (type == TYPE_MEMORY)
            s = "Memory";
        else if (type == TYPE_FIXED)
            s = "Fixed";
        else
            s = "<Invalid>";
        return s;
    }

    // in the type field, the low nibble holds the type, the upper nibble
    // the difference between block size and message size
    private static String memPoolTypeString(int type_field, int expected_type) {
        String s;
        // Only the low nibble is checked here; for example 0x21 gives type 1 (Memory), and the
        // size difference in the upper nibble is ignored.
        int type = type_field & 0xf;
        if (type != expected_type)
            s = "<Wrong Type. Expected " + memPoolType(expected_type) + " " +
                    "(" + expected_type + "), got " + memPoolType(type) + " " +
                    "(" + type + ")" + ">";
        else
            s = memPoolType(type);
        return s;
    }

    /**
     * Formats raw message bytes as hex: 16-bit words for a word size of 2, 4-byte groups in memory
     * byte order for a word size of 4, and an empty string for any other size.
     */
    private String generateContentString(byte[] data, int word_size) {
        String s = "";
        if (word_size == 2) {
            for (int i = 0; i < data.length; i += 2) {
                if (i + 1 < data.length) {
                    // Each pair of bytes is decoded as one native word.
                    long val = Util.getNativeWord(data, i);
                    s += String.format("0x%04x ", val);
                } else {
                    // single byte left at the end
                    s += String.format("0x%02x ", data[i]);
                }
            }
        } else if (word_size == 4) {
            // Starts each group of four bytes with "0x" and follows its fourth byte with a space,
            // so a trailing partial group is printed without one.
            for (int i = 0; i < data.length; i++) {
                if ((i % 4) == 0)
                    s += "0x";
                s += String.format("%02x", data[i]);
                if ((i % 4) == 3)
                    s += " ";
            }
        }

        return s;
    }

    /**
     * Decodes a message from the variable list by reading its members through the symbol view and
     * reading its block header and data from RAM.
     */
    private SharedData.MessageInfo updateVariableMessage(SymbolInfo msg) {
        SharedData.MessageInfo mi = new SharedData.MessageInfo();
        mi.msg_type = String.format("0x%04x", Util.getMemberLongValue(msg, "MsgType"));
        mi.use_count = (int) Util.getMemberLongValue(msg, "UseCnt");
        mi.address = Util.formatPointerString(msg.getIntegalValue());

        long addr = msg.getIntegalValue();

        // the pool address is found in the block header
        long pool_addr = Util.readRAMWord(addr - word_size);

        // find the size of the block. The block header size depends upon
        // whether we are a word or dword device
        long offset = (word_size == 2 ? 6 : 10);

        // The block size is always read as 16 bits, even on a 4-byte device.
        byte[] block_size_bytes = Util.readData(pool_addr + offset, 2, ISymbol.eSymbolMemory.FILE_REGISTER);
        int block_size = Util.get16BitWord(block_size_bytes, 0);

        int mem_pool_type = (int) Util.getMemberLongValue(msg, "MemPoolType");
        // For example, a block size of 20 and a MemPoolType of 0x21 give a difference of 2 and a
        // message size of 18.
        int size_diff = mem_pool_type >> 4;
        int msg_size = block_size - size_diff;
        long data_addr = Util.getMemberAddress(msg, "Data");
        // The bytes between the message's address and its Data member are its fixed header.
        int msg_struct_size = (int) (data_addr - addr);

        // Continuing the example, a header of 6 bytes leaves 12 data bytes to read.
        int data_size = msg_size - msg_struct_size;

        byte[] message_data = Util.readData(data_addr, data_size, ISymbol.eSymbolMemory.FILE_REGISTER);
        mi.content_string = generateContentString(message_data, word_size);
        mi.content = message_data;
        mi.size_string = String.format("%d (%d data)", msg_size, data_size);
        mi.size = msg_size;
        mi.memory_type = memPoolTypeString(mem_pool_type, TYPE_MEMORY);

        return mi;
    }

    /**
     * Decodes a fixed-pool message held in a block buffer already read from RAM, where offset is
     * the start of the message after the block header.
     */
    private SharedData.MessageInfo readMessageFromRAM(byte[] mem, int block_size, int offset) {
        SharedData.MessageInfo mi = new SharedData.MessageInfo();

        int p_fixed_pool_offset = offset;
        int use_count_offset = offset + (word_size == 2 ? 2 : 4);
        int mem_pool_type_offset = offset + (word_size == 2 ? 3 : 5);
        int msg_type_offset = offset + (word_size == 2 ? 4 : 6);
        int data_offset = offset + (word_size == 2 ? 6 : 8);
        // The header is a pointer followed by four bytes (use count, pool type and a 16-bit
        // message type), so it is 6 bytes on a 2-byte device and 8 bytes on a 4-byte device.
        int s_msg_size = word_size + 4;

        mi.msg_type = String.format("0x%04x", Util.get16BitWord(mem, msg_type_offset));
        mi.use_count = mem[use_count_offset];

        int mem_pool_type = Util.unsignedByte(mem[mem_pool_type_offset]);
        int size_diff = mem_pool_type >> 4;
        // For example, a block size of 16 and a pool type byte of 0x32 give a size difference of
        // 3, so the message size is 13.
        int msg_size = block_size - size_diff;

        if (msg_size > (mem.length - offset) || msg_size < s_msg_size) {
            // message is bigger than the buffer we were handed or smaller
            // than its header, probably a corrupt structure. Return the message
            // without content, with a note.
            mi.content = new byte[1];
            mi.content_string = "<Corrupt structure>";
            mi.size_string = "";
            mi.size = 0;
        } else {
            // With a word size of 2 and an offset of 4, a 13-byte message yields 7 data bytes
            // copied from buffer index 10.
            int msg_data_length = msg_size - s_msg_size;
            int msg_data_start = offset + s_msg_size;

            mi.content = new byte[msg_data_length];
            System.arraycopy(mem, msg_data_start, mi.content, 0, msg_data_length);
            mi.content_string = generateContentString(mi.content, word_size);
            mi.size_string = String.format("%d (%d data, %d-byte block)",
                    msg_size, msg_data_length, block_size);
            mi.size = msg_size;
        }
        mi.memory_type = memPoolTypeString(mem_pool_type, TYPE_FIXED);

        return mi;
    }

    /**
     * Scans every block of one fixed pool and adds each block that holds a message to msg_map,
     * then returns the next free message number.
     */
    private int updatePool(SymbolInfo pool, Map<Integer, SharedData.MessageInfo> msg_map,
                           int msg_number) {
        int block_size = (int) Util.getMemberLongValue(pool, "BlockSize");
        long total_blocks = Util.getMemberLongValue(pool, "Total");
        long first_block_addr = Util.getMemberLongValue(pool, "pFirstBlk");

        long block_addr = first_block_addr;
        int block_header_size = 2 * word_size;
        // Each block is laid out in RAM as a header of two words followed by BlockSize bytes; for
        // example, a word size of 2 and a BlockSize of 16 put block i at pFirstBlk + 20*i.
        int block_mem_size = block_size + block_header_size;
        if (block_mem_size < 3 * word_size)
            // block too small to hold a message besides the header, ignore
            return msg_number;

        for (int i = 0; i < total_blocks; i++) {
            byte[] block_mem = Util.readData(block_addr, block_mem_size, ISymbol.eSymbolMemory.FILE_REGISTER);

            SharedData.MessageInfo mi = null;

            boolean in_use;
            // The in-use flag is bit 0 of the first byte of the header's second word.
            if (word_size == 2)
                in_use = (block_mem[2] & 1) != 0;
            else
                in_use = (block_mem[4] & 1) != 0;

            if (in_use) {
                // the contents must start with a pointer

                long first_word = Util.getNativeWord(block_mem, block_header_size);

                if (first_word == pool.getIntegalValue()) {
                    // a block in use whose first word points back to its pool
                    // is taken to hold a message
                    mi = readMessageFromRAM(block_mem, block_size, block_header_size);
                }

            }
            if (mi != null) {
                mi.id = msg_number;
                // The recorded address is the start of the message, just past the block header.
                mi.address = Util.formatPointerString(block_addr + block_header_size);
                msg_map.put(msg_number++, mi);
            }
            block_addr += block_mem_size;
        }
        return msg_number;
    }

    /**
     * Follows the pNext link of a message's anonymous inner struct; returns null at the end of the
     * list or on a read error, which ends the walk in update().
     */
    private SymbolInfo getNextMessage(SymbolInfo msg) {
        SymbolViewProvider provider = shared_data.getSymbolViewProvider();

        try {
            // anonymous struct with pNext inside of it
            SymbolInfo anon = Util.getChildMember(msg, "ANONYMOUS_0");
            provider.readValueInformation(anon);

            // temporary, used for checking link validity
            SymbolInfo list_tmp = Util.getChildMember(anon, "pNext");
            provider.readValueInformation(list_tmp);

            // A zero link marks the last message.
            if (list_tmp.getIntegalValue() == 0L)
                return null;

            msg = provider.resolveNextLinkedPointerMember(list_tmp, shared_data.getPCCounter());
            provider.readValueInformation(msg);

            return msg;
        } catch (SymbolViewException e) {
            return null;
        }
    }

    /**
     * Follows a pool's pNextPool link; returns null at the end of the list or on a read error.
     */
    private SymbolInfo getNextPool(SymbolInfo pool) {
        SymbolViewProvider provider = shared_data.getSymbolViewProvider();

        try {
            // temporary, used for checking link validity
            SymbolInfo list_tmp = Util.getChildMember(pool, "pNextPool");
            provider.readValueInformation(list_tmp);

            if (list_tmp.getIntegalValue() == 0L)
                return null;

            pool = provider.resolveNextLinkedPointerMember(list_tmp, shared_data.getPCCounter());
            provider.readValueInformation(pool);

            return pool;
        } catch (SymbolViewException e) {
            return null;
        }
    }

    /**
     * Rebuilds the shared message map from the variable message list and then from the fixed
     * pools.
     */
    void update() {
        SymbolViewProvider provider = shared_data.getSymbolViewProvider();

        Map<Integer, SharedData.MessageInfo> msg_map = shared_data.getMessageMap();
        // Clearing first means entries from an earlier refresh never remain.
        msg_map.clear();

        word_size = Util.getRAMWordSize();
        // Numbering starts at 1 and carries on into the pool pass, so the two kinds share a single
        // key space.
        int msg_number = 1;

        try {

            SymbolInfo msg = Util.getSymbolInfo("qvMsgList");
            if (msg != null) {
                provider.readValueInformation(msg);

                // The list is skipped when the head pointer is zero or holds the variable's own
                // address.
                if ((msg.Address() != msg.getIntegalValue()) && (msg.getIntegalValue() != 0)) {

                    SharedData.MessageInfo mi = updateVariableMessage(msg);
                    mi.id = msg_number;
                    msg_map.put(msg_number++, mi);

                    // loop through the message list
                    msg = getNextMessage(msg);
                    while (msg != null) {
                        mi = updateVariableMessage(msg);
                        mi.id = msg_number;
                        msg_map.put(msg_number++, mi);
                        msg = getNextMessage(msg);
                    }
                }

            }
        } catch (SymbolViewException e) {
            // symbols not readable right now, just bail
        }

        // Runs in a separate try block, so a failed message pass still lets the pools be read with
        // the numbering reached so far.
        try {
            SymbolInfo pool = Util.getSymbolInfo("qvFixPoolList");

            if (pool != null) {
                provider.readValueInformation(pool);

                if ((pool.Address() != pool.getIntegalValue()) && (pool.getIntegalValue() != 0)) {

                    // handle the first pool
                    msg_number = updatePool(pool, msg_map, msg_number);

                    // loop through the pool list
                    pool = getNextPool(pool);
                    while (pool != null) {
                        msg_number = updatePool(pool, msg_map, msg_number);
                        pool = getNextPool(pool);
                    }
                }
            }
        } catch (SymbolViewException e) {
            // symbols not readable right now, just bail
        }
    }
}
