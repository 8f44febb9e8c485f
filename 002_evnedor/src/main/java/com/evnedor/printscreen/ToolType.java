package com.evnedor.printscreen;

import javax.swing.ImageIcon;

/**
 * Типы рисования.
 *
 */
public enum ToolType {
  
  crop,
  move,
  brush,
  arrow,
  line,
  text,
  ellipse,
  rectangle;
  
  /**
   * Получение иконки для панели инструментов.
   *
   * @param toolType тип рисования, для которого нужно выбрать иконку
   * @return соответствующую иконку или null, если ничего не подходит
   */
  public static ImageIcon getToolIcon ( final ToolType toolType ) {
    // A null toolType throws NullPointerException.
    switch ( toolType ) {
      case crop:
        return PrintscreenDialog.CROP_TOOL_ICON;
      case move:
        return PrintscreenDialog.MOVE_TOOL_ICON;
      case brush:
        return PrintscreenDialog.BRUSH_TOOL_ICON;
      case arrow:
        return PrintscreenDialog.ARROW_TOOL_ICON;
      case line:
        return PrintscreenDialog.LINE_TOOL_ICON;
      case text:
        return PrintscreenDialog.TEXT_TOOL_ICON;
      case ellipse:
        return PrintscreenDialog.ELLIPSE_TOOL_ICON;
      case rectangle:
        return PrintscreenDialog.RECTANGLE_TOOL_ICON;
    }
    // Reached only by constants added without a case above.
    return null;
  }
  
  /**
   * Получение названия инструмента для tooltip'а.
   *
   * @param toolType тип рисования, для которого нужно получить название
   * @return название кнопки
   */
  public static String getToolName ( final ToolType toolType ) {
    switch ( toolType ) {
      case crop:
        // Names are Russian and are shown as tooltip text.
        return "Обрезание";
      case move:
        return "Передвижение";
      case brush:
        return "Кисточка";
      case arrow:
        return "Стрелка";
      case line:
        return "Линия";
      case text:
        return "Текст";
      case ellipse:
        return "Овал";
      case rectangle:
        return "Прямоугольник";
    }
    // Reached only by constants added without a case above.
    return null;
  }
  
  /**
   * Определение, задает ли инструмент рисование фигуры.
   *
   * @param toolType тип инструмента, для которого идет проверка
   * @return <code>true</code> - если такой инструмент позволяет рисовать фигуры, <code>false</code> в противном случае
   */
  public static boolean isFigureTool ( final ToolType toolType ) {
    // Every tool except crop and move draws a figure, so a new constant counts as a figure tool
    // unless it is excluded here. A null toolType throws NullPointerException.
    return !toolType.equals ( crop ) && !toolType.equals ( move );
  }
  
  /**
   * Определение, может ли такой инструмент заполняться одним цветом.
   *
   * @param toolType тип инструмента, для которого идет проверка
   * @return <code>true</code> - если такой инструмент может заполняться цветом, <code>false</code> в противном случае
   */
  public static boolean isFillable ( final ToolType toolType ) {
    
    // Brush and line are figure tools but cannot be filled.
    return toolType.equals ( arrow ) ||
            toolType.equals ( text ) ||
            toolType.equals ( ellipse ) ||
            toolType.equals ( rectangle );
  }
  
}
