package com.jalravo.mplab.modules.rtos;

import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.assemblies.AssemblyProvider;
import com.microchip.mplab.mdbcore.debugger.Debugger;
import com.microchip.mplab.mdbcore.debugger.ToolEvent;
import com.microchip.mplab.mdbcore.memory.MemoryModel;
import com.microchip.mplab.nbide.embedded.makeproject.HotProject;
import com.microchip.mplab.util.observers.Observer;
import com.microchip.mplab.util.observers.Subject;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;

/** This class acts as a starting point for gaining access to the MPLAB X assembly, debugger,
 *  and other objects by tracking currently selected projects and session states.
 */

public final class DebugEventHandler implements PropertyChangeListener, Observer {

	/**
	 * Singleton that follows the hot project and the debugger attached to it, and re-fires halt,
	 * run, reset and hot.project events to its own listeners.
	 */
	SharedData sharedData;
	
	Assembly mdbSession = null;			    // Current MPLAB X IDE assembly
	Debugger mdbDebug = null;               // The debugger assembly object
    MemoryModel programMemory;              // The flash and OTP memory of the target
    MemoryModel registerMemory;             // The register, SFR, and EEDATA memory of the target
	ToolEvent.EVENTS state = null;          // Stores the debug states
	PropertyChangeSupport pcs = new PropertyChangeSupport(this);	// a bean support
	public static final String PROP_DEBUG_HALT = "debugger.Halted";	// Property name for halt state
	public static final String PROP_DEBUG_RUN = "debugger.Running";	// Property name for run state
	public static final String PROP_DEBUG_RESET = "debugger.Reset";	// Property name for reset state

/***********************
 * Singleton Constructor
 **********************/	
 	private static DebugEventHandler singleton = null;
	/**
	 * Created on first call, and the constructor registers with HotProject, so that first call
	 * also starts project tracking.
	 */
	public static DebugEventHandler getEventHandler() {
		if (singleton == null) 
			singleton = new DebugEventHandler();
		return singleton;
	}
/***********************
 * Private Constructor
 **********************/	
	private DebugEventHandler() {
		HotProject.addPropertyChangeListener(this);			// track the HotProject changes
		Project proj = HotProject.getProject();
		// Falls back to the main project when no hot project is set; with neither, no assembly is
		// bound until a hot.project event arrives.
		if (proj == null) 
			proj = OpenProjects.getDefault().getMainProject();
		if (proj != null) 
			SyncHotProjectData(proj);
	}
	@Override
	protected void finalize() { 
		HotProject.removePropertyChangeListener(this);		// remove the listener on finalization
	}

	/** Provides lookup access to other MPLAB X core objects */
	public Object mplabLookup(Class<?> clazz) {
		if (mdbSession != null)
            return mdbSession.getLookup().lookup(clazz);
        return null;
	}
	
	/** Observer Update - Process halt, run and reset events when the ToolEvent state changes */
	public void Update(Object what) {
		// Any exception here ends this update, including one thrown by a listener, so the
		// remaining listeners miss the event, and it is never passed back to the debugger.
		try {
			if (what instanceof ToolEvent) {
				ToolEvent.EVENTS e = ((ToolEvent)what).GetEvent();
				// State is stored before listeners run, so a listener calling getDebuggerPC on
				// HALT already sees the halted state.
				state = e;
				switch(e) {
					case HALT:					// the halt state was entered
						firePropertyChanges(
							new PropertyChangeEvent(this, PROP_DEBUG_HALT, null, null)); break;
					case RUN:					// the run state was entered
						firePropertyChanges(
							new PropertyChangeEvent(this, PROP_DEBUG_RUN, null, null)); break;
					case RESET:					// the reset was triggered
						firePropertyChanges(			
							new PropertyChangeEvent(this, PROP_DEBUG_RESET, null, null)); break;
                    default: break;
				}
			}
		}
		catch(Exception e) {
			// exceptions thrown above are ignored
		}
	}

	/** Halts the debugger session */
	public int haltSession() {
		// Returns 0 when no debugger is attached.
		if (mdbDebug != null) 
			return mdbDebug.Pause();
		return 0;
	}

	/**  Continues the debugger session */
	public int continueSession() {
		if (mdbDebug != null) 
			return mdbDebug.Continue();
		return 0;
	}
	
	public long getDebuggerPC() {
		if (mdbDebug != null) {
			// The PC is read only while halted; in any other state, or without a debugger, 0 is
			// returned.
			if (state == ToolEvent.EVENTS.HALT) 
				return mdbDebug.GetPC(); 
		}
		return 0;		
	}
/**  SyncHotProjectData - syncs the Assembly Session, and Debugger objects per project */
	private boolean SyncHotProjectData(Project project) {
		if (project == null)
			return false;
		
		// Detach from the debugger
		if (mdbDebug != null)
            ((Subject) mdbDebug).Detach(this, null);
		mdbSession = null;
		mdbDebug = null;
				
		// use the AssemblyProvider to get the project assembly
		AssemblyProvider assemblyProvider = project.getLookup().lookup(
				AssemblyProvider.class);
		if (assemblyProvider != null) {
			mdbSession = assemblyProvider.getAssembly();
			if (mdbSession != null) {
                
                // SharedData gets the new assembly only when one exists; otherwise it keeps the
                // previous one.
                sharedData = SharedData.getSingletonObject();
				sharedData.setAssembly(mdbSession);

                // get the Debugger object to track debugger events
                mdbDebug = mdbSession.getLookup().lookup(Debugger.class);
                if (mdbDebug != null)
                    mdbDebug.Attach(this, null);

                
            }
		}
		// True whenever the project is non-null, even if no assembly or debugger was found.
		return true;
	}
	
/****************************
 * Hookup the Property Listener 
 ***************************/	
	/** Adds a property change listener to track session debugger state changes */
	public static void addPropertyChangeListener( PropertyChangeListener l ) {
		getEventHandler().pcs.addPropertyChangeListener(l); 
	}
	/** Removes a property change listener */	
	public static void removePropertyChangeListener( PropertyChangeListener l ) {
		getEventHandler().pcs.removePropertyChangeListener(l); 
	}
	private synchronized void firePropertyChanges(PropertyChangeEvent evt) {
		// Iterates over an array copy of the listeners, so a listener may add or remove listeners
		// during dispatch.
		for (PropertyChangeListener pcl : pcs.getPropertyChangeListeners()) {
			if (pcl != null)
				pcl.propertyChange(evt);
		}
	}

/***************************************************
 * Property change events
 * ************************************************/
	/** PropertyChangeEvent monitors for a change of the hot project */
	public void propertyChange(PropertyChangeEvent evt) {
		// only the hot project change events are handled and passed along
		// to all interested PropertyChangeListeners
		if (evt != null && (evt.getPropertyName().compareToIgnoreCase("hot.project") == 0)) {
			// Resyncs only when the source is a HotProject, but the event is forwarded to
			// listeners either way.
			Object obj = evt.getSource();
			if (obj instanceof HotProject) 
				SyncHotProjectData(((HotProject)obj).getHotProject());
			firePropertyChanges(evt);
		}
	}
}
