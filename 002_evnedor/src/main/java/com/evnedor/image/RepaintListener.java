package com.evnedor.image;

/**
 * Слушатель событий, сигнализирующих о том, что изображение необходимо
 * перерисовать.
 *
 */
public interface RepaintListener {
  
  /**
   * Carries no details. The receiver repaints whatever it shows.
   */
  public void imageRepaintOccured ();
  
}
