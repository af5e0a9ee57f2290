/*
 * Tests NativeLocationHelper against Robolectric's ShadowLocationManager. simulate lets one update
 * interval pass on the main looper and injects a GPS fix, and the listener queues each TcyLocation
 * with the thread it arrived on. next takes one within five seconds and checks that it came off
 * another thread, and updatesRunning tells whether GPS updates are requested.
 */
package ct.tcy.location.andr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import ct.tcy.location.TcyLocation;
import ct.tcy.location.TcyLocationConfig;
import ct.tcy.location.TcyLocationData;
import ct.tcy.location.TcyLocationListener;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class NativeLocationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
    // each fix that the listener gets, with the thread that it gets it on
    private final BlockingQueue<Object[]> fixes = new LinkedBlockingQueue<Object[]>();
    private final TcyLocationListener listener = location -> fixes.add(new Object[] {Thread.currentThread(), location});

    @Before
    public void setUp() {
        // The helper is a static singleton, so it is cleared to keep a helper or listener from an
        // earlier test out of this one.
        NativeLocationHelper._instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void simulate(double latitude, double longitude) {
        // fixes closer together than the update interval are not delivered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TcyLocationConfig.getInterval()));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        // Idling again runs anything the delivery posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TcyLocation next() throws InterruptedException {
        // poll gives null after five seconds, and reading fix[0] then throws, so a missing fix
        // fails the test.
        Object[] fix = fixes.poll(5, TimeUnit.SECONDS);
        assertNotSame(Thread.currentThread(), fix[0]);
        return (TcyLocation) fix[1];
    }

    private boolean updatesRunning() {
        return !locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void fixReachesListenerOnItsOwnThreadAndIsKept() throws Exception {
        // With isHighLevel false, one good fix ends the updates, and the fix is also left in
        // TcyLocationData.
        NativeLocationHelper.getInstance(app).addTcyLocationListener(listener, false);
        assertTrue(updatesRunning());
        simulate(30.25, 120.16);
        TcyLocation location = next();
        assertEquals("false 30.25 120.16", location.isError() + " " + location.getLatitude() + " " + location.getLongitude());
        assertSame(location, TcyLocationData.getTcyLocation());
        assertFalse(updatesRunning());
    }

    @Test
    public void startsWithNoUpdatesWhileLocationIsOff() {
        // With location off, adding a listener registers no request at all.
        locationManager.setLocationEnabled(false);
        NativeLocationHelper.getInstance(app).addTcyLocationListener(listener, true);
        assertFalse(updatesRunning());
    }

    @Test
    public void failedFixesComeAsErrorsAndStopUpdatesAtTheForbidNumber() throws Exception {
        // forbid_number is 2 in the application's meta-data. A fix at 0, 0 comes as an error, and
        // updates keep running after the first error and stop after the second.
        Bundle metaData = new Bundle();
        metaData.putInt("forbid_number", 2);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        NativeLocationHelper.getInstance(app).addTcyLocationListener(listener, true);
        simulate(0, 0);
        TcyLocation location = next();
        assertEquals("true 定位信息获取不成功", location.isError() + " " + location.getErrorInfo());
        assertTrue(updatesRunning());
        simulate(0, 0);
        assertTrue(next().isError());
        assertFalse(updatesRunning());
    }

    @Test
    public void lateListenerGetsLastFixAtOnceAndRemovedListenerHearsNoMore() throws Exception {
        NativeLocationHelper helper = NativeLocationHelper.getInstance(app);
        // With isHighLevel true, updates keep running after a fix.
        helper.addTcyLocationListener(listener, true);
        simulate(1, 2);
        TcyLocation first = next();
        assertTrue(updatesRunning());
        BlockingQueue<TcyLocation> late = new LinkedBlockingQueue<TcyLocation>();
        helper.addTcyLocationListener(late::add, false);
        // The late listener gets the kept fix before add returns, so poll needs no wait.
        assertSame(first, late.poll());

        helper.removeTcyLocationListener(listener);
        // After removal only the late listener hears the next fix; the delta is 0, so the latitude
        // must be exactly 3.
        simulate(3, 4);
        assertEquals(3, late.poll(5, TimeUnit.SECONDS).getLatitude(), 0);
        assertTrue(fixes.isEmpty());
    }
}
