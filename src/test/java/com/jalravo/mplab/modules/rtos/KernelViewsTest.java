/*
 * Pins the exact text of every category table for the unmodified example PIC24 target, halting it
 * afresh before each test. assertRows joins each shown row into one string and compares the whole
 * list, so an added, missing or reordered row fails as surely as a wrong cell. Two tests go beyond
 * text: one double-clicks a message's cell to open its hex dump dialog, and the other asks the
 * System table's renderer for the colour of an error row.
 */
package com.jalravo.mplab.modules.rtos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each category of the example PIC24 target, as the tree shows it after a halt. */
class KernelViewsTest {

    /**
     * The window opened by the first halt stays open across tests because Viewer keeps it in a
     * static field; the halt before each test only makes it re-read the example.
     */
    @BeforeEach
    void haltTheExample() throws Exception {
        Viewer.halt(Viewer.EXAMPLE);
    }

    /**
     * Compares every shown row, joined by " | ", with the expected rows in order; on failure the
     * message lists the actual rows one per line, so new text can be copied straight from it.
     */
    static void assertRows(String[][] shown, String... rows) {
        String[] actual = new String[shown.length];
        Arrays.setAll(actual, row -> Viewer.row(shown, row));
        assertArrayEquals(rows, actual, () -> String.join("\n", actual));
    }

    @Test
    void threads() throws Exception {
        // Stack percentages carry one decimal: 2 of 32 bytes is 6.25% and is expected as 6.2%.
        // Empty cells appear as nothing between separators, as in the trailing " | " of rows
        // without a timeout.
        assertRows(Viewer.show("Threads"),
                "1 | Idle | 0 | 8 of 32 bytes in use (25.0%) | 4,000,000 (40.0%) | 0000.0000.0000.0000 | Ready |  | ",
                "2 | Main | 5 | 16 of 32 bytes in use (50.0%) | 4,004,096 (40.0%) | 0000.0000.0000.0011 | Running |  | ",
                "3 | Worker | 3 | 4 of 32 bytes in use (12.5%) | 1,000,000 (10.0%) | 0000.0000.0000.0000 | Timer Wait | Semaphore(sem1) | 10,000 uSec",
                "4 | Logger | 2 | 4 of 32 bytes in use (12.5%) | 0 (0.0%) | 0000.0000.0000.0001 | Waiting | 1000.0000.0000.0001 | ",
                "5 | Sleeper | 1 | 2 of 32 bytes in use (6.2%) | 500,000 (5.0%) | 0000.0000.0000.0000 | Suspended |  | ");
    }

