/*
 * Builds one SharedData.TimerInfo per call from a timer object's raw RAM and stores it in the
 * shared timer map under the caller's number, returning the next number. handleTimer reads the
 * periodic flag, list state and base wait time at byte offsets picked by RAM word size. For timers
 * running on the timer or RTCC, it asks timeoutString for the time left. word_size is set at the
 * start of each handleTimer call and read by timeoutString, so timeoutString depends on being
 * called from there.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.text.DecimalFormat;
import java.util.Map;

class Timers {
    private SharedData shared_data = SharedData.getSingletonObject();
    private DecimalFormat int_format = new DecimalFormat("#,###");

    private int word_size;

    /**
     * Lets timeoutString hand back a microsecond value alongside its text.
     */
    private class MutableLong {
        long val;
    }

    private long cyclesToUSec(long cycles)
    {
        long clock_freq_scalar = Util.getLongValue("qvClockFrequencyMul256Div1000000");
        if ((clock_freq_scalar > 0) && (cycles > 0)) {
            // The shift by 8 undoes the ×256 in the clock factor; Long.MIN_VALUE comes back for
            // non-positive cycles or a missing factor.
            return (cycles<<8) / clock_freq_scalar;    // multiply by 256 to do integer calcs with more bits
        } else {
            return Long.MIN_VALUE;
        }
    }

    private String timeoutString(SymbolInfo timer, byte list_type, MutableLong timeout_usec_return)
    {
        String timeout_str = "";

        int wake_up_time_offset = (word_size == 2) ? 12 : 20;
        // The 32-bit wake-up time is at offset 12 for 2-byte words and 20 otherwise; narrowing to
        // int makes it signed.
        int wake_up_time = (int)Util.read32BitRAMWord(timer.getIntegalValue()+wake_up_time_offset);

        long timer_val = Util.getTimer();
        long total_timer = Util.getLongValue("qvTotalTMR");
        // Same rule as for threads: wake-up time minus current timer plus qvTotalTMR, negative
        // once it has passed.
        long timeout = wake_up_time - (timer_val + total_timer);

        long clock_freq_mhz = Util.getLongValue("qvClockFrequencyDiv1000000");
        long clock_freq_hz = Util.getLongValue("qvClockFrequency");
        // Type 2 gives microseconds via the MHz value; type 3 gives whole seconds via Hz, scaled
        // to microseconds for the return value.
        if (list_type == 2) {
            long timeout_usec = timeout / clock_freq_mhz;
            timeout_str = int_format.format(timeout_usec) + " uSec";
            timeout_usec_return.val = timeout_usec;
        } else if (list_type == 3) {
            timeout_str = int_format.format(timeout / clock_freq_hz) + " Sec";
            timeout_usec_return.val = (timeout / clock_freq_hz) * 1000000;
        }

        return timeout_str;
    }

    int handleTimer(SymbolInfo timer, int timer_num)
    {
        Map<Integer, SharedData.TimerInfo> timer_map = shared_data.getTimerMap();

        word_size = Util.getRAMWordSize();

        SharedData.TimerInfo ti = new SharedData.TimerInfo();
        ti.name = Util.getStringMember(timer, "pName");

        byte list_type;

        String s;
        boolean timer_active;

        // Bit 0 of the status byte (offset 9 or 15) selects Periodic versus One-Shot.
        int status_offset = (word_size == 2) ? 9 : 15;
        byte status = Util.readRAMByte(timer.getIntegalValue()+status_offset);
        if ((status&1) != 0) {
            s ="Periodic";
        } else {
            s = "One-Shot";
        }
        ti.type = s;

        int list_type_offset = (word_size == 2) ? 7 : 13;
        // List type is a single byte at offset 7 or 13; only types 2 and 3 mark the timer active
        // for the timeout step.
        list_type = Util.readRAMByte(timer.getIntegalValue()+list_type_offset);
        switch (list_type) {
            case 0:
                s = "Not Active";
                timer_active = false;
                break;
            case 1:
                s = "Ready";
                timer_active = false;
                break;
            case 2:
                s = "Running on Timer";
                timer_active = true;
                break;
            case 3:
                s = "Running on RTCC";
                timer_active = true;
                break;
            default:
                s = "<Invalid list_type: " + list_type + ">";
                timer_active = false;
                break;
        }
        ti.state = s;

        // Set the base timer value (with +/- sign)
        int wait_time_offset = (word_size == 2) ? 18 : 28;
        // Narrowed to int for its sign: a positive value counts cycles and is shown in uSec, while
        // zero or a negative value counts seconds. For example, −5 shows as 5 Sec and becomes
        // 5,000,000 uSec.
        long wait_time = (int)Util.read32BitRAMWord(timer.getIntegalValue()+wait_time_offset);
        long wait_time_usec;
        if (wait_time > 0) {
            long usec_time = cyclesToUSec(wait_time);
            s = int_format.format(usec_time) + " uSec";
            wait_time_usec = usec_time;
        } else {
            s = int_format.format(-wait_time) + " Sec";
            wait_time_usec = -wait_time*1000000;
        }
        ti.wait_time_string = s;
        ti.wait_time_usec = wait_time_usec;

        if (timer_active) {
            MutableLong timeout_usec_ret = new MutableLong();
            ti.timeout_string = timeoutString(timer, list_type, timeout_usec_ret);
            ti.timeout_usec = timeout_usec_ret.val;
        } else {
            ti.timeout_string = "";
            // Inactive timers get an empty timeout text and Long.MAX_VALUE.
            ti.timeout_usec = Long.MAX_VALUE;
        }

        ti.id = timer_num;
        // Stores under the incoming number and returns it plus one, so consecutive calls fill keys
        // in order.
        timer_map.put(timer_num++, ti);

        return timer_num;
    }
}
