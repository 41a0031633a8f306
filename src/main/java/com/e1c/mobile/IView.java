package com.e1c.mobile;

/**
 * Представление платформы. Реализуется наследниками ViewGroup.
 */
public interface IView
{
}
