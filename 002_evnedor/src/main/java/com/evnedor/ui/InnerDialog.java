/*
 * Places this component inside a full-window overlay that showDialog adds to a frame's layered
 * pane in MODAL_LAYER. The overlay centres the dialog, draws a white rounded frame spacing pixels
 * outside it, and puts the close button on the frame's top-right corner. While the dialog is
 * shown, a resize listener on the layered pane keeps the overlay the same size as the pane.
 * layeredPane also serves as the shown flag, so showDialog and hideDialog return early when the
 * dialog is already in the state they would produce. A static list of shown dialogs serves
 * hideAllDialogs, and listeners hear about each open and close.
 */
package com.evnedor.ui;

import com.alee.laf.button.WebButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;

/**
 * Диалог внутри главного окна: показывается поверх его содержимого в слое MODAL_LAYER,
 * с кнопкой закрытия и затемнением окна под ним для модального диалога.
 */
public class InnerDialog extends JComponent
{
    /**
     * Shared by all dialogs. hideAllDialogs iterates over a copy because hideDialog removes
     * entries from this list.
     */
    private static final List<InnerDialog> shownDialogs = new ArrayList<InnerDialog> ();

    private final List<InnerDialogListener> listeners = new ArrayList<InnerDialogListener> ();
    private final int spacing;
    private final boolean modal;
    private final JComponent overlay;
    private final JButton close;
    private JLayeredPane layeredPane = null;
    /**
     * Registered only while the dialog is shown, so layeredPane is not null when this runs.
     */
    private final ComponentAdapter resizer = new ComponentAdapter ()
    {
        public void componentResized (ComponentEvent e)
        {
            overlay.setBounds (0, 0, layeredPane.getWidth (), layeredPane.getHeight ());
            overlay.revalidate ();
        }
    };

    public InnerDialog (boolean closable, boolean modal)
    {
        this (10, closable, modal);
    }

    /**
     * @param spacing  отступ содержимого от края диалога
     * @param closable показывать ли кнопку закрытия
     * @param modal    затемнять ли окно и перехватывать клики мимо диалога
     */
    public InnerDialog (int spacing, boolean closable, boolean modal)
    {
        super ();
        this.spacing = spacing;
        this.modal = modal;

        // The button is added to the overlay, not to the dialog, so it can sit across the frame's
        // border outside the dialog's own bounds.
        close = new JButton ("✕");
        close.setUI (new WebButtonUI ());
        close.setFocusable (false);
        // A non-closable dialog still has the button, only hidden, so the layout code does not
        // need a separate case.
        close.setVisible (closable);
        close.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                hideDialog ();
            }
        });

        overlay = new JComponent ()
        {
            {
                // With no layout manager, doLayout below positions the dialog and the button
                // itself.
                setLayout (null);
                if (InnerDialog.this.modal)
                {
                    // Клики мимо диалога не проходят к окну
                    addMouseListener (new MouseAdapter () {});
                    addMouseMotionListener (new MouseAdapter () {});
                }
            }

            public void doLayout ()
            {
                Dimension ps = InnerDialog.this.getPreferredSize ();
                // The preferred size is capped so that the frame plus a 20-pixel margin fits on
                // each side. With a 600-pixel overlay, spacing 10 and a preferred width of 700, w
                // is 540 and x is 30, so the frame spans from 20 to 580.
                int w = Math.min (ps.width, getWidth () - 2 * InnerDialog.this.spacing - 40);
                int h = Math.min (ps.height, getHeight () - 2 * InnerDialog.this.spacing - 40);
                InnerDialog.this.setBounds ((getWidth () - w) / 2, (getHeight () - h) / 2, w, h);
                Dimension cs = close.getPreferredSize ();
                Rectangle b = getDialogBounds ();
                // Centres the button on the frame's top-right corner, then moves it 4 pixels
                // inward on each axis.
                close.setBounds (b.x + b.width - cs.width / 2 - 4, b.y - cs.height / 2 + 4, cs.width, cs.height);
            }

            protected void paintComponent (Graphics g)
            {
                Graphics2D g2d = (Graphics2D) g;
                if (InnerDialog.this.modal)
                {
                    g2d.setColor (new Color (0, 0, 0, 60));
                    g2d.fillRect (0, 0, getWidth (), getHeight ());
                }
                g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Rectangle b = getDialogBounds ();
                g2d.setColor (Color.WHITE);
                g2d.fillRoundRect (b.x, b.y, b.width, b.height, 12, 12);
                g2d.setColor (Color.GRAY);
                // width - 1 and height - 1 keep the outline inside the filled area.
                g2d.drawRoundRect (b.x, b.y, b.width - 1, b.height - 1, 12, 12);
            }

            public boolean contains (int x, int y)
            {
                // A non-modal overlay claims only points inside the frame, so clicks elsewhere
                // fall through to the window below it.
                return InnerDialog.this.modal || getDialogBounds ().contains (x, y);
            }
        };
        overlay.add (close);
    }

    private Rectangle getDialogBounds ()
    {
        // The dialog is a child of the overlay, so these bounds are in overlay coordinates, which
        // is where the frame is painted.
        Rectangle b = getBounds ();
        return new Rectangle (b.x - spacing, b.y - spacing, b.width + spacing * 2, b.height + spacing * 2);
    }

    /**
     * Показывает диалог в указанном окне.
     */
    public void showDialog (JFrame frame)
    {
        // A shown dialog is not shown again, so it cannot be in two frames at once.
        if (layeredPane != null)
        {
            return;
        }
        layeredPane = frame.getLayeredPane ();
        overlay.add (this);
        // Sized immediately because the resizer only reacts to later resizes.
        overlay.setBounds (0, 0, layeredPane.getWidth (), layeredPane.getHeight ());
        // Index 0 places the overlay in front of anything else already in MODAL_LAYER.
        layeredPane.add (overlay, JLayeredPane.MODAL_LAYER, 0);
        layeredPane.addComponentListener (resizer);
        overlay.revalidate ();
        overlay.repaint ();
        shownDialogs.add (this);
        // Iterates over a copy so a listener can add listeners while being notified.
        for (InnerDialogListener listener : new ArrayList<InnerDialogListener> (listeners))
        {
            listener.dialogOpened ();
        }
    }

    public void hideDialog ()
    {
        if (layeredPane == null)
        {
            return;
        }
        layeredPane.removeComponentListener (resizer);
        layeredPane.remove (overlay);
        overlay.remove (this);
        layeredPane.repaint ();
        // Cleared only after removal, so isDialogShown becomes false and showDialog can run again.
        layeredPane = null;
        shownDialogs.remove (this);
        for (InnerDialogListener listener : new ArrayList<InnerDialogListener> (listeners))
        {
            listener.dialogClosed ();
        }
    }

    public boolean isDialogShown ()
    {
        return layeredPane != null;
    }

    public static void hideAllDialogs ()
    {
        for (InnerDialog dialog : new ArrayList<InnerDialog> (shownDialogs))
        {
            dialog.hideDialog ();
        }
    }

    public void addInnerDialogListener (InnerDialogListener listener)
    {
        listeners.add (listener);
    }
}
