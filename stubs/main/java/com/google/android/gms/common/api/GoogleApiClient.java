// Stand-in for Google Play services' client: connects at once, calling back on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
public interface ConnectionCallbacks
{
    void onConnected(Bundle aConnectionHint);

    void onConnectionSuspended(int aCause);
}

public interface OnConnectionFailedListener
{
    void onConnectionFailed(ConnectionResult aResult);
}

public static class Builder
{
    private final List<Object> mApis = new ArrayList<>();
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

    public Builder(Context aContext)
    {
    }

    public Builder addApi(Object aApi)
    {
        mApis.add(aApi);
        return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks aCallbacks)
    {
        mCallbacks.add(aCallbacks);
        return this;
    }

    // The stand-in never fails to connect, so the listener is never called.
    public Builder addOnConnectionFailedListener(OnConnectionFailedListener aListener)
    {
        return this;
    }

    public GoogleApiClient build()
    {
        return new GoogleApiClient(mApis, mCallbacks);
    }
}

private final List<Object> mApis;
private final List<ConnectionCallbacks> mCallbacks;
private boolean mConnected;

private GoogleApiClient(List<Object> aApis, List<ConnectionCallbacks> aCallbacks)
{
    mApis = aApis;
    mCallbacks = aCallbacks;
}

public boolean hasApi(Object aApi)
{
    return mApis.contains(aApi);
}

public void connect()
{
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
        @Override
        public void run()
        {
            if (!mConnected)
            {
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks)
                    callbacks.onConnected(null);
            }
        }
    });
}

public void disconnect()
{
    mConnected = false;
}

public boolean isConnected()
{
    return mConnected;
}
}
