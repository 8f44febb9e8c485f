/*
 * Draws a shaded, rounded toolbar background with a white-to-grey lower gradient behind whatever
 * components are added to the panel.
 */
package com.evnedor.ui;

import com.alee.laf.StyleConstants;
import com.alee.utils.LafUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ExtendedToolbar extends JPanel
{
    /**
     * Public static and mutable, so changing either color affects every toolbar painted
     * afterwards.
     */
    public static Color lowerBorderColor = new Color (139,144,151);
    public static Color lowerGradient    = new Color (229,233,238);

    private int shade = 2;

    public ExtendedToolbar (int spacing)
    {
        setOpaque (false);
        // Insets children by the spacing plus the shade width so they stay inside the painted
        // rectangle; spacing 4 gives 6 pixels per side.
        setBorder (BorderFactory.createEmptyBorder (spacing+shade,spacing+shade,spacing+shade,spacing+shade));
    }

    @Override
    protected void paintComponent (Graphics g)
    {
        super.paintComponent (g);

        Graphics2D g2d = (Graphics2D)g;
        Object aa = g2d.getRenderingHint (RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        RoundRectangle2D rr = new RoundRectangle2D.Double (shade,shade,getWidth ()-shade*2-1,getHeight ()-shade*2-1,8,8);
        LafUtils.drawShade (g2d,rr, StyleConstants.shadeColor, shade);

        // The top half stays plain white and the bottom half blends to lowerGradient.
        g2d.setPaint (new GradientPaint (0,getHeight ()/2, Color.WHITE,0,getHeight (),lowerGradient));
        g2d.fill (rr);

        g2d.setPaint (lowerBorderColor);
        g2d.draw (rr);

        g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, aa);
    }
}
