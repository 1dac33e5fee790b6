/*
 * Refreshes the kernel views in a fixed order: general data, threads, messages, memory pools and
 * then objects. If any update throws, the exception is shown in an ExceptionViewer, and the
 * updates after it are skipped for this refresh. The method returns true whether or not an update
 * failed.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.jalravo.mplab.modules.rtos.common.ExceptionViewer;

public class QKernel {

    // object type codes
    static final int xTYPE_TCB = 0x11;
    static final int xTYPE_TMR = 0x21;
    static final int xTYPE_EVT = 0x31;
    static final int xTYPE_MTX = 0x32;
    static final int xTYPE_SEM = 0x33;
    static final int xTYPE_PUB = 0x34;
    static final int xTYPE_QUE = 0x41;
    static final int xTYPE_PIP = 0x42;
    static final int xTYPE_MPL = 0x61;
    static final int xTYPE_FPL = 0x62;

    /**
     * These equal Messages.TYPE_MEMORY and Messages.TYPE_FIXED, the values checked in the low
     * nibble of a message's pool type.
     */
    static final int xTYPE_MPL_MSG = 0x01;
    static final int xTYPE_FPL_MSG = 0x02;

    // the open types are the same code with bit 7 set
    static final int xTYPE_OPN_EVT = 0xb1;
    static final int xTYPE_OPN_MTX = 0xb2;
    static final int xTYPE_OPN_SEM = 0xb3;
    static final int xTYPE_OPN_PUB = 0xb4;
    static final int xTYPE_OPN_TMR = 0xa1;
    static final int xTYPE_OPN_QUE = 0xc1;
    static final int xTYPE_OPN_PIP = 0xc2;
    static final int xTYPE_OPN_TCB = 0x91;
    /**
     * Each section helper is created once and reused on every refresh.
     */
    private General general = new General();
    private Threads threads = new Threads();
    private Messages messages = new Messages();
    private MemoryPools memory_pools = new MemoryPools();
    private Objects objects = new Objects();

    public boolean OnSuccessAddAllItemLists() {
        // Order matters because an exception stops the later updates.
        try {
            general.update();
            threads.update();
            messages.update();
            memory_pools.update();
            objects.update();
        } catch (Exception e) {
            new ExceptionViewer("Exception during Update",
                    "Exception during Update (QKernel.java)", e);
        }
        // Returns true even when an update failed.
        return (true);
    }
}
