/*
 * Holds one location in a static field for the whole process. It is null until first set, and each
 * set replaces it.
 */
package ct.tcy.location;

// holds the last location result
public class TcyLocationData {
    private static TcyLocation tcyLocation;

    public static TcyLocation getTcyLocation() {
        return tcyLocation;
    }

    public static void setTcyLocation(TcyLocation location) {
        tcyLocation = location;
    }
}
