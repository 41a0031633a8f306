package com.e1c.mobile;

import android.view.LayoutInflater;

/**
 * Поле ввода платформы
 */
public class UIEdit
{
static LayoutInflater sInflater;
}
