/*
 * Rebuilds the shared thread map from the target's thread control blocks, starting at qvIdleTcb
 * and following each block's pTcbList link until it is zero or cannot be resolved. For each block,
 * updateThread fills a SharedData.ThreadInfo with priority, name, stack use, cycles, state, wait
 * target and remaining timeout. update numbers the blocks from 1 and sums their cycles, so that
 * updateTimeUsedByKernel can assign the rest of qvCycles to the kernel. update reads the timer
 * once into timer_value before the walk, and updateThread and yGetCycles rely on that field, so
 * they are only meaningful after it is set.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.exceptions.SymbolViewException;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the status of the threads in a QKernel system.
 */
class Threads {
    private SharedData shared_data = SharedData.getSingletonObject();
    DecimalFormat int_format = new DecimalFormat("#,###");
    DecimalFormat small_percentage_format = new DecimalFormat("0.000");
    DecimalFormat large_percentage_format = new DecimalFormat("0.0");

    /**
     * Maps kernel object type codes to labels for the wait-on text; lookups go by key only, and a
     * later put with an equal key replaces the earlier label.
     */
    LinkedHashMap<Integer, String> object_types = new LinkedHashMap<Integer, String>();
    /**
     * Timer reading taken once per update() pass, so every thread in that pass is measured against
     * the same instant.
     */
    long timer_value;

    Threads()
    {
        object_types.put(QKernel.xTYPE_TCB, "TCB");
        object_types.put(QKernel.xTYPE_TMR, "Timer");
        object_types.put(QKernel.xTYPE_EVT, "Event");
        object_types.put(QKernel.xTYPE_MTX, "Mutex");
        object_types.put(QKernel.xTYPE_SEM, "Semaphore");
        object_types.put(QKernel.xTYPE_PUB, "PUB");
        object_types.put(QKernel.xTYPE_QUE, "Queue");
        object_types.put(QKernel.xTYPE_PIP, "PIP");
        object_types.put(QKernel.xTYPE_MPL, "MPL");
        object_types.put(QKernel.xTYPE_FPL, "FPL");
        object_types.put(99, "EPL");
        object_types.put(QKernel.xTYPE_MPL_MSG, "MPL_MSG");
        object_types.put(QKernel.xTYPE_FPL_MSG, "FPL_MSG");
        object_types.put(3, "EPL_MSG");
        object_types.put(QKernel.xTYPE_OPN_EVT, "OPN_EVT");
        object_types.put(QKernel.xTYPE_OPN_MTX, "OPN_MTX");
        object_types.put(QKernel.xTYPE_OPN_SEM, "OPN_SEM");
        object_types.put(QKernel.xTYPE_OPN_PUB, "OPN_PUB");
        object_types.put(QKernel.xTYPE_OPN_TMR, "OPN_TMR");
        object_types.put(QKernel.xTYPE_OPN_QUE, "OPN_QUE");
        object_types.put(QKernel.xTYPE_OPN_PIP, "OPN_PIP");
        object_types.put(QKernel.xTYPE_OPN_TCB, "OPN_TCB");
    }

    /**
     * Convert an OBJECT type byte into a string.
     * @param type The value to look-up in the object type list.
     * @return The text description of the object type.
     */
    private String objectTypeString(long type)
    {
        // Returns null for a code not in the table; updateThread turns that into an unknown-type
        // text with the code in hex.
        return object_types.get((int)type);
    }

    private void updateTimeUsedByKernel(long cycles_used_by_threads)
    {
        long total_cycles = Util.getLongValue("qvCycles");
        long lost_cycles = Util.getLongValue("qvLostCycles");
        // The kernel gets whatever part of the total is neither lost nor used by threads, e.g.
        // 10,000 total, 500 lost and 8,000 in threads leaves 1,500.
        long cycles_used_by_kernel = total_cycles - lost_cycles - cycles_used_by_threads;

        String s;

        long clock_freq_scalar = Util.getLongValue("qvClockFrequencyMul256Div1000000");
        // Gives up when the scale factor or the total is zero, or when thread cycles exceed the
        // total.
        if ((clock_freq_scalar > 0) && (total_cycles > 0) && (total_cycles >= cycles_used_by_threads)) {
            // Shifting left by 8 scales the cycles by 256 before dividing by the scaled clock
            // factor, e.g. with a factor of 10,240, 1,500 cycles give 384,000 / 10,240 = 37 uSec
            // after integer truncation.
            long usec_time = (cycles_used_by_kernel<<8) / clock_freq_scalar;    // multiply by 256 to do integer calcs with more bits
            // The percentage is taken against the full total, lost cycles included.
            double percentage = (double)cycles_used_by_kernel/(double)total_cycles;
            s = int_format.format(usec_time) + " uSec (" + small_percentage_format.format(percentage * 100.0) + "%)";
        } else {
            s = "<Invalid values for cycle count (stats on?)>";
        }
        shared_data.setItemInSystemVarMap("Time Used by Kernel", s);
    }

