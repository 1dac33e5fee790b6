/*
 * Builds one SharedData.SemaphoreInfo record per call from a semaphore object on the target and
 * stores it in the shared semaphore map under the number the caller passes in. handleSemaphore
 * reads the name, collects the names of waiting threads through ListIterator, and reads the permit
 * count from raw RAM at an offset picked by RAM word size. The returned number is the next free
 * key for the caller's following call.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Semaphores {
    private SharedData shared_data = SharedData.getSingletonObject();
    private DecimalFormat int_format = new DecimalFormat("#,###");

    private void handleThread(SymbolInfo tcb, ArrayList<String> eti_list)
    {
        String thread_string = Util.getStringMember(tcb, "pName");
        eti_list.add(thread_string);
    }

    private List<String> getWaitingThreads(SymbolInfo semaphore)
    {
        ArrayList<String> eti_list = new ArrayList<>();

        // Follows pWaitList, then each entry's pNextWaitObj link; an empty list leads to an empty
        // first_thread string below.
        List<SymbolInfo> sym_list = ListIterator.getList(semaphore, "pWaitList", "pNextWaitObj");
        for (SymbolInfo obj : sym_list) {
            handleThread(obj, eti_list);
        }

        return eti_list;
    }

    int handleSemaphore(SymbolInfo semaphore, int semaphore_num)
    {
        Map< Integer, SharedData.SemaphoreInfo > semaphore_map = shared_data.getSemaphoreMap();

        int word_size = Util.getRAMWordSize();

        SharedData.SemaphoreInfo si = new SharedData.SemaphoreInfo();

        si.name = Util.getStringMember(semaphore, "pName");

        si.thread_strings = getWaitingThreads(semaphore);
        if (!si.thread_strings.isEmpty()) {
            String thread_string = si.thread_strings.get(0);
            si.first_thread = thread_string;
        } else {
            si.first_thread = "";
        }
        si.num_waiting_threads = si.thread_strings.size();

        // Permits sit at a fixed byte offset from the object address: 8 when the RAM word size is
        // 2, 16 otherwise.
        long permits_offset = (word_size == 2) ? 8 : 16;
        int permits = (int) Util.readRAMWord(semaphore.getIntegalValue()+permits_offset);
        si.permits = permits;


        si.id = semaphore_num;
        // Stores under the incoming number and returns it plus one, e.g. called with 4 the record
        // gets id 4 and the method returns 5; an entry already under that key is replaced.
        semaphore_map.put(semaphore_num++, si);

        return semaphore_num;
    }
}
