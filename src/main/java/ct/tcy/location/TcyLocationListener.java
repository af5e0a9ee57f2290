/*
 * Callback through which a location result is handed to a caller.
 */
package ct.tcy.location;

public interface TcyLocationListener {
    void onLocationChanged(TcyLocation location);
}
