/*
 * Gathers kernel-wide status from the debug target and writes it as label and value text into the
 * shared system and error maps. update() reads kernel globals through Util one after another and
 * formats each: version, clock, stack use, calendar time, uptime, critical section, execution
 * zone, flag bits, fiber queue, idle and sleep prevention, and heap. Each result overwrites its
 * map entry. Zone decoding and the fiber-queue walk sit in private helpers, and the chip family
 * reported by SharedData chooses the PIC32 or PIC24 zone decoder. The error map is filled only
 * while the kernel's error number is positive and is emptied otherwise.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.common.debug.CommonEnumerations;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

class General {
    
    /**
     * Bit positions within the qvKernel word; update() appends the name of each set bit to the
     * Kernel Status text.
     */
    final int InitDone = 0;
    final int OsStarted = 1;
    final int StatisticsOn = 2;
    final int SwitchNotificationOn = 3;
    final int USecOn = 4;
    final int PriorityCheckOn = 5;
    final int TimerInterruptOn = 6;
    final int RtccInterruptOn =7;
    final int EdsSupported = 8;

    /**
     * Bit positions within the qvSpawn word shown as Fiber Requests; bits 4 and 6 have no entry
     * and are never reported.
     */
    final int PriorityFiber4 = 0;
    final int PriorityFiber3 = 1;
    final int PriorityFiber2 = 2;
    final int PriorityFiber1 = 3;
    final int TimerExpired = 5;
    final int RTCCExpired = 7;
    final int Queued = 8;
    
    private SharedData shared_data;
    DecimalFormat  int_format;
    DecimalFormat small_percentage_format;

    public General() {
        shared_data = SharedData.getSingletonObject();
        
        int_format = new DecimalFormat("#,###");
        small_percentage_format = new DecimalFormat("0.000");
    }
    
    private boolean testBit(long value, int bit) {
        // Shifts a long, so bits above 31 can be tested too; testBit(0x8, 3) is true.
        return (value & (1L << bit)) != 0;
    }

    /**
     * Walks the fiber queue whose first entry is the value of qvFbrGet and returns text such as 3
     * (2 in use); each entry holds a next pointer at offset 0 and a function word at offset
     * pointer_size.
     */
    private String handleFiberQueue() {
        String s = "";
        int queue_length = 0;
        int queue_items_in_use = 0;

        SymbolInfo si = Util.getSymbolInfo("qvFbrGet");
        if( si == null ) {
            return "Unable to find Fiber Queue";
        }
        // The symbol's derived size is used as the pointer width for every read below; a negative
        // size means it could not be resolved.
        int pointer_size = si.getDerivedIntrinsicSize();
        if( pointer_size < 0 ) {
            return "Unable to resolve pointer size";
        }

        long queue_start = si.getIntegalValue();
        long cur_queue_entry = queue_start;

        // Walk the circular fiber queue until it wraps around or ends
        while( cur_queue_entry != 0 ) {
            // Bit 0 of the stored function word marks the entry as in use.
            long function = Util.readValue(cur_queue_entry + pointer_size, pointer_size);
            if( testBit(function, 0) ) {
                queue_items_in_use++;
            }
            queue_length++;
            cur_queue_entry = Util.readValue(cur_queue_entry, pointer_size);

            // Returning to the first entry ends the walk, so a ring A->B->C->A with bit 0 set in A
            // and C gives 3 (2 in use); a zero next pointer ends it as well.
            if( cur_queue_entry == queue_start ) {
                break;
            }
        }

        s = queue_length + " (" + queue_items_in_use + " in use)";

        return s;
    }

    /**
     * The PIC24 level maps straight to a name: 0 is Thread, 1 is Fiber, 2 to 7 are interrupt
     * levels, 8 to 15 are trap levels, and any other value is reported as invalid.
     */
    private String parseZonePic24(long zone) {
        String s = "";

        if( zone == 0 ) {
            s = "Thread";
        } else if( zone == 1 ) {
            s = "Fiber";
        } else if( (zone >= 2) && (zone <= 7) ) {
            s = "Interrupt level " + zone;
        } else if( (zone >= 8) && (zone <= 15) ) {
            s = "Trap level " + zone;
        } else {
            s = "invalid zone level " + zone;
        }
        return s;
    }

    private String parseZonePic32(long status) {
        String s = "";

        //PIC32
        boolean in_fiber = (status & 0x400) != 0;
        // The 0x400 flag takes precedence: when it is set the zone is Fiber, whatever the level
        // bits hold.
        if( in_fiber ) {
            s = "Fiber";
        }
        else {
            // The level is the value masked with 0xF800 and shifted right by 10, so a status of
            // 0x1000 gives 4 and is shown as Interrupt level 4.
            long isr_level = (status & 0xF800) >> 10;
            if( isr_level == 0 ) {
                s = "Thread";
            } else if( (isr_level >= 2) && (isr_level <= 7) ) {
                s = "Interrupt level " + isr_level;
            } else if( (isr_level >= 8) && (isr_level <= 15) ) {
                s = "Trap level " + isr_level;
            } else {
                s = "invalid zone level " + isr_level;
            }
        }

        return s;
    }
    
    /**
     * Chooses the decoder by chip family; update() calls this only for the zone stored in the
     * error block and decodes the live zone itself.
     */
    private String parseZone(long zone) {
        
        if( shared_data.isPIC32() ) {
            return parseZonePic32(zone);
        }
        else {
            return parseZonePic24(zone);
        }
    }

    void update() {
        String s;
        
        // Header
        s = Util.getDisplayValue("qcVer.major") + "." + Util.getDisplayValue("qcVer.minor") + "-" + Util.getDisplayValue("qcVer.build");
        // The version text has the form major.minor-build, for example 1.2-3.
        shared_data.setItemInSystemVarMap("QKernel Version", s);
        
        shared_data.setItemInSystemVarMap("Clock Frequency", Util.getDisplayValue("qvClockFrequency") + " (" + Util.getDisplayValue("qvClockFrequencyDiv1000000") + " MIPS)");
        
        long int_stack_base = Util.getLongValue("qvIntStack");
        long total_stack = Util.getLongValue("qvInterruptStackSize");
        // Util.calcStackUsed gets the base and the size as an int, and its result is shown as
        // bytes used; the float division keeps fractions, so 256 of 1024 prints 25.0%.
        long in_use = Util.calcStackUsed(int_stack_base, (int)total_stack);
        shared_data.setItemInSystemVarMap("Interrupt Stack", in_use + " of " + total_stack + " bytes in use (" + (float)in_use/(float)total_stack * 100 + "%)");

        long idle_stack_base = Util.getLongValue("qvIdleTcb->pStack");
        total_stack = Util.getLongValue("qvIdleTcb->StackSize");
        in_use = Util.calcStackUsed(idle_stack_base, (int)total_stack);
        shared_data.setItemInSystemVarMap("Idle Task Stack", in_use + " of " + total_stack + " bytes in use (" + (float)in_use/(float)total_stack * 100 + "%)");
        
        GregorianCalendar cal = new GregorianCalendar();
        // Kernel time counts seconds from the calendar start set here, in the JVM's default time
        // zone; 86400 shows as the following day at 00:00:00. The cast passes the seconds to
        // Calendar.add as an int.
        cal.set(2000, 0, 1, 0, 0, 0);
        long qkernel_time = Util.getLongValue("qvDatTim");
        cal.add(Calendar.SECOND, (int)qkernel_time);
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        s = dft.format(cal.getTime());
        shared_data.setItemInSystemVarMap("System Time", s);
        
        long uptime = Util.getLongValue("qvUpTime");
        
        long days = TimeUnit.SECONDS.toDays(uptime);
        // Hours and minutes are reduced modulo a day and modulo an hour, so 90061 seconds gives 1
        // day(s) 01:01:01; under one day the day part is left out, so 3725 gives 01:02:05.
        s = String.format("%s%02d:%02d:%02d", (days != 0 ? "" + days + " day(s) " : ""), TimeUnit.SECONDS.toHours(uptime) % 24, TimeUnit.SECONDS.toMinutes(uptime) % 60, uptime % 60);
        shared_data.setItemInSystemVarMap("Uptime", s);

        long critical_section = Util.getLongValue("qvInCritical");
        // Both -1 and 0xFFFF display No, 0 and 1 display levels 1 and 2, and any other value is
        // shown raw as invalid.
        switch ((int)critical_section) {
            case -1: {
                s = "No";
                break;
            }
            case 0: {
                s = "Level 1";
                break;
            }
            case 1: {
                s = "Level 2";
                break;
            }
            case 0xFFFF: {
                s = "No";
                break;
            }
            default: {
                s = "Invalid Critical section value " + critical_section;
                break;
            }
        }
        shared_data.setItemInSystemVarMap("Critical Section", s);
        
        // The live zone comes from the PIC32 Status register or from the IPL field of the PIC24 SR
        // register, and each source has its own decoder.
        if( shared_data.isPIC32() ) {
            long zone = Util.getSFRValue("Status");
            s = parseZonePic32(zone);
        }
        else {
            long zone = Util.getSFRFieldValue("SR", "IPL");
            s = parseZonePic24(zone);
        }
        shared_data.setItemInSystemVarMap("Zone", s);
        
        long kernel_status = Util.getLongValue("qvKernel");
        s = "";
        // Each set bit adds its name and a space, so kernel_status 0x3 gives InitDone OsStarted
        // with a trailing space, and 0 gives an empty string.
        if( testBit(kernel_status, InitDone) ) {
            s += "InitDone ";
        }
        if( testBit(kernel_status, OsStarted) ) {
            s += "OsStarted ";
        }
        if( testBit(kernel_status, StatisticsOn) ) {
            s += "StatisticsOn ";
        }
        if( testBit(kernel_status, SwitchNotificationOn) ) {
            s += "SwitchNotificationOn ";
        }
        if( testBit(kernel_status, USecOn)) {
            s += "USecOn ";
        }
        if( testBit(kernel_status, PriorityCheckOn)) {
            s += "PriorityCheckOn ";
        }
        if( testBit(kernel_status, TimerInterruptOn)) {
            s += "TimerInterruptOn ";
        }
        if( testBit(kernel_status, RtccInterruptOn)) {
            s += "RtccInterruptOn ";            
        }
        if( testBit(kernel_status, EdsSupported)) {
            s += "EdsSupported";            
        }
        shared_data.setItemInSystemVarMap("Kernel Status", s);

        long spawn = Util.getLongValue("qvSpawn");
        s = "";
        // Names are joined by a comma and a space, which stays after the last name unless Queued
        // is set; spawn 0x21 gives Priority Fiber 4, Timer Expired, and 0 falls through to the No
        // Fibers Requested text.
        if( testBit(spawn, PriorityFiber4) ) {
            s += "Priority Fiber 4, ";
        }
        if( testBit(spawn, PriorityFiber3) ) {
            s += "Priority Fiber 3, ";
        }
        if( testBit(spawn, PriorityFiber2) ) {
            s += "Priority Fiber 2, ";
        }
        if( testBit(spawn, PriorityFiber1) ) {
            s += "Priority Fiber 1, ";
        }
        if( testBit(spawn, TimerExpired) ) {
            s += "Timer Expired, ";
        }
        if( testBit(spawn, RTCCExpired) ) {
            s += "RTCC Expired, ";
        }
        if( testBit(spawn, Queued) ) {
            s += "Queued";
        }
        
        if( s.isEmpty() ) {
            s = "(No Fibers Requested)";
        }
        shared_data.setItemInSystemVarMap("Fiber Requests", s);
        
        s = handleFiberQueue();
        
        shared_data.setItemInSystemVarMap("Queued Fibers", s);

        long idle_prevent_mode = Util.getLongValue("qvInIdlePreventMode");
        if( idle_prevent_mode == 0 ) {
            s = "No";
        }
        else {
            s = "Level " + idle_prevent_mode;
        }
        shared_data.setItemInSystemVarMap("Prevent Idle Mode", s);
        
        long sleep_prevent_mode = Util.getLongValue("qvInSleepPreventMode");
        if( sleep_prevent_mode == 0 ) {
            s = "No";
        }
        else {
            s = "Level " + sleep_prevent_mode;
        }
        shared_data.setItemInSystemVarMap("Prevent Sleep Mode", s);
        
        long mem_heap = Util.getLongValue("qvMemHeap");
        // qvMemHeap holds an address, and the RAM word stored there is shown with thousands
        // separators, so 12345 reads 12,345; a zero or negative address gets a placeholder.
        if( mem_heap > 0 ) {
            long free_heap_mem = Util.readRAMWord(mem_heap);
            s = int_format.format(free_heap_mem);
        }
        else {
            s = "<Invalid value for qvMemHeap>";
        }
        shared_data.setItemInSystemVarMap("Free Heap Memory", s);
            
        // Error data block
        long error_num = Util.getLongValue("qvErr->ErrNbr");
        // Error details are written only for a positive error number; zero or a negative number
        // empties the whole error map.
        if( error_num > 0 ) {
            s = String.format("0x%x", error_num);
            shared_data.setItemInErrorVarMap("Error Number", s);
            
            long trap_addr = Util.getLongValue("qvErr->TrapAddress");
            // Trap Address is written only when its value is positive.
            if( trap_addr > 0 ) {
                s = String.format("0x%x", trap_addr);
                shared_data.setItemInErrorVarMap("Trap Address", s);
            }
            
            long zn = Util.getLongValue("qvErr->Zone");
            s = parseZone(zn);
            shared_data.setItemInErrorVarMap("Zone", s);
            
            s = Util.getThreadName("qvErr->pThread");
            shared_data.setItemInErrorVarMap("Thread", s);
            
            long stack_type = Util.getLongValue("qvErr->StackType");
            // Stack types 0 and 1 have names; any other value is shown in angle brackets.
            if( stack_type == 0 ) {
                s = "ThreadStack";
            }
            else if( stack_type == 1 ) {
                s = "InterruptStack";
            }
            else {
                s = "<unknown stack type " + stack_type + ">";
            }
            shared_data.setItemInErrorVarMap("Stack Type", s);
            
            s = Util.getDisplayValue("qvErr->SPLIM", CommonEnumerations.eNumericFormat.eFmtHex);
            shared_data.setItemInErrorVarMap("SPLIM", s);
            
            // SP is read from the live WREG15 register at update time, not from the error block.
            long sp = Util.getSFRValue("WREG15");
            s = String.format("0x%x", sp);
            shared_data.setItemInErrorVarMap("SP", s);            
        }
        else {
            shared_data.getErrorVarMap().clear();
        }
    }
}