    private long yGetCycles()
    {
        long total_cycles = Util.getLongValue("qvCycles");
        // Current cycle count is the kernel counter plus the timer reading captured at the start
        // of update().
        return total_cycles + timer_value;
    }

    /**
     * Reads one thread block into a new ThreadInfo without touching the thread map; update()
     * assigns the id and stores it.
     */
    SharedData.ThreadInfo updateThread(SymbolInfo thread)
    {
        SymbolViewProvider provider = shared_data.getSymbolViewProvider();

        SharedData.ThreadInfo ti = new SharedData.ThreadInfo();

        ti.priority = (int)Util.getMemberLongValue(thread, "Prio");
        ti.name = Util.getStringMember(thread, "pName");

        long stack_base = Util.getPointerAddress(thread,"pStack");
        long total_stack = Util.getMemberLongValue(thread, "StackSize");
        long in_use = Util.calcStackUsed(stack_base, (int)total_stack);
        // The percentage is computed in float, so a StackSize of 0 gives NaN or Infinity text
        // rather than an exception.
        ti.stack_str = in_use + " of " + total_stack + " bytes in use (" + large_percentage_format.format((float)in_use / (float)total_stack * 100.0f) + "%)";
        ti.stack = (int)in_use;

        long cycles_used_by_thread;
        // Both sides take the pNext member address, so the running thread is recognised by block
        // address, not by name.
        long cur_tcb = Util.getMemberAddress("qvCurTcb", "pNext");
        long thread_addr = Util.getMemberAddress(thread, "pNext");
        if (cur_tcb == thread_addr) {
            // The running thread also gets the cycles elapsed since it was switched in
            cycles_used_by_thread = Util.getMemberLongValue(thread, "Cycles");
            // Running thread: stored Cycles plus current cycles minus LastCycles, e.g. 5,000 +
            // 12,000 − 11,200 = 5,800.
            cycles_used_by_thread += yGetCycles();
            cycles_used_by_thread -= Util.getMemberLongValue(thread, "LastCycles");
        } else {
            cycles_used_by_thread = Util.getMemberLongValue(thread, "Cycles");
        }

        long total_cycles = Util.getLongValue("qvCycles");

        String s;
        // The percentage is left out when qvCycles is zero, which avoids dividing by zero.
        if (total_cycles > 0) {
            double cycle_percentage = ((double)cycles_used_by_thread / (double)total_cycles) * 100.0;
            s = int_format.format(cycles_used_by_thread) + " (" + large_percentage_format.format(cycle_percentage) + "%)";
        } else {
            s = int_format.format(cycles_used_by_thread);
        }
        ti.used_time_str = s;

        long event_flags = Util.getMemberLongValue(thread, "CurThrEvents");
        ti.event_flags = Util.bitString(event_flags);

        ti.cycles = cycles_used_by_thread;

        long p_object = Util.getPointerAddress(thread, "pObject");
        long list_type = Util.getMemberLongValue(thread, "ListType");

        // ListType picks the state: 0 splits Suspended/Waiting on whether pObject is set, 1 splits
        // Running/Ready by the running-block check, 2 and 3 are timed waits, and any other value
        // is shown raw.
        switch ((int)list_type) {
            case 0:
                if (p_object == 0) {
                    s = "Suspended";
                } else {
                    s = "Waiting";
                }
                break;
            case 1:
                if (cur_tcb == thread_addr) {
                    s = "Running";
                } else {
                    s = "Ready";
                }
                break;
            case 2:
                s = "Timer Wait";
                break;
            case 3:
                s = "RTCC Wait";
                break;
            default:
                s = "Invalid State " + list_type;
                break;
        }
        ti.state = s;

        // Update wait information
        s = "";
        // Event bits take precedence; only when WaitThrEvents is zero is pObject resolved to name
        // the object, and with neither set the text stays empty.
        long events = Util.getMemberLongValue(thread, "WaitThrEvents");
        if (events != 0) {
            s = Util.bitString(events);
        } else if (p_object != 0) {
            try {
                // If the thread is waiting without any event bits set, it may be on an object.
                // In this case, let's report it as waiting on that object.
                SymbolInfo object_tmp = Util.getChildMember(thread, "pObject");
                // Dereferences pObject in the context of the current PC and reads its value, so
                // that its pName and Type members can be read.
                SymbolInfo object = provider.resolveNextLinkedPointerMember(object_tmp, shared_data.getPCCounter());
                provider.readValueInformation(object);

                String obj_name = Util.getStringMember(object, "pName");

                long type_long = Util.getMemberLongValue(object, "Type");
                String type = objectTypeString(type_long);
                if (type == null) {
                    type = "<Unknown Object Type 0x" + Long.toString(type_long, 16) + " >";
                }
                s = type + "(" + obj_name + ")";
            } catch (SymbolViewException e) {
                // A failure while resolving the object only affects this field; the rest of the
                // ThreadInfo is still returned.
                s = "<Exception resolving variables>";
            }
        }
        ti.wait_on = s;


        // Update timeout information
        s = "";
        long wake_up_time = Util.getMemberLongValue(thread, "WakeUpTime");
        long timer = timer_value;
        long total_timer = Util.getLongValue("qvTotalTMR");
        // Remaining ticks are the wake-up time minus the current timer plus qvTotalTMR; a wake-up
        // time already passed gives a negative value.
        long timeout = wake_up_time - (timer + total_timer);

        long clock_freq_mhz = Util.getLongValue("qvClockFrequencyDiv1000000");
        long clock_freq_hz = Util.getLongValue("qvClockFrequency");

        // Only timed waits get a timeout: type 2 divides by the MHz value to get microseconds,
        // while type 3 divides by Hz to get whole seconds and then scales them. For example,
        // 96,000,000 ticks at 32,000,000 Hz is 3 Sec, or 3,000,000 uSec. Other states leave
        // timeout_str empty and timeout_usec untouched.
        if (list_type == 2) {
            long timeout_val = timeout / clock_freq_mhz;
            s = int_format.format(timeout_val) + " uSec";

            ti.timeout_usec = timeout_val;
        } else if (list_type == 3) {
            long timeout_val = timeout / clock_freq_hz;
            s = int_format.format(timeout_val) + " Sec";

            ti.timeout_usec = timeout_val*1000000;
        }
        ti.timeout_str = s;

        // Keeps the block address the thread symbol points to.
        ti.tcb_addr = thread.getIntegalValue();

        return ti;
    }

