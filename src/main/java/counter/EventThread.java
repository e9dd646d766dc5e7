/*
 * Consumes JDI events from the launched VM on its own thread and counts single-step events during
 * each outermost call of one method. Count calls setEventRequests, starts the thread and then
 * resumes the VM. When the traced class is prepared, entry and exit requests are added for it,
 * plus a disabled step request on the loading thread. Entry and exit handlers track call depth,
 * enable stepping for the outermost call and add its count to a running total. The death event
 * prints the average, and the disconnect event ends the loop.
 */
package counter;

import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.StepRequest;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

/**
 * An extension of Thread to read events from the target process.
 *
 */
public class EventThread extends Thread {

    private final VirtualMachine vm; // Running VM
    private final PrintWriter writer;
    /**
     * Both come from splitting the fully qualified name at its last dot, as Count does.
     */
    private final String className;
    private final String methodName;

    /**
     * Both event loops run while this is true; only vmDisconnectEvent clears it.
     */
    private boolean connected = true; // Connected to VM
    /**
     * Set by vmDeathEvent so the disconnect message is skipped after a normal exit.
     */
    private boolean vmDied = false; // VMDeathEvent has occurred

    /**
     * Constructor *
     */
    EventThread(VirtualMachine vm, String fullyQualifiedMethodName, PrintWriter writer) {
        super("event-handler");
        this.vm = vm;
        this.writer = writer;

        // disassembing the full name
        final int dotIndex = fullyQualifiedMethodName.lastIndexOf('.');
        this.className = fullyQualifiedMethodName.substring(0, dotIndex);
        this.methodName = fullyQualifiedMethodName.substring(dotIndex + 1);
    }

    /**
     * Run the event handling thread. As long as we are connected, get event
     * sets off the queue and dispacth the events within them.
     */
    @Override
    public void run() {
        EventQueue queue = vm.eventQueue();
        while (connected) {
            try {
                // remove blocks until the next event set arrives; an interrupt simply retries the
                // loop.
                EventSet eventSet = queue.remove();
                EventIterator it = eventSet.eventIterator();
                while (it.hasNext()) {
                    handleEvent(it.nextEvent());
                }
                // Resuming releases any thread that the set's suspend policy stopped, such as the
                // thread that loaded a class.
                eventSet.resume();
            } catch (InterruptedException exc) {
                // Ignore
            } catch (VMDisconnectedException discExc) {
                // After the connection drops, handleDisconnectedException keeps draining until the
                // disconnect event clears connected.
                handleDisconnectedException();
                break;
            }
        }
    }

    /**
     * Create the desired event requests, and enable them so that we will get
     * events.
     */
    void setEventRequests() {
        EventRequestManager mgr = vm.eventRequestManager();
        // No class filter is set, so every class load in the target arrives here. Suspending only
        // the loading thread holds it until the new requests are in place.
        ClassPrepareRequest classPrepareRequest = mgr.createClassPrepareRequest();
        classPrepareRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        classPrepareRequest.enable();
    }

    /**
     * Dispatch incoming events
     */
    private void handleEvent(Event event) {
        if (event instanceof ClassPrepareEvent) {
            classPrepareEvent((ClassPrepareEvent) event);
        } else if (event instanceof MethodEntryEvent) {
            methodEntryEvent((MethodEntryEvent) event);
        } else if (event instanceof MethodExitEvent) {
            methodExitEvent((MethodExitEvent) event);
        } else if (event instanceof StepEvent) {
            stepEvent((StepEvent) event);
        } else if (event instanceof VMStartEvent) {
            vmStartEvent((VMStartEvent) event);
        } else if (event instanceof VMDeathEvent) {
            vmDeathEvent((VMDeathEvent) event);
        } else if (event instanceof VMDisconnectEvent) {
            vmDisconnectEvent((VMDisconnectEvent) event);
        } else {
            // Any event type not listed here stops the event thread with an Error.
            throw new Error("Unexpected event type");
        }
    }

