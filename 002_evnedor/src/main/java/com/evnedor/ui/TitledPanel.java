/*
 * Builds a rounded, shaded group box whose title sits in a gap in its top border, optionally as a
 * check box or radio button that enables or disables the content. All three title components are
 * created and kept in step for text and font, but only the one matching the panel type is added to
 * the header. Selecting or clearing a check or radio title fires its item listener, which queues a
 * recursive enable of the content panel; content added later is enabled from the current
 * selection. paint draws the background and border before the children.
 */
package com.evnedor.ui;

import com.alee.laf.StyleConstants;
import com.alee.laf.checkbox.WebCheckBoxUI;
import com.alee.laf.radiobutton.WebRadioButtonUI;
import com.alee.utils.LafUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class TitledPanel extends JPanel
{
    /**
     * Width of the shadow drawn around the border path; setShade repaints with the new value.
     */
    private int         shade = 3;

    private PanelType   panelType;
    private Color       borderColor     = Color.GRAY;
    private boolean     paintBackground = true;

    private JPanel       header;
    private JLabel       title;
    private JCheckBox    checkBoxTitle;
    private JRadioButton radioButtonTitle;

    private JPanel       content;

    public TitledPanel ()
    {
        this(PanelType.simple);
    }

    public TitledPanel (PanelType panelType)
    {
        this.panelType = panelType;
        initGUI();
    }

    private void initGUI ()
    {
        setLayout (new BorderLayout (0,0));
        setOpaque (false);

        header = new JPanel ();
        // Columns are a 5-pixel gap, the title at preferred width, another 5-pixel gap and a
        // filler; the title goes in cell 1,0 so it starts at x=5, where the border gap begins.
        TableLayout headerLayout = new TableLayout (new double [][] {
                { 5, TableLayout.PREFERRED,
                  5, TableLayout.FILL },
                { TableLayout.PREFERRED }});
        headerLayout.setHGap (0);
        headerLayout.setVGap (0);
        header.setLayout (headerLayout);
        header.setOpaque (false);
        add (header,BorderLayout.NORTH);

        title = new JLabel ();
        title.setOpaque (false);
        title.setBorder (BorderFactory.createEmptyBorder (0,4,0,4));
        title.setIconTextGap (4);

        checkBoxTitle = new JCheckBox ();
        checkBoxTitle.setUI (new WebCheckBoxUI ());
        checkBoxTitle.setFocusable (false);
        checkBoxTitle.setOpaque (false);
        checkBoxTitle.setMargin (new Insets (0,0,0,0));
        checkBoxTitle.setBorder (BorderFactory.createEmptyBorder (0,4,0,4));
        checkBoxTitle.setIconTextGap (4);
        // Enabling requires the box to be both selected and enabled, so a disabled title keeps the
        // content disabled.
        checkBoxTitle.addItemListener (new ItemListener () {
            public void itemStateChanged (ItemEvent e)
            {
                updateEnabledFromSelection(checkBoxTitle.isSelected() && checkBoxTitle.isEnabled());
            }
        });

        radioButtonTitle = new JRadioButton ();
        radioButtonTitle.setUI (new WebRadioButtonUI ());
        radioButtonTitle.setFocusable (false);
        radioButtonTitle.setOpaque (false);
        radioButtonTitle.setMargin (new Insets (0,0,0,0));
        radioButtonTitle.setBorder (BorderFactory.createEmptyBorder (0,4,0,4));
        radioButtonTitle.setIconTextGap (4);
        radioButtonTitle.addItemListener(new ItemListener ()
        {
            public void itemStateChanged (ItemEvent e)
            {
                updateEnabledFromSelection (radioButtonTitle.isSelected() && radioButtonTitle.isEnabled());
            }
        });

        // Any type other than simple and check falls to the radio button.
        if (panelType.equals (PanelType.simple))
            header.add (title,           "1,0");
        else if (panelType.equals (PanelType.check))
            header.add (checkBoxTitle,   "1,0");
        else
            header.add (radioButtonTitle,"1,0");

        content = new JPanel ();
        content.setOpaque (false);
        content.setLayout (new BorderLayout (0,0));
        // Default inner padding equals setInnerBorder(4): 2 on top, 4 elsewhere.
        content.setBorder (BorderFactory.createEmptyBorder (2,4,4,4));
        add (content,BorderLayout.CENTER);
    }

    private void updateEnabledFromSelection (final boolean enabled)
    {
        // The change runs later on the event dispatch thread, so the content is not yet updated
        // when the item listener or setSelected returns.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                setEnabledRecursively (content, enabled);
            }
        });
    }

    private void setEnabledRecursively (JComponent content, boolean enabled)
    {
        content.setEnabled (enabled);
        for (Component comp : content.getComponents ())
        {
            // nested titled panels handle their own children
            if (!(comp instanceof TitledPanel) && comp instanceof JComponent)
            {
                setEnabledRecursively ((JComponent)comp,enabled);
            }
            else
            {
                // Nested TitledPanels receive their own setEnabled override, which applies their
                // selection rule; non-Swing components are set without descending.
                comp.setEnabled (enabled);
            }
        }
    }

    public int getShade ()
    {
        return shade;
    }

    public void setShade (int shade)
    {
        this.shade = shade;
        repaint();
    }

    /**
     * Overrides paint, not paintComponent, so the border and shade are drawn first and super.paint
     * then draws the header and content on top; antialiasing is restored before that call.
     */
    public void paint (Graphics g)
    {
        Graphics2D g2d = (Graphics2D)g;
        Object kaa = g2d.getRenderingHint (RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        paintBackground (g2d);

        // The path starts at x=5 on the header's mid-line, runs around the panel with radius-5
        // corners and stops at 5 plus the title width, leaving the top gap for the title. With a
        // 200x100 panel, 20-pixel header and 60-pixel title it goes (5,10), down to (0,94), across
        // to (194,99), up to (199,15), and back to (65,10).
        GeneralPath gp = new GeneralPath (GeneralPath.WIND_NON_ZERO);
        gp.moveTo (5,header.getHeight ()/2);
        gp.quadTo (0,header.getHeight ()/2,0,header.getHeight ()/2+5);
        gp.lineTo (0,getHeight ()-6);
        gp.quadTo (0,getHeight ()-1,5,getHeight ()-1);
        gp.lineTo (getWidth ()-6,getHeight ()-1);
        gp.quadTo (getWidth ()-1,getHeight ()-1,getWidth ()-1,getHeight ()-6);
        gp.lineTo (getWidth ()-1,header.getHeight ()/2+5);
        gp.quadTo (getWidth ()-1,header.getHeight ()/2,getWidth ()-6,header.getHeight ()/2);
        gp.lineTo (5+getTitleWidth(),header.getHeight ()/2);

        LafUtils.drawShade (g2d,gp, StyleConstants.shadeColor, shade);

        g2d.setPaint (borderColor);
        g2d.draw (gp);

        g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, kaa);

        super.paint (g);
    }

    /**
     * Returns the laid-out width of the displayed title, zero before the first layout.
     */
    public int getTitleWidth ()
    {
        return panelType.equals (PanelType.simple) ?   title.getWidth () :
               panelType.equals (PanelType.check)  ?   checkBoxTitle.getWidth () :
               radioButtonTitle.getWidth ();
    }

    /**
     * Fills from half the header height down, so the header's upper half stays transparent and the
     * fill meets the border at the title's mid-line.
     */
    public void paintBackground (Graphics2D g2d)
    {
        if (paintBackground)
        {
            g2d.setPaint(getBackground());
            g2d.fillRoundRect (0, header.getHeight ()/2, getWidth(), getHeight() - header.getHeight ()/2, 10, 10);
        }
    }

    /**
     * The same rounded rectangle paintBackground fills, recomputed from the current header height
     * and size.
     */
    public Shape getBackgroundClip ()
    {
        return new RoundRectangle2D.Double (0, header.getHeight ()/2, getWidth(), getHeight() - header.getHeight ()/2, 10, 10);
    }

    public Color getBorderColor ()
    {
        return borderColor;
    }

    public void setBorderColor (Color borderColor)
    {
        this.borderColor = borderColor;
        repaint ();
    }

    /**
     * Top padding is two less than the others; border 6 gives 4,6,6,6.
     */
    public void setInnerBorder (int border)
    {
        content.setBorder (BorderFactory.createEmptyBorder (border-2,border,border,border));
    }

    public void setInnerBorder (Border border)
    {
        content.setBorder (border);
    }

    public void setIcon (Icon icon)
    {
        title.setIcon (icon);
    }

    public Icon getIcon ()
    {
        return title.getIcon();
    }

    /**
     * Sets the text on all three title components so the displayed one is current whatever the
     * type.
     */
    public void setTitle (String title)
    {
        this.title.setText (title);
        this.checkBoxTitle.setText (title);
        this.radioButtonTitle.setText (title);
    }

    public String getTitle ()
    {
        if (panelType.equals (PanelType.simple))
            return title.getText ();
        else if (panelType.equals (PanelType.check))
            return checkBoxTitle.getText ();
        else
            return radioButtonTitle.getText ();
    }

    public void setTitleFont (Font font)
    {
        title.setFont (font);
        checkBoxTitle.setFont (font);
        radioButtonTitle.setFont (font);
    }

    public Font getTitleFont ()
    {
        if (panelType.equals (PanelType.simple))
            return title.getFont ();
        else if (panelType.equals (PanelType.check))
            return checkBoxTitle.getFont ();
        else
            return radioButtonTitle.getFont ();
    }

    public boolean isSelected ()
    {
        return panelType.equals (PanelType.check) ? checkBoxTitle.isSelected () : radioButtonTitle.isSelected ();
    }

    /**
     * A changed state is set on both buttons, whose item listeners then update the content; an
     * unchanged state fires no event, so the content update is queued directly, requiring the
     * panel itself to be enabled.
     */
    public void setSelected (boolean selected)
    {
        if (isSelected() != selected)
        {
            checkBoxTitle.setSelected (selected);
            radioButtonTitle.setSelected (selected);
        }
        else
        {
            updateEnabledFromSelection (isEnabled () && selected);
        }
    }

    /**
     * New content of a check or radio panel takes the current selection as its enabled state;
     * simple panels leave it alone.
     */
    private void updateEnable (Component comp)
    {
        if (panelType.equals (PanelType.check) || panelType.equals (PanelType.radio))
        {
            if (comp instanceof JComponent)
                setEnabledRecursively ((JComponent)comp,isSelected());
            else
                comp.setEnabled (isSelected());
        }
    }

    /**
     * Each addContent variant forwards to the content panel, then applies updateEnable to the
     * added component.
     */
    public Component addContent (Component comp)
    {
        content.add (comp);
        updateEnable (comp);
        return comp;
    }

    public Component addContent (String name, Component comp)
    {
        content.add (name, comp);
        updateEnable (comp);
        return comp;
    }

    public Component addContent (Component comp, int index)
    {
        content.add (comp, index);
        updateEnable (comp);
        return comp;
    }

    public void addContent (Component comp, Object constraints)
    {
        content.add (comp, constraints);
        updateEnable (comp);
    }

    public void addContent (Component comp, Object constraints, int index)
    {
        content.add (comp, constraints, index);
        updateEnable (comp);
    }

    /**
     * Removal needs no enable update since the component leaves the panel.
     */
    public void removeContent (int index)
    {
        content.remove (index);
    }

    public void removeContent (Component comp)
    {
        content.remove (comp);
    }

    public void removeAllContent ()
    {
        content.removeAll ();
    }

    public LayoutManager getContentLayout ()
    {
        return content.getLayout ();
    }

    public void setContentLayout (LayoutManager mgr)
    {
        content.setLayout (mgr);
    }

    /**
     * Returns 0 while no header exists; otherwise its current laid-out height.
     */
    public int getHeaderHeight ()
    {
        if (header != null)
            return header.getHeight ();
        return 0;
    }

    public boolean isPaintBackground ()
    {
        return paintBackground;
    }

    /**
     * Takes effect at the next repaint; no repaint is requested here.
     */
    public void setPaintBackground (boolean paintBackground)
    {
        this.paintBackground = paintBackground;
    }

    /**
     * Propagates to the header and every title component, then enables the content only if the
     * panel is enabled and, for check or radio panels, selected.
     */
    public void setEnabled (boolean enabled)
    {
        super.setEnabled(enabled);
        header.setEnabled(enabled);
        title.setEnabled(enabled);
        checkBoxTitle.setEnabled(enabled);
        radioButtonTitle.setEnabled(enabled);
        setEnabledRecursively (content, enabled);
        if (panelType.equals(PanelType.simple))
        {
            setEnabledRecursively (content, enabled);
        }
        else
        {
            setEnabledRecursively (content, isSelected() && enabled);
        }
    }

    public JLabel getSimpleTitle ()
    {
        return title;
    }

    public JCheckBox getCheckBoxTitle ()
    {
        return checkBoxTitle;
    }

    public JRadioButton getRadioButtonTitle ()
    {
        return radioButtonTitle;
    }

    public PanelType getPanelType ()
    {
        return panelType;
    }

    /**
     * Chooses which title component the header shows: plain label, check box or radio button.
     */
    public static enum PanelType
    {
        simple,
        check,
        radio;
    }
}