    private SymbolInfo getNextThread(SymbolInfo thread)
    {
        SymbolViewProvider provider = shared_data.getSymbolViewProvider();
        try {
            // A zero pTcbList ends the walk; a symbol error also returns null, which ends it
            // without a message.
            SymbolInfo list_tmp = Util.getChildMember(thread, "pTcbList");
            provider.readValueInformation(list_tmp);
            if (list_tmp.getIntegalValue() == 0) {
                return null;
            }
            thread = provider.resolveNextLinkedPointerMember(list_tmp, shared_data.getPCCounter());
            provider.readValueInformation(thread);

            return thread;
        } catch (SymbolViewException e) {
            return null;
        }
    }

    void update()
    {
        Map<Integer, SharedData.ThreadInfo> thread_map = shared_data.getThreadMap();
        // Cleared first, so threads gone since the last pass disappear; if the walk fails partway,
        // the map keeps only the threads read so far.
        thread_map.clear();

        timer_value = Util.getTimer();

        int thread_number = 1;
        long cycles_used_in_threads = 0;

        try {
            SymbolViewProvider provider = shared_data.getSymbolViewProvider();

            // Look up the Idle thread and iterate through other threads, accumulating info in thread_map
            SymbolInfo thread = Util.getSymbolInfo("qvIdleTcb");
            if (thread != null) {
                // Proceeds only when qvIdleTcb holds a non-zero pointer that differs from its own
                // address.
                if ((thread.Address() != thread.getIntegalValue()) &&
                    (thread.getIntegalValue() != 0)) {
                    provider.readValueInformation(thread);

                    SharedData.ThreadInfo ti = updateThread(thread);
                    ti.id = thread_number;
                    thread_map.put(thread_number++, ti);
                    cycles_used_in_threads += ti.cycles;

                    // Each step reads the next block from the previous one, so the numbering
                    // follows list order from the idle thread on.
                    for (thread = getNextThread(thread); thread != null; thread = getNextThread(thread)) {
                        ti = updateThread(thread);
                        ti.id = thread_number;
                        thread_map.put(thread_number++, ti);
                        cycles_used_in_threads += ti.cycles;
                    }

                    // Kernel time is only refreshed after a full walk from a valid idle block; a
                    // SymbolViewException leaves the earlier text in the system variable map.
                    updateTimeUsedByKernel(cycles_used_in_threads);
                }
            }
        } catch (SymbolViewException e) {
        }
    }
}
