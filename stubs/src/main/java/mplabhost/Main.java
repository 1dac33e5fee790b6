// Plays MPLAB X's part for the RTOS Viewer: runs a simulated target's debug session as the hot project,
// opens the window as the Window menu does, and halts the debugger.
package mplabhost;

import com.jalravo.mplab.modules.rtos.RTOSViewerTopComponent;
import com.microchip.mplab.nbide.embedded.makeproject.HotProject;

import java.awt.EventQueue;
import java.nio.file.Paths;

public class Main {

    public static void main(String[] args) throws Exception {
        SimulatedTarget target = new SimulatedTarget(Paths.get(args[0]));
        HotProject.setProject(target);
        EventQueue.invokeAndWait(() -> {
            RTOSViewerTopComponent window = RTOSViewerTopComponent.findInstance();
            window.open();
            window.requestActive();
        });
        target.debugger.Pause();
    }
}
