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
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

    public Builder(Context aContext)
    {
        mContext = aContext;
    }

    /**
     * The API is dropped, and build does not require one, unlike Play services, whose builder
     * rejects a client with no API added.
     */
    public Builder addApi(Object aApi)
    {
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
        return new GoogleApiClient(mContext, mCallbacks);
    }
}

private final Context mContext;
private final List<ConnectionCallbacks> mCallbacks;
private boolean mConnected;

private GoogleApiClient(Context aContext, List<ConnectionCallbacks> aCallbacks)
{
    mContext = aContext;
    mCallbacks = aCallbacks;
}

public Context getContext()
{
    return mContext;
}

public void connect()
{
    // Connecting here always succeeds, with a null connection hint.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
        @Override
        public void run()
        {
            if (!mConnected)
            {
                mConnected = true;
                for (ConnectionCallbacks aCallbacks : mCallbacks)
                    aCallbacks.onConnected(null);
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
