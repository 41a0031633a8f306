/*
 * Clears the tint paint that ContentImage keeps in a static field.
 */
package com.e1c.mobile;

/**
 * Графика платформы
 */
public class GraphicsImpl
{
static void cleanUpStatic()
{
    ContentImage.sTintPaint = null;
}
}
