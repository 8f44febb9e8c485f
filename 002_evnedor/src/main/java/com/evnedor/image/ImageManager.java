package com.evnedor.image;

import java.util.HashMap;
import java.util.Map;

/**
 * Управление простыми и анимированными изображениями.
 * Определение анимированных скаченных изображений.
 *
 */
public class ImageManager {
  
  /**
   * Определение, является ли скаченная по ссылке гифка анимированной или нет.
   *
   * @param link ссылка на gif-изображение, в том числе и локальный путь
   * @return <code>true</code> - если анимированное изображение, <code>false</code> в противном случае
   */
  public static boolean isAnimatedGif ( final String link ) {
    try {
      // The second getGifIcon call is served from the cache. Any failure counts as "not animated".
      return getGifIcon ( link ) != null && getGifIcon ( link ).getFrameCount () > 1;
    } catch ( final Throwable e ) {
      return false;
    }
  }
  
  /** Кэш скаченных загруженных гиф-изображений. */
  private static Map<String, GifIcon> gifIconsCache = new HashMap<String, GifIcon> ();
  
  /**
   * Очищение кэша для изображений.
   * {@link #getGifIcon(String)}
   */
  public static void clearGifImagesCache () {
    // Also drops cached failures, so failed sources are tried again.
    gifIconsCache.clear ();
  }
  
  /**
   * Получение загруженной гифки.
   * Если кэш с этой ссылкой есть, то из кэша берется ранее созданный
   * объект, иначе создается новый, помещается в кэш и возвращается.
   *
   * @param src путь к gif-изображению
   * @return созданный объект анимированной гифки, или null, если не удалось создать
   */
  public static GifIcon getGifIcon ( final String src ) {
    // containsKey separates "never tried" from a cached failure, which is stored as null. A failed
    // source is not reloaded until the cache is cleared.
    if ( gifIconsCache.containsKey ( src ) ) {
      return gifIconsCache.get ( src );
    } else {
      try {
        gifIconsCache.put ( src, new GifIcon ( src ) );
      } catch ( final Throwable e ) {
        // Null marks a source that could not be loaded, and is returned from now on.
        gifIconsCache.put ( src, null );
      }
      return gifIconsCache.get ( src );
    }
  }
  
}
