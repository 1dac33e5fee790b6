// Stand-in for MPLAB X's API, which the host supplies at run time; it works over the simulated target of stubs/.
package com.microchip.mplab.mdbcore.debugger;

import com.microchip.mplab.util.observers.Observer;
import com.microchip.mplab.util.observers.Subject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The session's debugger: halting or continuing the target tells every observer. */
public class Debugger implements Subject {

    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private final long pc;

    public Debugger(long pc) {
        this.pc = pc;
    }

    @Override
    public void Attach(Observer observer, Object tag) {
        observers.add(observer);
    }

    @Override
    public void Detach(Observer observer, Object tag) {
        observers.remove(observer);
    }

    public int Pause() {
        return notify(ToolEvent.EVENTS.HALT);
    }

    public int Continue() {
        return notify(ToolEvent.EVENTS.RUN);
    }

    public long GetPC() {
        return pc;
    }

    private int notify(ToolEvent.EVENTS event) {
        for (Observer observer : observers) {
            observer.Update(new ToolEvent(event));
        }
        return 0;
    }
}
