/*
 * Rebuilds the shared memory-pool map from kernel data in target RAM and sets the heap text.
 * update() clears the map, stores the RAM word size in word_size, then walks two pool lists headed
 * by qvMemPoolList and qvFixPoolList through their pNextPool links using getNextPool. Pools on the
 * first list are counted by following each free-block chain, and pools on the second by scanning
 * the in-use flag of every block. Both lists share one numbering that starts at 1 and runs on from
 * the first list into the second, with each updater returning the next number.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.common.debug.interfaces.ISymbol;
import com.microchip.mplab.mdbcore.symbolview.exceptions.SymbolViewException;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.text.DecimalFormat;
import java.util.Map;

class MemoryPools {
    private SharedData shared_data;
    DecimalFormat int_format;
    /**
     * Set by update() before any pool is read; updateFixedPool uses it for the block header size
     * and the block stride.
     */
    int word_size;

    public MemoryPools() {
        shared_data = SharedData.getSingletonObject();
        
        int_format = new DecimalFormat("#,###");
    }
    
    /**
     * Scans every block of a fixed pool; blocks lie back to back from pFirstBlk, and each takes
     * BlockSize plus two words.
     */
    private int updateFixedPool(SymbolInfo pool, Map<Integer, SharedData.MemoryPoolInfo> pool_map, int pool_number) {
        
        int block_size = (int)Util.getMemberLongValue(pool, "BlockSize");
        int total_blocks = (int)Util.getMemberLongValue(pool, "Total");
        int first_block_addr = (int)Util.getMemberLongValue(pool, "pFirstBlk");
        
        long block_addr = first_block_addr;
        // With a 2-byte word and a BlockSize of 16, blocks sit 20 bytes apart, at A, A+20 and
        // A+40.
        int block_mem_size = block_size + 2 * word_size;
        
        SharedData.MemoryPoolInfo mpi = new SharedData.MemoryPoolInfo();
        mpi.id = pool_number;
        
        int blocks_in_use = 0;
        for( int i = 0; i < total_blocks; i++) {
            // The in-use flag is the lowest bit of the byte following the block header word
            byte[] block_mem = Util.readData(block_addr, word_size + 1, ISymbol.eSymbolMemory.FILE_REGISTER);
            // Only word_size+1 bytes are read per block, and the flag byte is at index word_size,
            // which is index 2 on a 2-byte target.
            boolean in_use = (block_mem[word_size] & 1) != 0;

            if( in_use ) {
                blocks_in_use++;
            }
            block_addr += block_mem_size;
        }
        
        mpi.total_blocks = total_blocks;
        // Free blocks are derived as total minus flagged, so 10 blocks with 3 flagged give 7 free.
        mpi.free_blocks = total_blocks - blocks_in_use;
        mpi.memory_type = "Fixed Memory";
        mpi.block_size = block_size;
        
        // The key is the incoming number, and the incremented value returned lets the next pool
        // continue the sequence.
        pool_map.put(pool_number++, mpi);
        
        return pool_number;
    }

    private int updateMemoryPool(SymbolInfo pool, Map<Integer, SharedData.MemoryPoolInfo> pool_map, int pool_number) {
        
        int block_size = (int)Util.getMemberLongValue(pool, "BlockSize");
        int total_blocks = (int)Util.getMemberLongValue(pool, "Total");
        int first_block_addr = (int)Util.getMemberLongValue(pool, "pFreeBlk");
        
        long block_addr = first_block_addr;
        
        SharedData.MemoryPoolInfo mpi = new SharedData.MemoryPoolInfo();
        mpi.id = pool_number;
        
        int free_blocks = 0;
        // The first RAM word of each free block holds the next free address. Counting stops at a
        // zero link or once the count reaches Total, so a looping chain cannot count more than the
        // pool size. Total 4 with the chain A->B->0 gives 2 free.
        while( block_addr != 0 && free_blocks < total_blocks ) {
            free_blocks++;
            block_addr = Util.readRAMWord(block_addr);
        }
        
        mpi.total_blocks = total_blocks;
        mpi.free_blocks = free_blocks;
        mpi.memory_type = "Memory Pool";
        mpi.block_size = block_size;
        
        pool_map.put(pool_number++, mpi);
        
        return pool_number;
    }
    
    /**
     * Returns the pool that pNextPool points to, with its value read, or null on a zero pointer or
     * a SymbolViewException; null ends the caller's loop.
     */
    private SymbolInfo getNextPool(SymbolInfo pool) {

        final SymbolViewProvider provider = shared_data.getSymbolViewProvider();

        try {
            SymbolInfo list_tmp = Util.getChildMember(pool, "pNextPool");
    
            provider.readValueInformation(list_tmp);
    
            if( list_tmp.getIntegalValue() == 0 ) {
                return null;
            }
            
            pool = provider.resolveNextLinkedPointerMember(list_tmp, shared_data.getPCCounter());
            provider.readValueInformation(pool);
        } catch (SymbolViewException ex) {
            return null;
        }
        
        return pool;
    }
    
    void update() {
        SymbolViewProvider provider = shared_data.getSymbolViewProvider();
        
        Map<Integer, SharedData.MemoryPoolInfo> pool_map = shared_data.getMemoryPoolMap();
        // The map is cleared first so that pools no longer found do not linger, and numbering
        // restarts at 1 on each update.
        pool_map.clear();
        word_size = Util.getRAMWordSize();
        
        int pool_number = 1;
        
        try {
            SymbolInfo pool = Util.getSymbolInfo("qvMemPoolList");
            if( pool != null ) {
                provider.readValueInformation(pool);
                // A list head whose value is zero or equals its own address is treated as empty
                // and skipped.
                if( (pool.Address() != pool.getIntegalValue()) && (pool.getIntegalValue() != 0) ) {
                    pool_number = updateMemoryPool(pool, pool_map, pool_number);

                    pool = getNextPool(pool);
                    while( pool != null ) {
                        pool_number = updateMemoryPool(pool, pool_map, pool_number);
                        pool = getNextPool(pool);
                    }
                }
            }
        } catch (SymbolViewException ex) {
            
        }

        // A failure in the first list keeps the pools it already recorded and still lets this list
        // be read, continuing the same numbering.
        try {
            SymbolInfo pool = Util.getSymbolInfo("qvFixPoolList");
            if( pool != null ) {
                provider.readValueInformation(pool);
                if( (pool.Address() != pool.getIntegalValue()) && (pool.getIntegalValue() != 0) ) {
                    pool_number = updateFixedPool(pool, pool_map, pool_number);

                    pool = getNextPool(pool);
                    while( pool != null ) {
                        pool_number = updateFixedPool(pool, pool_map, pool_number);
                        pool = getNextPool(pool);
                    }
                }
            }
        } catch (SymbolViewException ex) {
            
        }
        
        // The RAM word at the heap address is shown as a byte count, so 2048 reads 2,048 bytes; a
        // zero or negative address gets a placeholder.
        long heap_addr = Util.getLongValue("qvMemHeap");
        if( heap_addr > 0 ) {
            long heap_size = Util.readRAMWord(heap_addr);
            shared_data.setHeapString(int_format.format(heap_size) + " bytes");
        }
        else {
            shared_data.setHeapString("<Invalid Heap Address in qvMemHeap>");
        }
    }
}
