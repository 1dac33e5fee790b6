/*
 * Reads one kernel queue object from target RAM and stores its name, waiting thread names, size,
 * in-use count and in/out pointers as a QueueInfo in the shared queue map. handleQueue gathers
 * waiters through getWaitingThreads and handleThread, then reads fields at fixed offsets chosen by
 * RAM word size. Callers pass the returned number back in as the next queue's key.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Queues {
    private SharedData shared_data = SharedData.getSingletonObject();
    private DecimalFormat int_format = new DecimalFormat("#,###");

    private void handleThread(SymbolInfo tcb, ArrayList<String> eti_list)
    {
        String thread_string = Util.getStringMember(tcb, "pName");
        eti_list.add(thread_string);
    }

    private List<String> getWaitingThreads(SymbolInfo queue)
    {
        ArrayList<String> eti_list = new ArrayList<>();

        // The walk starts at pWaitList and follows each object's pNextWaitObj, so names keep
        // wait-list order.
        List<SymbolInfo> sym_list = ListIterator.getList(queue, "pWaitList", "pNextWaitObj");
        for (SymbolInfo obj : sym_list) {
            handleThread(obj, eti_list);
        }

        return eti_list;
    }

    int handleQueue(SymbolInfo queue, int queue_num)
    {
        Map<Integer, SharedData.QueueInfo> queue_map = shared_data.getQueueMap();

        int word_size = Util.getRAMWordSize();

        SharedData.QueueInfo qi = new SharedData.QueueInfo();
        qi.name = Util.getStringMember(queue, "pName");

        qi.thread_strings = getWaitingThreads(queue);
        // With no waiters, first_thread is an empty string rather than null.
        if (!qi.thread_strings.isEmpty()) {
            String thread_string = qi.thread_strings.get(0);
            qi.first_thread = thread_string;
        } else {
            qi.first_thread = "";
        }
        qi.num_waiting_threads = qi.thread_strings.size();

        // Two-byte words use offsets 8, 10, 12, 14; other sizes use 14, 16, 20, 24. Size is read
        // as 16 bits in both cases.
        long size_offset = (word_size == 2) ? 8 : 14;
        int size = Util.read16BitRAMWord(queue.getIntegalValue()+size_offset);
        qi.size = size;

        long in_use_offset = (word_size == 2) ? 10 : 16;
        int in_use = (int)Util.readRAMWord(queue.getIntegalValue()+in_use_offset);
        qi.in_use = in_use;

        long out_ptr_offset = (word_size == 2) ? 12 : 20;
        long out_ptr = Util.readRAMWord(queue.getIntegalValue()+out_ptr_offset);
        qi.pointer_out = Util.formatPointerString(out_ptr);

        long in_ptr_offset = (word_size == 2) ? 14 : 24;
        long in_ptr = Util.readRAMWord(queue.getIntegalValue()+in_ptr_offset);
        qi.pointer_in = Util.formatPointerString(in_ptr);

        qi.id = queue_num;
        // Post-increment stores under the given key and returns the next one, e.g. 3 is stored and
        // 4 returned; an entry already at that key is replaced.
        queue_map.put(queue_num++, qi);

        return queue_num;
    }
}
