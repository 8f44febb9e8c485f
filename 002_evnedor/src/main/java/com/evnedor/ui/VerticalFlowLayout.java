package com.evnedor.ui;

/**
 * Вертикальное размещение компонентов друг под другом.
 */
public class VerticalFlowLayout extends com.alee.extended.layout.VerticalFlowLayout
{
    public VerticalFlowLayout (int align, int hgap, int vgap, boolean hfill, boolean vfill)
    {
        super (align, hgap, vgap, hfill, vfill);
    }
}
