/*
 * Provides device location through the platform LocationManager as a process-wide singleton and
 * passes each fix to registered TcyLocationListener objects. The first getInstance call reads the
 * forbid_number limit from the app's manifest metadata. It then starts updates on the best enabled
 * fine-accuracy, low-power provider at TcyLocationConfig's interval. Each fix that reaches
 * onLocationChanged becomes a TcyLocation, which is stored in TcyLocationData and in the
 * tcyLocation field and delivered to every listener on its own thread. High-level listeners keep
 * updates running after a successful fix; without them, updates stop after the first success, and
 * failed fixes stop them once the failure count reaches the limit.
 */
package ct.tcy.location.andr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import ct.tcy.location.TcyLocation;
import ct.tcy.location.TcyLocationConfig;
import ct.tcy.location.TcyLocationData;
import ct.tcy.location.TcyLocationListener;
import ct.tcy.location.base.TcyLocationHelper;

import java.util.ArrayList;

public class NativeLocationHelper  extends TcyLocationHelper implements LocationListener {
    private String provider;
    private LocationManager locationManager = null;
    /**
     * Holds the last result built by onLocationChanged. It is null until the first fix and is
     * handed to each listener added afterwards.
     */
    private TcyLocation tcyLocation = null;
    private boolean isForbid = false;
    /**
     * Counts failed fixes over the helper's lifetime and is never reset; updates stop once it
     * reaches forbidMaxNumber.
     */
    private int forbidCount = 0;
    /**
     * Holds every registered listener; high-level ones also appear in listenerHighLevelList.
     */
    private ArrayList<TcyLocationListener> listenerList = new ArrayList<TcyLocationListener>();
    private ArrayList<TcyLocationListener> listenerHighLevelList = new ArrayList<TcyLocationListener>();
    /**
     * Stays 0 when the metadata lookup fails, so the first failed fix stops updates.
     */
    private int forbidMaxNumber;

    static NativeLocationHelper _instance ;
    private  NativeLocationHelper (){

    }

    private NativeLocationHelper(Context context){
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            forbidMaxNumber = appInfo.metaData.getInt("forbid_number");
        } catch (Exception e) {
            e.printStackTrace();
        }
        onStart(context);
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized NativeLocationHelper getInstance(Context context){
        if(_instance==null){
            _instance = new NativeLocationHelper(context);
        }
        return _instance;
    }


    @Override
    public void addTcyLocationListener(TcyLocationListener listener , boolean isHighLevel){
        // High-level listeners re-request updates, which restarts them after onStop. A
        // SecurityException from missing permission, or the lack of a provider, is only printed.
        if (isHighLevel) {
            try {
                locationManager.requestLocationUpdates(provider, TcyLocationConfig.getInterval(), 0, this);
            }catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // A listener first registered as normal and later added as high-level goes only into the
        // high-level list, so it is still notified once per fix.
        if (listenerList != null) {
            if (!listenerList.contains(listener)) {
                addListener(listener , isHighLevel);
                Log.e("LBS_SDK" , "addTcyLocationListener success");
            } else if (isHighLevel && !listenerHighLevelList.contains(listener)) {
                listenerHighLevelList.add(listener);
            }
        }
        // This immediate callback runs on the caller's thread, unlike the per-fix callbacks, and
        // may carry an error result.
        if(tcyLocation != null) {
            //已有定位结果时立即回调
            listener.onLocationChanged(tcyLocation);
        }
    }

    @Override
    public void removeTcyLocationListener (TcyLocationListener listener) {
        // The listener is removed from both lists. Removing the last high-level listener lets the
        // next successful fix stop updates.
        if (listenerList != null) {
            if (listenerList.contains(listener)) {
                listenerList.remove(listener);
                Log.e("LBS_SDK","removeTcyLocationListener success");
            }
        }
        if (listenerHighLevelList != null) {
            if (listenerHighLevelList.contains(listener)) {
                listenerHighLevelList.remove(listener);
                Log.e("LBS_SDK" , "removeHighLevelTcyLocationListener success");
            }
        }
    }

    private void onStop() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
    private void onDestroy() {
        onStop();
        locationManager = null;
        _instance = null;
        Log.e("LBS_SDK" ,"locationClient has destory");
    }

    private void onStart(Context context) {
        // The null check keeps the provider choice and the update registration to a single run.
        if (locationManager == null) {
            Criteria criteria = new Criteria();
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Only enabled providers are considered. If none matches, the provider is null, and
            // the request below fails with an IllegalArgumentException, which is only printed.
            provider = locationManager.getBestProvider(criteria, true);
            try {
                locationManager.requestLocationUpdates(provider, TcyLocationConfig.getInterval(), 0, this);
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void addListener (TcyLocationListener listener ,boolean isHighLevel) {
        listenerList.add(listener);
        if (isHighLevel) {
            listenerHighLevelList.add(listener);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("LBS_SDK" , "location changed");
        tcyLocation = new TcyLocation();

        // A null location, or exactly 0,0, counts as a failure. With forbid_number set to 3, the
        // third failure stops updates, and listeners still receive the error result.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)){
            Log.e("LBS_SDK" , "lbs failed");
            forbidCount++;
            if (forbidCount >= forbidMaxNumber) {
                onStop();
            }
            tcyLocation.setLatitude(0);
            tcyLocation.setLongitude(0);
            tcyLocation.setError(true);
            tcyLocation.setErrorInfo("定位信息获取不成功");
        }else {
            Log.e("LBS_SDK", "lbs succeed");
            // A success stops updates unless a high-level listener is registered; calling
            // addTcyLocationListener with isHighLevel restarts them.
            if (listenerHighLevelList.isEmpty()) {
                onStop();
            }
            tcyLocation.setLatitude(location.getLatitude());
            tcyLocation.setLongitude(location.getLongitude());
            tcyLocation.setError(false);
            tcyLocation.setErrorInfo("");
        }
        // No reverse geocoding happens here, so the address fields are set empty for both
        // outcomes.
        tcyLocation.setAddress("");
        tcyLocation.setCity("");
        tcyLocation.setCountry("");
        tcyLocation.setDistrict("");
        tcyLocation.setProvince("");
        tcyLocation.setStreet("");
        TcyLocationData.setTcyLocation(tcyLocation);

        // Listeners are notified only while the manager exists. The loop reads the list size on
        // each pass, and every thread captures the same result object.
        if (locationManager != null) {
            if (!listenerList.isEmpty()) {
                final TcyLocation result = tcyLocation;
                for (int i = 0 ; i < listenerList.size() ; i++) {
                    final TcyLocationListener tcyLocationListener = listenerList.get(i);
                    // Each listener is called on its own new thread with the result of this fix.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("LBS_SDK","tcyLocationListener changed");
                            tcyLocationListener.onLocationChanged(result);
                        }
                    });
                    thread.start();
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
