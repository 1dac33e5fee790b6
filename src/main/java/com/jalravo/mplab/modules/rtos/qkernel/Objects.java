/*
 * Walks the kernel's linked list of objects, starting at the symbol qvObjectList, and passes each
 * node to the handler for its kind, which fills a map in the shared singleton data. Each kind
 * keeps a running counter that is handed to its handler and replaced by the returned value, so
 * entries are numbered in list order. update must run before any walk, because it clears every map
 * and resets every counter to 1. getNextObject follows each node's pObjList pointer and returns
 * null at the end of the list or on a read error, which ends the loop.
 */
package com.jalravo.mplab.modules.rtos.qkernel;

import com.microchip.mplab.mdbcore.symbolview.exceptions.SymbolViewException;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolInfo;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.jalravo.mplab.modules.rtos.common.SharedData;

import java.util.Map;

class Objects {
    private SharedData shared_data = SharedData.getSingletonObject();

    private Timers timers = new Timers();
    private int timer_num;

    private EventSets event_sets = new EventSets();
    private int event_num;

    private Mutexes mutexes = new Mutexes();
    private int mutex_num;

    private Semaphores semaphores = new Semaphores();
    private int semaphore_num;

    private Queues queues = new Queues();
    private int queue_num;

    private Pipes pipes = new Pipes();
    private int pipe_num;

    private Publishers publishers = new Publishers();
    private int publisher_num;

    private void handleObject(SymbolInfo obj) {
        // The kind is read from the node's Type member. A value that matches no case is skipped
        // and changes no counter.
        int type = (int) Util.getMemberLongValue(obj, "Type");
        switch (type) {
            case QKernel.xTYPE_TMR:
                // Each handler gets the next free number for its kind and returns the number after
                // the last one it used. Storing that result keeps the numbering continuous across
                // nodes of the same kind.
                timer_num = timers.handleTimer(obj, timer_num);
                break;
            case QKernel.xTYPE_EVT:
                event_num = event_sets.handleEventSet(obj, event_num);
                break;
            case QKernel.xTYPE_MTX:
                mutex_num = mutexes.handleMutex(obj, mutex_num);
                break;
            case QKernel.xTYPE_SEM:
                semaphore_num = semaphores.handleSemaphore(obj, semaphore_num);
                break;
            case QKernel.xTYPE_QUE:
                queue_num = queues.handleQueue(obj, queue_num);
                break;
            case QKernel.xTYPE_PIP:
                pipe_num = pipes.handlePipe(obj, pipe_num);
                break;
            case QKernel.xTYPE_PUB:
                publisher_num = publishers.handlePublisher(obj, publisher_num);
                break;
        }

    }

    /**
     * Returns null when the node's pObjList pointer is zero or when a SymbolViewException is
     * thrown, so a failed read ends the walk in the same way as the end of the list does.
     */
    private SymbolInfo getNextObject(SymbolInfo obj) {
        SymbolViewProvider provider = shared_data.getSymbolViewProvider();

        try {
            SymbolInfo list_tmp = Util.getChildMember(obj, "pObjList");
            provider.readValueInformation(list_tmp);

            if (list_tmp.getIntegalValue() == 0)
                return null;

            // The pointer is resolved against the current program counter taken from the shared
            // data, and the value of the new node is read before it is returned.
            obj = provider.resolveNextLinkedPointerMember(list_tmp, shared_data.getPCCounter());
            provider.readValueInformation(obj);

            return obj;
        } catch (SymbolViewException e) {
            return null;
        }
    }

    void update() {
        SymbolViewProvider provider = shared_data.getSymbolViewProvider();

        Map<Integer, SharedData.TimerInfo> timer_map = shared_data.getTimerMap();
        timer_map.clear();
        // Numbering restarts at 1 on every update, so the map keys for each kind run 1, 2, 3 and
        // so on in list order.
        timer_num = 1;

        Map<Integer, SharedData.EventSetInfo> event_map = shared_data.getEventSetMap();
        event_map.clear();
        event_num = 1;

        Map<Integer, SharedData.MutexInfo> mutex_map = shared_data.getMutexMap();
        mutex_map.clear();
        mutex_num = 1;

        Map<Integer, SharedData.SemaphoreInfo> semaphore_map = shared_data.getSemaphoreMap();
        semaphore_map.clear();
        semaphore_num = 1;

        Map<Integer, SharedData.QueueInfo> queue_map = shared_data.getQueueMap();
        queue_map.clear();
        queue_num = 1;

        Map<Integer, SharedData.PipeInfo> pipe_map = shared_data.getPipeMap();
        pipe_map.clear();
        pipe_num = 1;

        Map<Integer, SharedData.PublisherInfo> publisher_map = shared_data.getPublisherMap();
        publisher_map.clear();
        publisher_num = 1;

        try {

            SymbolInfo obj = Util.getSymbolInfo("qvObjectList");

            if (obj != null) {
                provider.readValueInformation(obj);

                // The walk starts only when the head value is nonzero and differs from the
                // symbol's own address. Otherwise the list is treated as empty and every map stays
                // cleared.
                if ((obj.Address() != obj.getIntegalValue()) && (obj.getIntegalValue() != 0)) {

                    // handle the first object
                    handleObject(obj);

                    // loop through the object list
                    obj = getNextObject(obj);
                    // The head node was handled above, so the loop begins with its successor.
                    while (obj != null) {
                        handleObject(obj);
                        obj = getNextObject(obj);
                    }
                }

            }
        } catch (SymbolViewException e) {
            // symbols not readable right now, just bail
        }

    }
}
