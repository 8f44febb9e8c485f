package com.evnedor.printscreen;

import com.alee.graphics.strokes.CompositeStroke;
import com.alee.graphics.strokes.ShapeStroke;
import com.alee.graphics.strokes.TextStroke;
import com.alee.graphics.strokes.ZigzagStroke;
import com.evnedor.utils.Utils;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

/**
 * Типы линий.
 *
 */
public enum StrokeType {
  
  line,
  dash,
  outline,
  zigzag,
  shape,
  text;
  
  /**
   * Получение линии заданного типа со стандартными параметрами.
   *
   * @param strokeType тип линии
   * @return соответствующая описанному типу линия
   */
  public static Stroke getDefaultStroke ( final StrokeType strokeType ) {
    // Each type uses only its own parameters from this set. For example, dash draws 3 px on and 3
    // px off at width 1.
    return getStroke ( strokeType,
            1, // width
            new float[] { 3.0f, 3.0f }, // dash
            3, // widthOutline
            3, // amplitude
            3, // wavelenght
            new Shape[] { new Ellipse2D.Float ( 0, 0, 3, 3 ) }, // shape
            6, // shapeAdvance
            "Text stroke", // text
            Utils.DEFAULT_FONT, // font
            false, // stretchToFill
            true // repeat
    );
  }
  
  /**
   * Получение контура для заданного типа и параметров
   *
   * @param strokeType     тип линии
   * @param width          ширина линии
   * @param dash           штрихование
   * @param widthOutline   ширина контура
   * @param amplitude      амплитуда зигзага
   * @param wavelenght     длина зигзага
   * @param shape          изображаемая фигура
   * @param shapeAdvance   расстояние между фигурами
   * @param text           текст, рисуемый вдоль линии
   * @param font           шрифт для текста
   * @param stretchToFill  растягивание текста по длине линии
   * @param repeat         повторять ли текст вдоль линии
   * @return созданная линия
   */
  public static Stroke getStroke ( final StrokeType strokeType, final float width, final float[] dash,
                                   final float widthOutline, final float amplitude, final float wavelenght,
                                   final Shape[] shape, final float shapeAdvance, final String text,
                                   final Font font, final boolean stretchToFill, final boolean repeat ) {
    // A null strokeType throws NullPointerException.
    switch ( strokeType ) {
      case line:
        return createSimpleStroke ( width );
      case dash:
        // The dash phase is 0, so the pattern starts with a drawn segment. With JOIN_ROUND the
        // miter limit of 1.0 has no effect.
        return new BasicStroke ( width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, dash, 0.0f );
      case outline:
        // Combines a stroke of width widthOutline with one of width width.
        return new CompositeStroke ( createSimpleStroke ( widthOutline ), createSimpleStroke ( width ) );
      case zigzag:
        return new ZigzagStroke ( createSimpleStroke ( width ), amplitude, wavelenght );
      case shape:
        return new ShapeStroke ( shape, shapeAdvance );
      case text:
        // A leading space is added, so "Text stroke" becomes " Text stroke". When repeated,
        // consecutive copies are separated by a space.
        return new TextStroke ( " " + text, font, stretchToFill, repeat );
      default:
        // Reached only by constants that have no case above.
        return createSimpleStroke ( width );
    }
  }
  
  /**
   * Получение стандартной линии для рисования по ее ширине.
   *
   * @param width ширина линии
   * @return стандартная линия заданной ширины
   */
  private static BasicStroke createSimpleStroke ( final float width ) {
    // Round caps and joins give line ends and corners a rounded shape.
    return new BasicStroke ( width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f );
  }
}
