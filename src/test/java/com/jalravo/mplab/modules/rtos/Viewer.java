/*
 * Test driver that works the viewer the way the host would: it makes a simulated target the hot
 * project, opens the single viewer window on the event thread the first time, and halts the
 * target's debugger so the window re-reads. The reading helpers search the window's component
 * tree, show and table()-based reads run on the event thread, and flush waits for queued Swing
 * work, so callers halt or write, then flush, then read. The window lives in a static field and is
 * shared by every test in the run.
 */
package com.jalravo.mplab.modules.rtos;

import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.assemblies.AssemblyProvider;
import com.microchip.mplab.mdbcore.memory.memorytypes.FileRegisters;
import com.microchip.mplab.nbide.embedded.makeproject.HotProject;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import mplabhost.SimulatedTarget;

/** Drives the viewer as the host does: a target's session made hot, the window opened, the debugger halted. */
final class Viewer {

    /**
     * Resolved against the working directory, so the tests must run from the project root.
     */
    static final Path EXAMPLE = Paths.get("stubs/qkernel-pic24.target");
    /**
     * Set on the first halt and never cleared, so each later halt reuses the same window.
     */
    static RTOSViewerTopComponent window;

    /** Makes the target's project hot, opens the window if it is not yet, and halts the debugger. */
    static SimulatedTarget halt(SimulatedTarget target) throws Exception {
        // The target is made hot before its halt, because ViewerTest expects halts from a session
        // that is no longer hot to be ignored.
        HotProject.setProject(target);
        if (window == null) {
            EventQueue.invokeAndWait(() -> {
                window = RTOSViewerTopComponent.findInstance();
                window.open();
                window.requestActive();
            });
        }
        // Debugger.Pause calls each attached observer's Update on this test thread; flush then
        // drains whatever those calls queued on the event thread.
        target.debugger.Pause();
        flush();
        return target;
    }

    static SimulatedTarget halt(Path file) throws Exception {
        return halt(new SimulatedTarget(file));
    }

    /** The example target with some lines replaced: each pair is a line's start and what stands there instead. */
    static SimulatedTarget haltExample(String... replaced) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(EXAMPLE));
        // Pairs are applied in order, and each one replaces every line starting with its first
        // string, not just the first such line. An odd number of arguments fails with an index
        // error on replaced[i + 1].
        for (int i = 0; i < replaced.length; i += 2) {
            for (int n = 0; n < lines.size(); n++) {
                if (lines.get(n).startsWith(replaced[i])) {
                    lines.set(n, replaced[i + 1]);
                }
            }
        }
        // Written to a temp file so that the example file on disk stays unchanged for the other
        // tests.
        Path file = Files.createTempFile("target", ".target");
        Files.write(file, lines);
        return halt(file);
    }

    static Assembly assembly(SimulatedTarget target) {
        return target.getLookup().lookup(AssemblyProvider.class).getAssembly();
    }

    /** Writes bytes into the target's data memory. */
    static void write(SimulatedTarget target, long address, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each int is narrowed to its low byte, so only the values 0 to 255 are stored as
            // given. The bytes land at address, address + 1, and so on.
            data[i] = (byte) bytes[i];
        }
        assembly(target).getLookup().lookup(FileRegisters.class).GetVirtualMemory().Write(address, data);
    }

    /** The showing dialog with this title, or null. */
    static JDialog dialog(String title) {
        // Only windows that are still showing are considered, and the first one whose title
        // matches is returned.
        for (java.awt.Window window : java.awt.Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /**
     * The first empty task runs only after everything already queued; the second also catches work
     * that those tasks queued in turn. Work queued more than one level deep is not waited for.
     */
    static void flush() throws Exception {
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> { });
    }

    /** Selects a category in the tree and returns the table's cells as they are shown. */
    static String[][] show(String category) throws Exception {
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final locals.
        String[][][] rows = new String[1][][];
        EventQueue.invokeAndWait(() -> {
            JTree tree = find(window, JTree.class);
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            // Selecting the root first makes the category's selection a real change, even when it
            // was already selected. An unknown category leaves the root selected.
            tree.setSelectionPath(new TreePath(root));
            for (int i = 0; i < root.getChildCount(); i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
                if (node.getUserObject().equals(category)) {
                    tree.setSelectionPath(new TreePath(node.getPath()));
                }
            }
            // JTable.getValueAt takes view indices, so a sorted table is read in its sorted order;
            // String.valueOf turns a null cell into "null".
            rows[0] = cells(table());
        });
        return rows[0];
    }

    /** A shown row, its cells joined by " | ". */
    static String row(String[][] shown, int row) {
        return String.join(" | ", shown[row]);
    }

    static JTable table() {
        return find(window, JTable.class);
    }

    static String[][] cells(JTable table) {
        // Every row is sized by the table's column count.
        String[][] cells = new String[table.getRowCount()][table.getColumnCount()];
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                cells[r][c] = String.valueOf(table.getValueAt(r, c));
            }
        }
        return cells;
    }

    /** The status label beside the logo. */
    static String status() {
        // skip 1 picks the second JLabel in depth-first order, parents before their children.
        return find(window, JLabel.class, 1).getText();
    }

    static <T> T find(Container container, Class<T> type) {
        return find(container, type, 0);
    }

    static <T> T find(Container container, Class<T> type, int skip) {
        List<T> found = new ArrayList<>();
        collect(container, type, found);
        // Throws IndexOutOfBoundsException when there are fewer than skip + 1 matches; a missing
        // component is never reported as null.
        return found.get(skip);
    }

    private static <T> void collect(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // CellRendererPane holds the components tables and trees use for painting, so skipping
            // it keeps renderer labels out of the count that status() depends on.
            if (child instanceof Container && !(child instanceof CellRendererPane)) {
                collect((Container) child, type, found);
            }
        }
    }
}
