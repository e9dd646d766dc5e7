package counter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies everything from an input stream to an output stream until the input ends.
 * It is used to pass the target program's stdout and stderr through to ours.
 */
public class StreamRedirectThread extends Thread {

    private final InputStream in;
    private final OutputStream out;

    /**
     * Constructor
     *
     * @param name the name of the thread
     * @param in the stream to read from
     * @param out the stream to write to, left open
     */
    StreamRedirectThread(String name, InputStream in, OutputStream out) {
        super(name);
        this.in = in;
        this.out = out;
    }

    /**
     * Copy the input to the output until end of stream, then flush
     */
    @Override
    public void run() {
        try {
            in.transferTo(out);
            out.flush();
        } catch (IOException exc) {
            // The target's pipe closed or our output failed: nothing more to copy.
        }
    }
}