    /***
     * A new class has been loaded. If it is the traced class, request method
     * entry/exit events for it and prepare the step request used for counting.
     */
    private void classPrepareEvent(ClassPrepareEvent event) {
        ReferenceType klass = event.referenceType();
        if (klass.name().equals(className)) {
            writer.println("loaded Class " + klass.name());
            List<Method> methods = klass.methodsByName(methodName);
            // Only the first method with this name is printed. Entry and exit are matched by name
            // alone, so every overload with that name is counted.
            Method method = methods.get(0);

            writer.println("trapping calls to " + method.toString());

            EventRequestManager mgr = vm.eventRequestManager();
            MethodEntryRequest methodEntryRequest = mgr.createMethodEntryRequest();
            // The filter limits events to methods of the traced class, but every method in it
            // still produces events; the handlers keep only the matching name.
            methodEntryRequest.addClassFilter(klass);
            methodEntryRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
            methodEntryRequest.enable();

            MethodExitRequest methodExitRequest = mgr.createMethodExitRequest();
            methodExitRequest.addClassFilter(klass);
            methodExitRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
            methodExitRequest.enable();

            // Binds stepping to the thread that loaded the class. STEP_MIN with STEP_INTO steps
            // into callees, so their steps count too. The request starts disabled, and
            // SUSPEND_NONE lets the thread keep running on each step.
            stepRequest = mgr.createStepRequest(event.thread(), StepRequest.STEP_MIN, StepRequest.STEP_INTO);
            stepRequest.setSuspendPolicy(EventRequest.SUSPEND_NONE);
            // Removing the class-prepare request stops further class events once the traced class
            // is found.
            mgr.deleteEventRequest(event.request());                        
        }
    }

    /**
     * count holds step events of the current outermost call, numCounts the outermost calls begun,
     * total the sum of finished counts, and depth the nesting of calls by the method name.
     */
    private long count = 0;
    private int numCounts = 0;
    private BigDecimal total = BigDecimal.ZERO;
    private int depth = 0;
    private StepRequest stepRequest;

    /**
     * Handle MethodExitEvent
     *
     * @param event MethodExitEvent
     */
    private void methodExitEvent(MethodExitEvent event) {
        if (event.method().name().equals(methodName)) {
            // For recursion a→a, depth goes 0→1→2→1→0, and only the final return to 0 stops
            // stepping and records the count.
            depth--;
            if (depth == 0) {
                stepRequest.disable();
                writer.println("Instruction Count: " + count);
                total = total.add(new BigDecimal(count));
            }
        }
    }

    /**
     * Handle MethodEntryEvent
     *
     * @param event MethodEntryEvent
     */
    private void methodEntryEvent(MethodEntryEvent event) {
        if (event.method().name().equals(methodName)) {
            depth++;
            if (depth == 1) {
                // numCounts grows on entry, so a call still running when the VM dies adds to
                // numCounts but not to total.
                numCounts++;
                count = 0;
                stepRequest.enable();
            }
        }
    }

    /**
     * Handle StepEvent
     *
     * @param event StepEvent
     */
    private void stepEvent(StepEvent event) {
        // Each step event adds one while the request is enabled.
        count++;
    }

    /**
     * The application being debugged has been disconnected
     */
    synchronized void handleDisconnectedException() {
        // Synchronized on this thread object. Only death and disconnect events are handled here;
        // everything else in a set is dropped before the set is resumed.
        EventQueue queue = vm.eventQueue();
        while (connected) {
            try {
                EventSet eventSet = queue.remove();
                Event event;
                EventIterator iter = eventSet.eventIterator();
                while (iter.hasNext()) {
                    event = iter.nextEvent();
                    if (event instanceof VMDeathEvent) {
                        vmDeathEvent((VMDeathEvent) event);
                    } else if (event instanceof VMDisconnectEvent) {
                        vmDisconnectEvent((VMDisconnectEvent) event);
                    }
                }
                eventSet.resume();
            } catch (InterruptedException exc) {
                // Ignore
            }
        }
    }

    private void vmStartEvent(VMStartEvent event) {
        writer.println("-- VM Started --");
    }

    public void vmDeathEvent(VMDeathEvent event) {
        vmDied = true;

        // The average is total over numCounts, the number of outermost calls; with none it is 0.
        writer.println("Average number of instructions for method "
                + className + "." + methodName
                + " is " + (numCounts == 0 ? total : total.divide(new BigDecimal(numCounts), MathContext.DECIMAL64))
                + " from " + numCounts + " experiments");

        writer.println("-- The application exited --");
    }

    public void vmDisconnectEvent(VMDisconnectEvent event) {
        connected = false;
        if (!vmDied) {
            writer.println("-- The application has been disconnected --");
        }
    }
}
