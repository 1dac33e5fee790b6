package com.jalravo.mplab.modules.rtos;

import static com.jalravo.mplab.modules.rtos.KernelViewsTest.assertRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** A PIC32 target through the same views: 4-byte offsets, its zone, strings, stack direction, pointers, timer, block size
 * differences of 8 or more, and a TCB without the Status member. */
class Pic32Test {

    @Test
    void pic32TargetThroughTheViews() throws Exception {
        Viewer.halt(Paths.get("src/test/resources/pic32.target"));
        // 4 of 16 bytes is 25.0%; the stack size comes from the PIC32 target's own layout.
        assertRows(Viewer.show("Threads"),
                "1 | Idle | 0 | 4 of 16 bytes in use (25.0%) | 600 (60.0%) | 0000.0000.0000.0000 | Ready |  | ",
                "2 | Main | 3 | 6 of 16 bytes in use (37.5%) | 250 (25.0%) | 0000.0000.0000.0000 | Running |  | ");
        assertRows(Viewer.show("Messages"),
                "1 | 0xa0000628 | Fixed | 0x001a | 16 (8 data, 24-byte block) | 1 | 0x01020304 0x05060708 ");
        assertRows(Viewer.show("Timers"), "1 | tick | Periodic | Running on Timer | 100 uSec | 100 uSec");
        // The missing Status member shows as text in the cell instead of dropping the row.
        assertRows(Viewer.show("Event Sets"), "1 | evt1 | 0000.0000.0000.0001 | 1 | Main 0000.0000.0000.0000 <unable to resolve sTCB.Status>");
        assertRows(Viewer.show("Queues"), "1 | rxq | 8 | 3 | 0xa000050c | 0xa0000500 | 0 | ");
        // Zone is row 7 as on PIC24, so the rows before it keep their order.
        assertEquals("Zone | Interrupt level 4", Viewer.row(Viewer.show("System"), 7));
    }
}
