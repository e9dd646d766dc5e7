package counter;

/**
 * A small program for the tests to count: its main calls work and factorial once per round.
 */
public class Target {

    /**
     * Runs as many rounds as the first argument says and prints each result
     */
    public static void main(String[] args) {
        int rounds = Integer.parseInt(args[0]);
        for (int i = 0; i < rounds; i++) {
            System.out.println("work " + i + " = " + work(i));
            System.out.println("factorial " + (i + 2) + " = " + factorial(i + 2));
        }
    }

    /**
     * Sums the numbers up to ten times n, so each call runs longer than the last
     */
    public static int work(int n) {
        int sum = 0;
        for (int k = 0; k <= n * 10; k++) {
            sum += k;
        }
        return sum;
    }

    /**
     * Calls itself n - 1 times
     */
    public static int factorial(int n) {
        return n <= 1 ? 1 : n * factorial(n - 1);
    }

    /**
     * Never called
     */
    public static void unused() {
    }
}
