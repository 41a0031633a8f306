// Stand-in for the native engine, which is not here: it records every call it gets.
package com.e1c.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The engine's side of the native calls: what NativeLoadLibs answers, whether the engine is
 * loaded, and the log of every native call with its arguments, readable by runs and tests.
 */
public final class NativeEngine
{
public static final class Call
{
    public final String name;
    public final Object[] args;

    Call(String aName, Object[] aArgs)
    {
        name = aName;
        args = aArgs;
    }

    @Override
    public String toString()
    {
        return name + Arrays.deepToString(args).replaceFirst("^\\[", "(").replaceFirst("\\]$", ")");
    }
}

public static final List<Call> sCalls = Collections.synchronizedList(new ArrayList<>());

//What NativeLoadLibs answers
public static volatile boolean sLoads = true;

//NativeLoadLibs has answered true and NativeUnLoadLibs has not been called since
static volatile boolean sLoaded;

private NativeEngine()
{
}

static void record(String aName, Object... aArgs)
{
    Call aCall = new Call(aName, aArgs);
    sCalls.add(aCall);
    System.out.println("engine: " + aCall);
}

public static List<Object[]> calls(String aName)
{
    List<Object[]> aRes = new ArrayList<>();
    synchronized (sCalls)
    {
        for (Call aCall : sCalls)
            if (aCall.name.equals(aName))
                aRes.add(aCall.args);
    }
    return aRes;
}

public static void reset()
{
    sCalls.clear();
    sLoads = true;
    sLoaded = false;
}
}
