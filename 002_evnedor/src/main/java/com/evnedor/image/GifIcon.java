/*
 * Builds an image icon from a URL when the source contains "://" and from a local file path
 * otherwise. It then reads the same source again with the first GIF ImageReader that ImageIO
 * returns, to count its frames. The icon and the frame count come from two separate reads of the
 * source.
 */
package com.evnedor.image;

import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

/**
 * GIF изображение, анимированное при отрисовке, с числом его кадров.
 */
public class GifIcon extends ImageIcon {

  private final int frameCount;

  /**
   * @param src локальный путь или ссылка на gif-изображение
   */
  public GifIcon ( final String src ) throws Exception {
    super ( src.contains ( "://" ) ? new URL ( src ) : new File ( src ).toURI ().toURL () );
    final ImageReader reader = ImageIO.getImageReadersByFormatName ( "gif" ).next ();
    // The constructor's super call must come first, so the source is resolved again here for the
    // frame count.
    final ImageInputStream stream = ImageIO.createImageInputStream ( src.contains ( "://" ) ? new URL ( src ).openStream () : new File ( src ) );
    try {
      reader.setInput ( stream );
      // Passing true makes the reader scan the whole stream to find the exact count.
      frameCount = reader.getNumImages ( true );
    } finally {
      // Runs even if counting throws, so the reader and the stream are always released.
      reader.dispose ();
      stream.close ();
    }
  }

  public int getFrameCount () {
    return frameCount;
  }

}
