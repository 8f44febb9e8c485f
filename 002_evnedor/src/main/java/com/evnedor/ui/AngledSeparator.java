/*
 * Paints a right-pointing angled line, shaded on its right side, as a fixed-width separator
 * between components.
 */
package com.evnedor.ui;

import com.alee.utils.LafUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;

public class AngledSeparator extends JComponent
{
    private Color shade = new Color (240,240,240);

    public AngledSeparator ()
    {
        setOpaque (false);
    }

    protected void paintComponent (Graphics g)
    {
        super.paintComponent (g);

        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The open chevron runs from the top-left inset (3,0) to the right middle and back to the
        // bottom-left; e.g. a 16x20 component gives (3,0), (12,10), (3,19).
        GeneralPath gp = new GeneralPath (GeneralPath.WIND_EVEN_ODD);
        gp.moveTo (3,0);
        gp.lineTo (getWidth ()-4,getHeight ()/2);
        gp.lineTo (3,getHeight ()-1);

        // The clip adds the right edge to close the region beyond the chevron, so the shade is
        // drawn only to its right.
        GeneralPath clip = new GeneralPath (GeneralPath.WIND_EVEN_ODD);
        clip.moveTo (3,0);
        clip.lineTo (getWidth ()-4,getHeight ()/2);
        clip.lineTo (3,getHeight ()-1);
        clip.lineTo (getWidth ()-1,getHeight ()-1);
        clip.lineTo (getWidth ()-1,0);
        clip.closePath ();

        LafUtils.drawShade (g2d,gp, shade, 4,clip);

        g2d.setPaint (Color.LIGHT_GRAY);
        g2d.draw (gp);
    }

    public Dimension getPreferredSize ()
    {
        Dimension ps = super.getPreferredSize ();

        ps.width = 16;

        return ps;
    }
}
