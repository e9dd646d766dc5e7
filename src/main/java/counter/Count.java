/*
 * Launches the program named on the command line in a separate debuggee JVM and reports how many
 * single-step events one chosen method produces per call. main parses the options, checks in this
 * JVM that the class and method can be loaded, and joins the remaining arguments into the target's
 * command line. generateTrace launches the target through the command-line launching connector
 * with this JVM's classpath. It registers an EventThread before resuming the target and pipes the
 * target's output back. It waits for the event thread and both stream threads to finish before
 * closing the report writer.
 */
package counter;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Example how to generate a trace from JDIs
 *
 */

public class Count {

    /**
     *  Parses the command line and starts the instruction count
     */
    public static void main(String[] args) throws Exception {

        // Fewer than three arguments cannot hold "-method", its name and a main class, so only the
        // usage is printed.
        if (args.length >= 3) {

            //tracing Name
            String fullyQualifiedMethodName = null;
            // The report writer
            PrintWriter writer = new PrintWriter(System.out);

            // Each option branch consumes its flag and its value, moving i forward by two before
            // continuing.
            int i = 0;
            // Options must come before the main class, because the first argument without a
            // dash starts the target's command line. Running out of arguments prints the usage.
            while (i < args.length) {
                if (args[i].equals("-method")) {
                    // The method is checked in this JVM, so its class must also be on this tool's
                    // own classpath.
                    fullyQualifiedMethodName = args[++i];
                    i++;
                    try {
                        // A name without a dot makes substring fail; that exception reaches the
                        // same catch and is reported as "not found".
                        checkMethodExists(fullyQualifiedMethodName);
                    } catch (Exception ex) {
                        System.out.println("method " + fullyQualifiedMethodName + " not found");
                        System.out.println("Chceck the method name or the classpath");
                        printUsage();
                        return;
                    }
                    continue;
                }

                if (args[i].equals("-file")) {
                    // The report then goes to this file instead of standard output; generateTrace
                    // closes the writer when tracing ends.
                    writer = new PrintWriter(new FileWriter(args[++i]));
                    i++;
                    continue;
                }

                // A dash argument that is neither -method nor -file falls through to the else
                // branch and prints the usage.
                if (!args[i].startsWith("-")) {
                    if (fullyQualifiedMethodName == null) {
                        System.out.println("missing method");
                        printUsage();
                        return;
                    }
                    String mainClassName = args[i];
                    try {
                        checkClassExists(mainClassName);
                    } catch (Exception ex) {
                        System.out.println("class " + mainClassName + " not found");
                        System.out.println("Chceck the class name or the classpath");
                        printUsage();
                        return;
                    }

                    // For example, "-method a.B.m Main x y" yields "Main x y " with a trailing
                    // space, which becomes the connector's "main" value.
                    StringBuilder mainArgsBuilder = new StringBuilder();
                    for (; i < args.length; i++) {
                        mainArgsBuilder.append(args[i]).append(" ");
                    }
                    generateTrace(fullyQualifiedMethodName, mainArgsBuilder.toString(), writer);
                    return;
                } else {
                    printUsage();
                    return;
                }
            }
            // Reached when the options use up every argument without naming a main class.
            printUsage();

        } else {
                printUsage();
        }

    }

    /**
     * Splits at the last dot, so "pkg.Cls.run" gives class "pkg.Cls" and method "run". getMethods
     * lists only public methods, inherited ones included, and parameter types are ignored, so any
     * overload with that name passes.
     */
    private static void checkMethodExists(String fullyQualifiedMethodName) throws Exception {
        final int dotIndex = fullyQualifiedMethodName.lastIndexOf('.');
        final String className = fullyQualifiedMethodName.substring(0, dotIndex);
        final String methodName = fullyQualifiedMethodName.substring(dotIndex + 1);

        // Class.forName loads and initializes the class in this JVM, so its static initializers
        // run here before the target is launched.
        final Class<?> klass = Class.forName(className);
        for (Method method : klass.getMethods()) {
            if (method.getName().equals(methodName)) {
                return;
            }
        }
        throw new RuntimeException("method " + methodName + " not found in class " + className);
    }

