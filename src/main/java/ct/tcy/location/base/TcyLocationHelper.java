/*
 * Abstract base for location sources: a caller registers a listener with a high-level flag and
 * later unregisters it.
 */
package ct.tcy.location.base;

import ct.tcy.location.TcyLocationListener;

public abstract class TcyLocationHelper {
    public abstract void addTcyLocationListener(TcyLocationListener listener, boolean isHighLevel);

    public abstract void removeTcyLocationListener(TcyLocationListener listener);
}
