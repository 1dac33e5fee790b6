/*
 * Turns one mutex from target memory into a MutexInfo entry in the shared mutex map. The entry
 * records the mutex name, the pName of every thread on its wait list and who owns it. The owner
 * comes from a RAM word read at a fixed offset and is matched against threads already held in the
 * shared data.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Mutexes {

    private SharedData shared_data = SharedData.getSingletonObject();

    /**
     * Formatter with thousands separators.
     */
    private DecimalFormat int_format = new DecimalFormat("#,###");

    private void handleThread(SymbolInfo tcb, ArrayList<String> eti_list) {
        String thread_string = Util.getStringMember(tcb, "pName");
        eti_list.add(thread_string);
    }

    private List<String> getWaitingThreads(SymbolInfo mutex) {
        ArrayList<String> eti_list = new ArrayList<String>();

        List<SymbolInfo> sym_list = ListIterator.getList(mutex, "pWaitList", "pNextWaitObj");
        for (SymbolInfo obj : sym_list)
            handleThread(obj, eti_list);
        return eti_list;

    }

    /**
     * Adds the mutex under mutex_num and returns mutex_num plus one, which lets a caller number
     * several mutexes in sequence.
     */
    int handleMutex(SymbolInfo mutex, int mutex_num) {

        Map<Integer, SharedData.MutexInfo> mutex_map = shared_data.getMutexMap();
        int word_size = Util.getRAMWordSize();

        SharedData.MutexInfo mi = new SharedData.MutexInfo();

        mi.name = Util.getStringMember(mutex, "pName");
        mi.thread_strings = getWaitingThreads(mutex);
        if (!mi.thread_strings.isEmpty()) {
            String thread_string = mi.thread_strings.get(0);
            mi.first_thread = thread_string;
        } else {
            mi.first_thread = "";
        }
        mi.num_waiting_threads = mi.thread_strings.size();

        // The owner's thread-control-block pointer sits 8 bytes into the mutex on a 2-byte device
        // and 16 bytes in on a 4-byte device.
        long owner_offset = (word_size == 2 ? 8 : 16);
        long tcb_ptr = Util.readRAMWord(mutex.getIntegalValue() + owner_offset);
        if (tcb_ptr == 0) {
            mi.owner = "<unlocked>";
        } else {
            // The owner name is found only if a thread with this pointer is already in the shared
            // data.
            SharedData.ThreadInfo ti = shared_data.findThread(tcb_ptr);
            if (ti != null)
                mi.owner = ti.name;
            else
                mi.owner = "<Unable to find Thread>";
        }

        mi.id = mutex_num;
        mutex_map.put(mutex_num++, mi);

        return mutex_num;
    }

}
