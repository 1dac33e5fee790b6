/*
 * Checks the viewer's fallback texts and error paths by halting variants of the example target,
 * each built by Viewer.haltExample replacing whole lines of the example file, or a bare file
 * holding only a device line. Each test halts first and then reads categories through Viewer.show,
 * so every assertion sees the tables as rebuilt after that halt. The last test also writes target
 * memory and halts again, then expects the System table to lose rows, which only works because a
 * halt re-reads the selected category.
 */
package com.jalravo.mplab.modules.rtos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mplabhost.SimulatedTarget;

import org.junit.jupiter.api.Test;

/** The rules and error paths the views rest on, on variants of the example target. */
class KernelRulesTest {

    @Test
    void threadStatesAndTimeouts() throws Exception {
        // Every line starting with "at 0x0990" or "at 0x09c0" is replaced: one TCB gets ListType=3
        // and a WakeUpTime, the other ListType=7.
        Viewer.haltExample(
                "at 0x0990", "at 0x0990 sTCB pTcbList=0x09c0 pName=0x0a30 ListType=3 Prio=2 pStack=0x0b60 StackSize=32 WakeUpTime=33004096",
                "at 0x09c0", "at 0x09c0 sTCB pTcbList=0 pName=0x8200 ListType=7 Prio=1 pStack=0x0b80 StackSize=32");
        // Rows 3 and 4 are the fourth and fifth threads; column 6 holds the state text and column
        // 8 the timeout, as in the Threads rows of KernelViewsTest.
        String[][] threads = Viewer.show("Threads");
        assertEquals("RTCC Wait | 2 Sec", threads[3][6] + " | " + threads[3][8]);
        assertEquals("Invalid State 7", threads[4][6]);
    }

    @Test
    void programWithoutKernelSymbols() throws Exception {
        Path file = Files.createTempFile("bare", ".target");
        // With no kernel symbols at all, the viewer has to fall back on every category rather than
        // fail.
        Files.write(file, List.of("device PIC24FJ64GA002 PIC24"));
        Viewer.halt(file);
        // The category name is passed as the failure message, so a failing run shows which list
        // was not empty.
        for (String category : new String[] {"Threads", "Messages", "Timers", "Event Sets", "Mutexes", "Semaphores", "Queues", "Pipes", "Publishers"}) {
            assertEquals(0, Viewer.show(category).length, category);
        }
        // The heap row is still built and carries its error text in the last column, while the
        // number and count columns stay empty.
        assertEquals(" | Heap |  |  | <Invalid Heap Address in qvMemHeap>", Viewer.row(Viewer.show("Memory Pools"), 0));
        String[][] system = Viewer.show("System");
        assertEquals("QKernel Version | <unable to resolve>.<unable to resolve>-<unable to resolve>", Viewer.row(system, 0));
        assertEquals("Queued Fibers | Unable to find Fiber Queue", Viewer.row(system, 10));
        // No exception dialog may be showing: the missing symbols must end up as cell text, not as
        // a reported exception.
        assertNull(Viewer.dialog("Exception during Update"));
    }

    @Test
    void invalidHeapFreeListCycleCorruptMessageUnknownOwnerAndNoErrorBlock() throws Exception {
        // qvMemHeap's pointer is set to 0, two RAM rows are rewritten, and mtx1's owner is pointed
        // at 0x0abc, which the test expects to match no thread.
        SimulatedTarget target = Viewer.haltExample(
                "var qvMemHeap", "var qvMemHeap 0x080c ptr 0",
                "ram 0x0f48", "ram 0x0f48 24 0f",
                "ram 0x0f70", "ram 0x0f70 00 00 01 00 60 0f 01 f2 30 00 11 22 33 44 55 66",
                "at 0x0ca0", "at 0x0ca0 sMtx Obj.pObjList=0x0cc0 Obj.pName=0x0a70 Obj.Type=0x32 pOwner=0x0abc");
        String[][] pools = Viewer.show("Memory Pools");
        assertEquals("1 | Memory Pool | 16 | 4 | 4", Viewer.row(pools, 0), "a free list that loops back counts no more than all blocks");
        assertEquals(" | Heap |  |  | <Invalid Heap Address in qvMemHeap>", Viewer.row(pools, 2));
        // The second message keeps its address, type and length word, but its size column goes
        // empty and its data column shows the corrupt marker.
        assertEquals("2 | 0x0f74 | Fixed | 0x0030 |  | 1 | <Corrupt structure>", Viewer.row(Viewer.show("Messages"), 1));
        assertEquals("1 | mtx1 | <Unable to find Thread> | 0 | ", Viewer.row(Viewer.show("Mutexes"), 0));
        String[][] system = Viewer.show("System");
        assertEquals("Free Heap Memory | <Invalid value for qvMemHeap>", Viewer.row(system, 13));
        // The last row is still SP, so the error block from Error Number to SP is still shown at
        // this point.
        assertEquals("SP", system[system.length - 1][0]);

        // Two zero bytes at 0x0e40, followed by a halt and a flush, make the viewer re-read the
        // System table still selected; afterwards only rows 0 to 14 should remain.
        Viewer.write(target, 0x0e40, 0, 0);
        // Pause calls each attached observer's Update on this thread; flush then waits for what
        // those calls queued on the event thread.
        target.debugger.Pause();
        Viewer.flush();
        assertEquals("Time Used by Kernel", Viewer.show("System")[14][0]);
        assertEquals(15, Viewer.table().getRowCount(), "the error block's rows are gone");
    }
}
