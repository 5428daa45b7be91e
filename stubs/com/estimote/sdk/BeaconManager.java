package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.estimote.sdk.utils.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Estimote SDK's BeaconManager (the SDK is not served). There is no Bluetooth
 * scanner here: the service is ready as soon as connect() is called, and the host (a test or the
 * host runner) reports beacons coming into range or going with {@link #reportBeacon} and
 * {@link #reportBeaconGone}. Each report reaches every connected manager: its monitoring listener
 * gets onEnteredRegion / onExitedRegion for the monitored regions whose state changes, and its
 * ranging listener gets onBeaconsDiscovered for every ranged region the beacon belongs to.
 * Listeners are called on the main thread.
 */
public class BeaconManager {

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private static final List<Beacon> beaconsInRange = new ArrayList<Beacon>();
    private static final List<WeakReference<BeaconManager>> managers = new ArrayList<WeakReference<BeaconManager>>();

    private final Context context;
    private MonitoringListener monitoringListener;
    private RangingListener rangingListener;
    private boolean connected;
    /** Monitored regions, each with whether a beacon of it is in range. */
    private final Map<Region, Boolean> monitoredRegions = new HashMap<Region, Boolean>();
    private final Set<Region> rangedRegions = new LinkedHashSet<Region>();

    public BeaconManager(Context context) {
        this.context = context;
    }

    public boolean hasBluetooth() {
        return true;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void connect(final ServiceReadyCallback callback) {
        synchronized (managers) {
            if (!connected) {
                connected = true;
                managers.add(new WeakReference<BeaconManager>(this));
            }
        }
        L.d("beacon service connected for " + context.getPackageName());
        onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    public void startRanging(final Region region) throws RemoteException {
        checkConnected();
        L.d("start ranging " + region);
        synchronized (managers) {
            rangedRegions.add(region);
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                rangeRegion(region);
            }
        });
    }

    public void stopRanging(Region region) throws RemoteException {
        checkConnected();
        L.d("stop ranging " + region);
        synchronized (managers) {
            rangedRegions.remove(region);
        }
    }

    public void startMonitoring(final Region region) throws RemoteException {
        checkConnected();
        L.d("start monitoring " + region);
        synchronized (managers) {
            monitoredRegions.put(region, Boolean.FALSE);
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                monitorRegion(region);
            }
        });
    }

    public void stopMonitoring(Region region) throws RemoteException {
        checkConnected();
        L.d("stop monitoring " + region);
        synchronized (managers) {
            monitoredRegions.remove(region);
        }
    }

    private void checkConnected() throws RemoteException {
        if (!connected) {
            throw new RemoteException("beacon service not connected");
        }
    }

    /**
     * Host side: a beacon (UUID, major, minor) is heard at the given proximity. The beacon stays in
     * range until {@link #reportBeaconGone} is called for it.
     */
    public static void reportBeacon(String uuid, int major, int minor, Utils.Proximity proximity) {
        Beacon beacon = new Beacon(uuid, major, minor, proximity);
        synchronized (managers) {
            removeBeacon(uuid, major, minor);
            beaconsInRange.add(beacon);
        }
        dispatch(beacon);
    }

    /** Host side: the beacon (UUID, major, minor) is out of range. */
    public static void reportBeaconGone(String uuid, int major, int minor) {
        Beacon gone = new Beacon(uuid, major, minor, Utils.Proximity.UNKNOWN);
        synchronized (managers) {
            if (!removeBeacon(uuid, major, minor)) {
                return;
            }
        }
        dispatch(gone);
    }

    private static boolean removeBeacon(String uuid, int major, int minor) {
        for (Iterator<Beacon> it = beaconsInRange.iterator(); it.hasNext(); ) {
            if (it.next().isSameBeacon(uuid, major, minor)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Calls the listeners of every connected manager for the regions the beacon belongs to. */
    private static void dispatch(final Beacon beacon) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (BeaconManager manager : liveManagers()) {
                    manager.deliver(beacon);
                }
            }
        });
    }

    private static List<BeaconManager> liveManagers() {
        List<BeaconManager> live = new ArrayList<BeaconManager>();
        synchronized (managers) {
            for (Iterator<WeakReference<BeaconManager>> it = managers.iterator(); it.hasNext(); ) {
                BeaconManager manager = it.next().get();
                if (manager == null)
                    it.remove();
                else
                    live.add(manager);
            }
        }
        return live;
    }

    private void deliver(Beacon beacon) {
        List<Region> monitored;
        List<Region> ranged;
        synchronized (managers) {
            monitored = new ArrayList<Region>(monitoredRegions.keySet());
            ranged = new ArrayList<Region>(rangedRegions);
        }
        for (Region region : monitored) {
            if (region.matches(beacon))
                monitorRegion(region);
        }
        for (Region region : ranged) {
            if (region.matches(beacon))
                rangeRegion(region);
        }
    }

    private static List<Beacon> beaconsOf(Region region) {
        List<Beacon> beacons = new ArrayList<Beacon>();
        synchronized (managers) {
            for (Beacon beacon : beaconsInRange) {
                if (region.matches(beacon))
                    beacons.add(beacon);
            }
        }
        return beacons;
    }

    /** Enters or exits the monitored region when its state changed. */
    private void monitorRegion(Region region) {
        List<Beacon> beacons = beaconsOf(region);
        boolean inside = !beacons.isEmpty();
        Boolean wasInside;
        synchronized (managers) {
            wasInside = monitoredRegions.get(region);
            if (wasInside == null || wasInside.booleanValue() == inside)
                return;
            monitoredRegions.put(region, inside);
        }
        L.d((inside ? "entered " : "exited ") + region);
        if (monitoringListener != null) {
            if (inside)
                monitoringListener.onEnteredRegion(region, beacons);
            else
                monitoringListener.onExitedRegion(region);
        }
    }

    private void rangeRegion(Region region) {
        synchronized (managers) {
            if (!rangedRegions.contains(region))
                return;
        }
        List<Beacon> beacons = beaconsOf(region);
        L.d("ranged " + region + ": " + beacons);
        if (rangingListener != null)
            rangingListener.onBeaconsDiscovered(region, beacons);
    }

    private static void onMainThread(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() == main) {
            runnable.run();
            return;
        }
        new Handler(main).post(runnable);
    }
}
