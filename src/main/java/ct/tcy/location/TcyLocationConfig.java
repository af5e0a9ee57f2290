package ct.tcy.location;

/**
 * Fixed value; tests idle the main looper this long between simulated fixes.
 */
public class TcyLocationConfig {
    // minimum time between location updates, in milliseconds
    private static final long INTERVAL = 2000;

    public static long getInterval() {
        return INTERVAL;
    }
}
