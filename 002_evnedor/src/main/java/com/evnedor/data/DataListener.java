package com.evnedor.data;

/**
 * Актуализация данных об изображениях при возникновении таких событий.
 *
 */
public interface DataListener {
  
	/**
	 * Receives the whole shared ImagesData. It is called after the first load and after each add
	 * or remove made through DataManager.
	 */
	public void dataChanged(ImagesData newData);

}
