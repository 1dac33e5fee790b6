// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.nbide.embedded.makeproject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.netbeans.api.project.Project;

/** The IDE's hot project: making a project hot sends "hot.project", from the HotProject, to its listeners. */
public class HotProject {

    private static final HotProject hot = new HotProject();
    private static final PropertyChangeSupport listeners = new PropertyChangeSupport(hot);
    private Project project;

    public static Project getProject() {
        return hot.project;
    }

    public Project getHotProject() {
        return project;
    }

    public static void setProject(Project project) {
        Project old = hot.project;
        hot.project = project;
        listeners.firePropertyChange(new PropertyChangeEvent(hot, "hot.project", old, project));
    }

    public static void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public static void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }
}