    @Test
    void messagesAndTheirDataDialog() throws Exception {
        // The second message's data column holds the same six bytes the dialog dumps as 11 22 33
        // 44 55 66, paired into little-endian 16-bit words 0x2211 0x4433 0x6655.
        assertRows(Viewer.show("Messages"),
                "1 | 0x0f12 | Memory | 0x001a | 14 (8 data) | 1 | 0xadde 0xefbe 0x0201 0x0403 ",
                "2 | 0x0f74 | Fixed | 0x0030 | 12 (6 data, 12-byte block) | 1 | 0x2211 0x4433 0x6655 ");
        // The double-click is a MOUSE_PRESSED event with a click count of 2, aimed two pixels
        // inside row 1, column 2, and it is dispatched on the event thread because Swing
        // components must be touched there.
        EventQueue.invokeAndWait(() -> {
            JTable table = Viewer.table();
            Rectangle cell = table.getCellRect(1, 2, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 2, cell.y + 2, 2, false));
        });
        // The dialog opened by the click only shows after the queued Swing work has run, so the
        // lookup by title has to wait for flush.
        Viewer.flush();
        JDialog dialog = Viewer.dialog("Data for Message at 0x0f74");
        assertTrue(dialog instanceof DataDialog16);
        // A single row for six bytes: offset 0000 as four hex digits, then each byte as two hex
        // digits after a space.
        assertEquals("0000: 11 22 33 44 55 66", Viewer.find(dialog, JTextArea.class).getText());
        // Viewer.dialog finds only showing dialogs, so disposing this one keeps it from answering
        // later lookups.
        dialog.dispose();
    }

    @Test
    void memoryPools() throws Exception {
        assertRows(Viewer.show("Memory Pools"),
                "1 | Memory Pool | 16 | 4 | 2",
                "2 | Fixed Memory | 12 | 3 | 1",
                " | Heap |  |  | 2,048 bytes");
    }

    @Test
    void timers() throws Exception {
        assertRows(Viewer.show("Timers"),
                "1 | tmr1 | Periodic | Running on Timer | 1,000 uSec | 1,000 uSec",
                "2 | tmr2 | One-Shot | Not Active | 5 Sec | ");
    }

    @Test
    void eventSets() throws Exception {
        assertRows(Viewer.show("Event Sets"),
                "1 | evt1 | 0000.0000.0000.0001 | 1 | Logger 0000.0000.0000.0001 ANY",
                "2 | evt2 | 1000.0000.0000.0000 | 0 | ");
    }

    @Test
    void mutexes() throws Exception {
        assertRows(Viewer.show("Mutexes"), "1 | mtx1 | Main | 0 | ");
    }

    @Test
    void semaphores() throws Exception {
        assertRows(Viewer.show("Semaphores"), "1 | sem1 | 0 | 1 | Worker", "2 | sem2 | 3 | 0 | ");
    }

    @Test
    void queues() throws Exception {
        assertRows(Viewer.show("Queues"),
                "1 | q1 | 8 | 2 | 0x0d84 | 0x0d80 | 0 | ",
                "2 | q2 | 4 | 0 | 0x0d90 | 0x0d90 | 0 | ");
    }

    @Test
    void pipes() throws Exception {
        assertRows(Viewer.show("Pipes"), "1 | pipe1 | 16 | 4 | 2");
    }

    @Test
    void publishers() throws Exception {
        assertRows(Viewer.show("Publishers"),
                "1 | pub1 | Queue (q1)",
                "2 | pub1 | Function (0x0456)",
                "3 | pub2 | <No Subscribers>");
    }

    @Test
    void systemWithItsErrorRowsInRed() throws Exception {
        assertRows(Viewer.show("System"),
                "QKernel Version | 6.0-3",
                "Clock Frequency | 16000000 (16 MIPS)",
                "Interrupt Stack | 8 of 32 bytes in use (25.0%)",
                "Idle Task Stack | 8 of 32 bytes in use (25.0%)",
                "System Time | 2026-12-07 23:06:40 +0000",
                "Uptime | 1 day(s) 01:01:01",
                "Critical Section | No",
                "Zone | Thread",
                "Kernel Status | InitDone OsStarted USecOn TimerInterruptOn ",
                "Fiber Requests | Timer Expired, ",
                "Queued Fibers | 2 (1 in use)",
                "Prevent Idle Mode | No",
                "Prevent Sleep Mode | Level 1",
                "Free Heap Memory | 2,048",
                "Time Used by Kernel | 24,744 uSec (3.959%)",
                "Error Number | 0x12",
                "Trap Address | 0x1234",
                "Zone | Interrupt level 3",
                "Thread | Worker",
                "Stack Type | ThreadStack",
                "SPLIM | 0x27fe",
                "SP | 0xb4c");
        // colors[0] receives row 0's foreground and colors[1] that of row 15, the first
        // error-block row; the array carries the values out of the event-thread lambda.
        Color[] colors = new Color[2];
        EventQueue.invokeAndWait(() -> {
            JTable table = Viewer.table();
            for (int row : new int[] {0, 15}) {
                // prepareRenderer configures the renderer component exactly as the table would
                // before painting that cell, so its foreground is the colour actually drawn.
                Component cell = table.prepareRenderer(table.getCellRenderer(row, 1), row, 1);
                colors[row == 0 ? 0 : 1] = cell.getForeground();
            }
        });
        assertNotEquals(Color.RED, colors[0]);
        assertEquals(Color.RED, colors[1]);
    }
}
