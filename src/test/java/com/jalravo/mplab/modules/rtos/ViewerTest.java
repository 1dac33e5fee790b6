/*
 * Checks the window's place in the host rather than table text: its registration in the generated
 * layer and its category tree, which project it follows, what a halt and a run do, column sorting,
 * the session calls of DebugEventHandler, and the exception report dialog. The tests share the one
 * window Viewer keeps open, and each one first halts a target so the window has a hot session to
 * read.
 */
package com.jalravo.mplab.modules.rtos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.microchip.mplab.nbide.embedded.makeproject.HotProject;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import mplabhost.SimulatedTarget;

import org.junit.jupiter.api.Test;

/** The window and its part in the host: opening, the hot project, halts, sorting, the session calls, error reports. */
class ViewerTest {

    @Test
    void windowOpensFromTheWindowMenuWithTheKernelCategories() throws Exception {
        Viewer.halt(Viewer.EXAMPLE);
        // The layer is read from the build output, so the build must have produced it before these
        // tests run.
        String layer = Files.readString(Paths.get("target/classes/META-INF/generated-layer.xml"));
        assertTrue(layer.contains("<file name=\"RTOSViewerTopComponent.settings\">"), "window registered under Windows2");
        assertTrue(layer.contains("Actions/Window/com-jalravo-mplab-modules-rtos-RTOSViewerAction.instance"), "open action in Menu/Window");

        TreeNode root = (TreeNode) Viewer.find(Viewer.window, JTree.class).getModel().getRoot();
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            categories.add(root.getChildAt(i).toString());
        }
        assertEquals("Q-Kernel", root.toString());
        assertEquals(List.of("Threads", "Messages", "Memory Pools", "Timers", "Event Sets", "Mutexes", "Semaphores",
                "Queues", "Pipes", "Publishers", "System"), categories);
        // findInstance must hand back the same window that the first halt opened, not a new one.
        assertEquals(Viewer.window, RTOSViewerTopComponent.findInstance());
    }

    @Test
    void followsTheHotProject() throws Exception {
        SimulatedTarget old = Viewer.halt(Viewer.EXAMPLE);
        // Clearing the hot project with no further halt must already change the status label.
        HotProject.setProject(null);
        Viewer.flush();
        assertTrue(Viewer.status().startsWith("No Active Project Selected!!"), Viewer.status());

        Viewer.halt(Paths.get("src/test/resources/pic32.target"));
        assertEquals("This plugin supports Q-Kernel 6", Viewer.status());
        assertEquals(2, Viewer.show("Threads").length);
        // A halt from the old target, after another one became hot, must leave the table showing
        // the new target's two threads.
        old.debugger.Pause();
        Viewer.flush();
        assertEquals(2, Viewer.table().getRowCount(), "the session that is no longer hot is not followed");
    }

    @Test
    void haltRefreshesTheSelectedCategoryAndRunClearsTheLockCount() throws Exception {
        SimulatedTarget target = Viewer.halt(Viewer.EXAMPLE);
        assertEquals("4", Viewer.show("Pipes")[0][3]);
        // The bytes 9 and 0 read back little-endian as 9. The Pipes table still selected has to
        // show it after the next halt, without selecting it again.
        Viewer.write(target, 0x0d0c, 9, 0);
        target.debugger.Pause();
        Viewer.flush();
        assertEquals("9", Viewer.table().getValueAt(0, 3).toString());

        // A lock count of 3 is put in by hand; a run event must set it back to 0.
        Viewer.window.projectSemaphoreMap.put(target, 3);
        target.debugger.Continue();
        Viewer.flush();
        assertEquals(0, Viewer.window.projectSemaphoreMap.get(target));
    }

    @Test
    void sortingAColumnOrdersTheRowsByTheirSortValue() throws Exception {
        Viewer.halt(Viewer.EXAMPLE);
        Viewer.show("Threads");
        List<String> names = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            JTable table = Viewer.table();
            // Sorting by the stack column orders by bytes in use (2, 4, 4, 8, 16), not by text,
            // which would put "16 of 32" first. Worker and Logger tie at 4 and keep their table
            // order.
            table.getRowSorter().toggleSortOrder(3);
            for (int row = 0; row < table.getRowCount(); row++) {
                names.add(table.getValueAt(row, 1).toString());
            }
        });
        assertEquals(List.of("Sleeper", "Worker", "Logger", "Idle", "Main"), names, "by bytes of stack in use");

        Viewer.show("System");
        // The System labels sort as plain text, which puts "Clock Frequency" ahead of "Critical
        // Section".
        EventQueue.invokeAndWait(() -> Viewer.table().getRowSorter().toggleSortOrder(0));
        assertEquals("Clock Frequency", Viewer.table().getValueAt(0, 0).toString());
    }

    @Test
    void debugSessionCalls() throws Exception {
        SimulatedTarget target = Viewer.halt(Viewer.EXAMPLE);
        DebugEventHandler handler = DebugEventHandler.getEventHandler();
        // The handler must resolve services from the hot session's assembly and return the very
        // same instance.
        assertSame(Viewer.assembly(target).getLookup().lookup(SymbolViewProvider.class), handler.mplabLookup(SymbolViewProvider.class));
        assertEquals(0x1234, handler.getDebuggerPC());

        handler.continueSession();
        // After continueSession no PC is reported; the next haltSession must bring back 0x1234.
        assertEquals(0, handler.getDebuggerPC(), "no PC while running");
        Viewer.show("Mutexes");
        // Zeroing two bytes at 0x0ca8 while running, then halting through the handler, must
        // re-read Mutexes and show mtx1 as unlocked.
        Viewer.write(target, 0x0ca8, 0, 0);
        handler.haltSession();
        Viewer.flush();
        assertEquals(0x1234, handler.getDebuggerPC());
        assertEquals("<unlocked>", Viewer.table().getValueAt(0, 2).toString());
    }

    @Test
    void anExceptionWhileReadingIsReportedInADialog() throws Exception {
        // The StackSize member line is replaced and one TCB gets StackSize=-1; reading it must
        // fail with NegativeArraySizeException, which the viewer reports in a dialog.
        Viewer.haltExample("member StackSize", "member StackSize 14 s16",
                "at 0x0900", "at 0x0900 sTCB pTcbList=0x0930 pName=0x0a00 ListType=1 pStack=0x0b00 StackSize=-1");
        JDialog dialog = Viewer.dialog("Exception during Update");
        String report = Viewer.find(dialog, JTextArea.class).getText();
        // Disposing and flushing leaves no stale report dialog behind for tests that expect none
        // to be showing.
        dialog.dispose();
        Viewer.flush();
        assertTrue(report.startsWith("Exception during Update (QKernel.java)"), report);
        assertTrue(report.contains("java.lang.NegativeArraySizeException"), report);
    }
}
