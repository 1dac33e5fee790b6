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

    private List<String> getWaitingThreads(SymbolInfo event)
    {
        ArrayList<String> eti_list = new ArrayList<>();

        List<SymbolInfo> sym_list = ListIterator.getList(event, "pWaitList", "pNextWaitObj");
        for (SymbolInfo obj : sym_list) {
            handleThread(obj, eti_list);
        }

        return eti_list;
    }

    int handleSemaphore(SymbolInfo event, int semaphore_num)
    {
        Map< Integer, SharedData.SemaphoreInfo > semaphore_map = shared_data.getSemaphoreMap();

        int word_size = Util.getRAMWordSize();

        SharedData.SemaphoreInfo mi = new SharedData.SemaphoreInfo();

        mi.name = Util.getStringMember(event, "pName");

        mi.thread_strings = getWaitingThreads(event);
        if (!mi.thread_strings.isEmpty()) {
            String thread_string = mi.thread_strings.get(0);
            mi.first_thread = thread_string;
        } else {
            mi.first_thread = "";
        }
        mi.num_waiting_threads = mi.thread_strings.size();

        long permits_offset = (word_size == 2) ? 8 : 16;
        int permits = (int) Util.readRAMWord(event.getIntegalValue()+permits_offset);
        mi.permits = permits;


        mi.id = semaphore_num;
        semaphore_map.put(semaphore_num++, mi);

        return semaphore_num;
    }
}
