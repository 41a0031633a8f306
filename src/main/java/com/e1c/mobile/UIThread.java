package com.e1c.mobile;

/**
 * Поток интерфейса платформы: поток, на котором работает движок
 */
public class UIThread
{
static Thread sThread;

static void start()
{
    sThread = Thread.currentThread();
}

static void exit()
{
    sThread = null;
}
}
