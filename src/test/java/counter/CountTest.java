/*
 * Tests run Count.main end to end against the Target program and check the report it prints. The
 * run helper swaps System.out for an in-memory buffer during the call, and the counts helper pulls
 * each per-call instruction count out of that text. The tests then check how many calls were
 * reported and what their average is, where the report goes, the messages for bad arguments, how
 * recursion is counted, and the summary for a method that is never called.
 */
package counter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Count.main as a user does, launching Target under the debugger.
 */
class CountTest {

    /**
     * Group 1 captures only the digits of each per-call count.
     */
    private static final Pattern COUNT = Pattern.compile("Instruction Count: (\\d+)");

    /**
     * Runs Count.main with these arguments and returns what it printed on stdout
     */
    private static String run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            Count.main(args);
        } finally {
            // Restored in finally so a failing main cannot leave later tests printing into this
            // buffer.
            System.setOut(stdout);
        }
        return captured.toString();
    }

    /**
     * The instruction counts of a report, in order
     */
    private static List<Long> counts(String report) {
        List<Long> counts = new ArrayList<>();
        Matcher matcher = COUNT.matcher(report);
        while (matcher.find()) {
            counts.add(Long.parseLong(matcher.group(1)));
        }
        return counts;
    }

    @Test
    void countsEachCallOnStdoutWithTheTargetsOutput() throws Exception {
        // Three rounds call work with n set to 0, 1 and 2, so the last line is work 2 = 210, the
        // sum of 0 to 20.
        String out = run("-method", "counter.Target.work", "counter.Target", "3");

        assertTrue(out.contains("work 2 = 210"), out);
        List<Long> counts = counts(out);
        assertEquals(3, counts.size(), out);
        BigDecimal total = BigDecimal.ZERO;
        for (long count : counts) {
            assertTrue(count > 0, out);
            total = total.add(BigDecimal.valueOf(count));
        }
        // DECIMAL64 keeps 16 significant digits, so dividing by 3 gives a result even when the
        // quotient does not terminate.
        BigDecimal average = total.divide(BigDecimal.valueOf(3), MathContext.DECIMAL64);
        assertTrue(out.contains("Average number of instructions for method counter.Target.work is "
                + average + " from 3 experiments"), out);
        assertTrue(out.contains("-- The application exited --"), out);
    }

    @Test
    void fileOptionWritesTheReportToTheFile(@TempDir Path dir) throws Exception {
        Path report = dir.resolve("report.txt");
        String out = run("-method", "counter.Target.work", "-file", report.toString(), "counter.Target", "2");

        // Two rounds end with work 1 = 55, the sum of 0 to 10.
        assertTrue(out.contains("work 1 = 55"), out);
        // The target's own output stays on stdout, while the count lines must go only to the file.
        assertFalse(out.contains("Instruction Count"), out);
        String text = Files.readString(report);
        assertEquals(2, counts(text).size(), text);
        assertTrue(text.contains("from 2 experiments"), text);
    }

    @Test
    void badArgumentsAreReported() throws Exception {
        assertTrue(run("-method", "counter.Target.work").startsWith("Usage:"));
        assertTrue(run("-method", "counter.Target.work", "-verbose", "counter.Target").startsWith("Usage:"));
        // The method option placed after the class name is expected to give the missing method
        // message, not usage.
        assertTrue(run("counter.Target", "-method", "counter.Target.work").startsWith("missing method"));
        assertTrue(run("-method", "counter.Target.nothing", "counter.Target", "1")
                .startsWith("method counter.Target.nothing not found"));
        assertTrue(run("-method", "counter.Target.work", "counter.Missing", "1")
                .startsWith("class counter.Missing not found"));
    }

    @Test
    void recursiveCallsCountOnceInTheirOutermostCall() throws Exception {
        // Two rounds make five factorial calls, 2→1 and 3→2→1, but only the two outermost calls
        // are counted.
        String out = run("-method", "counter.Target.factorial", "counter.Target", "2");

        assertEquals(2, counts(out).size(), out);
        assertTrue(out.contains("from 2 experiments"), out);
    }

    @Test
    void methodNeverCalledStillEndsWithTheSummary() throws Exception {
        String out = run("-method", "counter.Target.unused", "counter.Target", "1");

        // With zero calls, the summary still prints an average of 0.
        assertTrue(out.contains("counter.Target.unused is 0 from 0 experiments"), out);
        assertTrue(out.contains("-- The application exited --"), out);
    }
}
