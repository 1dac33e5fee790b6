/*
 * Builds one display record per kernel event set and stores it in the shared event-set map.
 * handleEventSet reads the set flags straight from target RAM and walks the set's wait list
 * through ListIterator. handleThread turns each waiting thread control block on that list into one
 * text line. The caller passes a running number and gets back the next one to use.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class EventSets {
    private SharedData shared_data;
    private DecimalFormat int_format;
    
    public EventSets() {
        shared_data = SharedData.getSingletonObject();
        int_format = new DecimalFormat("#,###");        
    }

    private void handleThread(SymbolInfo tcb, ArrayList<String> eti_list) {
        long event_flags = Util.getMemberLongValue(tcb, "CurThrEvents");
        long status = Util.getMemberLongValue(tcb, "Status");
        
        String status_string;
        // Long.MIN_VALUE is checked as the marker for a Status member that could not be read, so
        // the thread line still appears, with a placeholder in place of the mode.
        if( status == Long.MIN_VALUE ) {
            status_string = "<unable to resolve sTCB.Status>";
        }
        else {
            // Bit 2 of Status picks the wait mode, so a Status of 4 yields ANY and a Status of 0
            // yields ALL.
            status_string = Util.testBit(status, 2) ? "ANY" : "ALL";
        }
        String thread_string = Util.getStringMember(tcb, "pName") + " " + Util.bitString(event_flags) + " " + status_string;
        eti_list.add(thread_string);
        
    }

    private List<String> getWaitingThreads(SymbolInfo event) {
        ArrayList<String> eti_list = new ArrayList<String>();
        
        List<SymbolInfo> sym_list = ListIterator.getList(event, "pWaitList", "pNextWaitObj");
        for( SymbolInfo obj : sym_list ) {
            handleThread(obj, eti_list);
        }
        
        return eti_list;
    }
    
    int handleEventSet(SymbolInfo event, int event_num) {
        Map<Integer, SharedData.EventSetInfo> event_map = shared_data.getEventSetMap();

        int word_size = Util.getRAMWordSize();
        SharedData.EventSetInfo esi = new SharedData.EventSetInfo();
        esi.name = Util.getStringMember(event, "pName");
        
        // Offset of the set event flags inside the event set object depends on the RAM word size
        long event_set_offset = word_size == 2 ? 8 : 16;
        // On a 2-byte word target an object at 0x1000 has its set flags read from 0x1008; on any
        // other word size they are read from 0x1010.
        long events_set = Util.readRAMWord(event.getIntegalValue() + event_set_offset);
        esi.events_set = Util.bitString(events_set);
        esi.thread_strings = getWaitingThreads(event);
        
        // The head of the wait list is kept on its own; an empty wait list gives an empty string
        // rather than null.
        if( !esi.thread_strings.isEmpty() ) {
            String eti = esi.thread_strings.get(0);
            esi.first_thread = eti;
        }
        else {
            esi.first_thread = "";
        }
        esi.num_waiting_threads = esi.thread_strings.size();
        esi.id = event_num;
        
        // The set is stored under the incoming number and that number plus one is returned, so
        // event_num 3 lands at key 3 and the caller continues with 4; an existing key is
        // overwritten.
        event_map.put(event_num++, esi);
        
        return event_num;
    }
}