    /**
     * Only the exception matters here; main ignores the returned class.
     */
    private static Class<?> checkClassExists(String className) throws Exception {
        return Class.forName(className);
    }

    /**
     *  Indicates how to use the main function
     */
    private static void printUsage() {
        System.out.println("Usage: java <JVM options> counter.Count -method <fully qualified method name> [-file <fileName>] <main class> <main class arguments>");
        System.out.println("JVM options: Java virtual machine options such as -cp. make sure to include counter.jar");
        System.out.println("fully qualified method name: the name of the method whose instructions are counted");
        System.out.println("file: the name of the file to store the output report. Otherwise, System.out is used");
        System.out.println("main class: the entrypoint of the main application");
        System.out.println("main class arguments: arguments to the main application");
        System.out.println("Note that without counting the command should be: java <JVM options> <main class> <main class arguments>");
    }

    /**
     *  Generate instruction count pre method exit
     */
    static void generateTrace(String fullyQualifiedMethodName, String mainArgs, PrintWriter writer) throws Exception {

        LaunchingConnector connector = findLaunchingConnector();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        connectorArguments(arguments, mainArgs);
        // The launched VM starts suspended, which is the connector's default. Nothing runs in the
        // target until vm.resume below.
        VirtualMachine vm = connector.launch(arguments);

        EventThread eventThread = new EventThread(vm, fullyQualifiedMethodName, writer);
        Process process = vm.process();

        // The class-prepare request must be enabled before the target resumes, or the load of the
        // traced class could pass unseen.
        eventThread.setEventRequests();
        eventThread.start();

        // These threads drain the target's error and output pipes into this process's streams;
        // unread pipes could fill and stall the target.
        StreamRedirectThread errThread = new StreamRedirectThread("error reader", process.getErrorStream(), System.err);
        StreamRedirectThread outThread = new StreamRedirectThread("output reader", process.getInputStream(), System.out);

        //redirecting outputs of spawned process
        errThread.start();
        outThread.start();

        // start execution
        vm.resume();

        // waiting for the eventThread to finish and then the stream threads
        try {
            // The event thread ends once the VM disconnects; the stream threads are joined
            // afterwards so the target's last output is copied before the writer closes.
            eventThread.join();
            errThread.join();
            outThread.join();
        } catch (InterruptedException exc) {
            // we don't interrupt
        }

        //closing the trace file
        writer.close();
    }

    /**
     * Get the com.sun.jdi.CommandLineLaunch connector
     *
     * @return LaunchingConnetor
     */
    public static LaunchingConnector findLaunchingConnector() {
        // The connector is chosen by its name from every connector known to JDI's virtual machine
        // manager; if none matches, an Error is thrown.
        List<Connector> connectors = Bootstrap.virtualMachineManager().allConnectors();
        for (Connector connector : connectors) {
            if (connector.name().equals("com.sun.jdi.CommandLineLaunch")) {
                return (LaunchingConnector) connector;
            }
        }

        throw new Error("No launching connector");
    }

    /**
     * Set the main class and the classpath option in the connector
     *
     */
    public static void connectorArguments(Map<String, Connector.Argument> arguments, String mainArgs) {

        try {
            // "main" carries the main class followed by its arguments, and "options" carries JVM
            // options for the launched VM.
            Connector.Argument mainArg = arguments.get("main");
            Connector.Argument optionArg = arguments.get("options");

            mainArg.setValue(mainArgs);

            // The target gets this JVM's own classpath, so it resolves the same classes that
            // checkMethodExists and checkClassExists found.
            String cp = System.getProperty("java.class.path");
            optionArg.setValue("-cp " + cp);
        } catch (NullPointerException exc) {
            // If the connector lacks either argument, get returns null and setValue throws; that
            // case is turned into an Error.
            exc.printStackTrace();
            throw new Error("Bad launching connector");
        }
    }
}
