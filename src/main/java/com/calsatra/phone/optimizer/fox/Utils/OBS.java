/*
 * Application subclass that records itself in a static field for code with no context of its own,
 * and binds CounterService when the process starts. The binding is asynchronous, so
 * mCounterService is filled only from onServiceConnected and cleared again if the service's
 * process goes away.
 */
package com.calsatra.phone.optimizer.fox.Utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calsatra.phone.optimizer.fox.AppPowerUsage.service.CounterService;
import com.calsatra.phone.optimizer.service.ICounterService;

/**
 * The application. It binds the power-usage counter at start; getCounterService() is null until
 * the counter is bound.
 */
public class OBS extends Application {

    private static OBS instance;
    private ICounterService mCounterService;

    private ServiceConnection mCounterConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCounterService = ICounterService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCounterService = null;
        }
    };

    public static OBS getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the binding and before any other component runs, so getInstance() callers
        // such as DeviceUtils and Utils see a value; it is null until this point.
        instance = this;
        bindService(new Intent(this, CounterService.class), mCounterConnection, Context.BIND_AUTO_CREATE);
    }

    public ICounterService getCounterService() {
        return mCounterService;
    }
}
