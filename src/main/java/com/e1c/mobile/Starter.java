package com.e1c.mobile;

/**
 * Параметры запуска платформы
 */
public class Starter
{
public static String sTemplatePath;
public static String sDebugUrl;
}
