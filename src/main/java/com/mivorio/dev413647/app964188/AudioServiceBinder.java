package com.mivorio.dev413647.app964188;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services; the bound screen reads the service through serviceRef.
 */
public class AudioServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public AudioServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
