/*
 * Tracks the type of the active network through the connectivity broadcast and tells the listener
 * only about real changes. The type read in a(Context) is the baseline, so any broadcast that
 * finds the same type is ignored. The listener can be set before or after a(Context). a()
 * unregisters the receiver, and it only has something to remove after a(Context) has run.
 */
package com.alberio.libwswebrtc.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the connectivity broadcast and tells the listener when the active network's type
 * (ConnectivityManager.TYPE_*, -1 for none) changes.
 */
public class NetworkMonitor {
    public interface NetworkChangeListener {
        void onNetTypeChanged(int type);
    }

    private NetworkChangeListener listener;
    private Context context;
    private BroadcastReceiver receiver;
    /**
     * The last type seen, where -1 means no active network. a(Context) sets it first, and after
     * that only the receiver updates it.
     */
    private int netType;

    void a(NetworkChangeListener listener) {
        this.listener = listener;
    }

    void a(Context ctx) {
        // The application context keeps the registration from holding an Activity, and a() reuses
        // it to unregister.
        context = ctx.getApplicationContext();
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        netType = activeType(manager);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int type = activeType(manager);
                // Comparing with the stored type filters out repeats. For example, Wi-Fi to no
                // network gives -1 and one callback, and a second broadcast with no network gives
                // none.
                if (type != netType) {
                    netType = type;
                    if (listener != null) {
                        listener.onNetTypeChanged(type);
                    }
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void a() {
        // The null check lets a() be called repeatedly, or before a(Context), without effect.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private static int activeType(ConnectivityManager manager) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
