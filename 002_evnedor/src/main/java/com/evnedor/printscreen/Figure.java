/*
 * A mutable holder for one drawn shape. It keeps the tool type, two anchor points, a list of
 * freehand points, text and font, line width, border and fill colours with their own opacities, a
 * stroke, and switches for drawing and filling. Each instance gets an id from a class-wide counter
 * when it is created. toString combines that id with the geometry and text fields into a string
 * that changes whenever those fields change.
 */
package com.evnedor.printscreen;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

/**
 * Одна нарисованная фигура: инструмент, точки, текст, цвета, обводка и прозрачность.
 */
public class Figure {

    /**
     * Shared by all instances and increased before use, so the first figure gets "figure1:".
     */
    private static int lastId = 0;

    private final String id;
    private final ToolType figureType;
    private boolean highlighted = false;
    private Point p1;
    private Point p2;
    private List<Point> points = new ArrayList<Point> ();
    private String text;
    private Font font;
    private int width;
    private Color border;
    private Color fill;
    private Stroke stroke;
    private int borderOpacity;
    private int fillOpacity;
    private boolean drawShape;
    private boolean fillShape;

    public Figure ( ToolType figureType ) {
        this.figureType = figureType;
        // The trailing colon stops one id from being a prefix of another; without it "figure1"
        // would be a prefix of "figure12".
        this.id = "figure" + ( ++lastId ) + ":";
    }

    public ToolType getFigureType () {
        return figureType;
    }

    public String getId () {
        return id;
    }

    /**
     * Ключ кэша формы фигуры: начинается с getId () и меняется вместе с точками, текстом, шрифтом
     * и шириной.
     */
    @Override
    public String toString () {
        // Colours, stroke, opacities and the draw/fill switches are not part of this string, so
        // changing only those leaves it unchanged. Unset points, text or font appear as "null".
        // Figures with identical geometry still differ by id.
        return id + p1 + p2 + points + width + "|" + text + "|" + font;
    }

    public boolean isHighlighted () {
        return highlighted;
    }

    public void setHighlighted ( boolean highlighted ) {
        this.highlighted = highlighted;
    }

    public Point getP1 () {
        return p1;
    }

    public void setP1 ( Point p1 ) {
        this.p1 = p1;
    }

    public Point getP2 () {
        return p2;
    }

    public void setP2 ( Point p2 ) {
        this.p2 = p2;
    }

    /**
     * Returns the field itself, so points added through this list also change toString.
     */
    public List<Point> getPoints () {
        return points;
    }

    public void addPoint ( Point point ) {
        points.add ( point );
    }

    public String getText () {
        return text;
    }

    public void setText ( String text ) {
        this.text = text;
    }

    public Font getFont () {
        return font;
    }

    public void setFont ( Font font ) {
        this.font = font;
    }

    public int getWidth () {
        return width;
    }

    public void setWidth ( int width ) {
        this.width = width;
    }

    public Color getBorder () {
        return border;
    }

    public void setBorder ( Color border ) {
        this.border = border;
    }

    public Color getFill () {
        return fill;
    }

    public void setFill ( Color fill ) {
        this.fill = fill;
    }

    public Stroke getStroke () {
        return stroke;
    }

    public void setStroke ( Stroke stroke ) {
        this.stroke = stroke;
    }

    public int getBorderOpacity () {
        return borderOpacity;
    }

    public void setBorderOpacity ( int borderOpacity ) {
        this.borderOpacity = borderOpacity;
    }

    public int getFillOpacity () {
        return fillOpacity;
    }

    public void setFillOpacity ( int fillOpacity ) {
        this.fillOpacity = fillOpacity;
    }

    public boolean isDrawShape () {
        return drawShape;
    }

    public void setDrawShape ( boolean drawShape ) {
        this.drawShape = drawShape;
    }

    /**
     * Кисть и линия не заливаются, даже если заливка включена.
     */
    public boolean isFillShape () {
        // The stored flag is kept as set; the result also requires ToolType.isFillable for this
        // figure's tool type.
        return fillShape && ToolType.isFillable ( figureType );
    }

    public void setFillShape ( boolean fillShape ) {
        this.fillShape = fillShape;
    }
}
