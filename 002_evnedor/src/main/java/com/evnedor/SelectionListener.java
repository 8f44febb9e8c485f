package com.evnedor;

/**
 * Смена выделения на панели изображений.
 */

public interface SelectionListener
{
	/**
	 * Изменилось состояние выбранных элементов.
	 */
	void selectionChanged ();
}
