package com.jalravo.mplab.modules.rtos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microchip.mplab.nbide.embedded.makeproject.HotProject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

/** The window and its part in the host: opening, the hot project, halts, sorting, the session calls, error reports. */
class ViewerTest {

    @Test
    void windowOpensFromTheWindowMenuWithTheKernelCategories() throws Exception {
        Viewer.halt(Viewer.EXAMPLE);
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
        assertEquals(Viewer.window, RTOSViewerTopComponent.findInstance());
    }
}
