// Stand-in for Google Play services' client: a result handed to its callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R>
{
private final R mResult;

public PendingResult(R aResult)
{
    mResult = aResult;
}

public void setResultCallback(final ResultCallback<? super R> aCallback)
{
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
        @Override
        public void run()
        {
            aCallback.onResult(mResult);
        }
    });
}
}
