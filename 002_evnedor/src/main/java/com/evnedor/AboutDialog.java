/*
 * Builds the single about dialog, which pairs a playable Tetris game on the left with a right-hand
 * column of credits, links and live score and stage readouts. The constructor creates the game,
 * starts it and pauses it at once. An ancestor listener gives the game keyboard focus each time
 * the dialog enters a shown hierarchy, unpauses it only on the first such event, and pauses it
 * whenever the dialog is removed. A tick listener on the same game copies its score and stage into
 * two labels, and its next-figure preview is placed in the right column.
 */
package com.evnedor;

import com.alee.extended.panel.BorderPanel;
import com.alee.laf.separator.WebSeparator;
import com.evnedor.about.Tetris;
import com.evnedor.about.TickListener;
import com.evnedor.ui.InnerDialog;
import com.evnedor.ui.LinkLabel;
import com.evnedor.ui.VerticalFlowLayout;
import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.Utils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Диалог с информацией о программе.
 */

public class AboutDialog extends InnerDialog
{
    /**
     * Created eagerly when the class loads, so the whole dialog and its game are built on first
     * access to AboutDialog. The private constructor leaves getInstance as the only way to reach
     * it.
     */
    private static AboutDialog instance = new AboutDialog();

    public static AboutDialog getInstance ()
    {
        return instance;
    }

    private AboutDialog ()
    {
        super ( 2, true, true );
        // Two columns, each sized to its content, in one row: the game goes in cell "0, 0" and the
        // info column in "1, 0", with an 8-pixel gap between them.
        TableLayout layout = new TableLayout ( new double[][]{{ TableLayout.PREFERRED, TableLayout.PREFERRED }, { TableLayout.PREFERRED }} );
        layout.setHGap ( 8 );
        setLayout ( layout );

        final Tetris tetris = new Tetris ();
        // The game is set up but left paused, so it does not advance before the dialog is first
        // shown.
        tetris.newGame ();
        tetris.pauseGame ();

        add ( new BorderPanel ( tetris ) { { setBorder ( BorderFactory.createLineBorder ( Color.GRAY ) ); } }, "0, 0" );
        addAncestorListener ( new AncestorListener ()
        {
            // Held per listener instance. After the first showing it stays false, so later
            // showings only request focus and do not unpause.
            private boolean firstTime = true;

            public void ancestorAdded ( final AncestorEvent event )
            {
                // Both focus requests are made so that the game component, not some other part of
                // the dialog, receives the key presses that drive it.
                tetris.requestFocus ();
                tetris.requestFocusInWindow ();
                // Игра запускается только при первом показе диалога
                if ( firstTime )
                {
                    tetris.unpauseGame ();
                    firstTime = false;
                }
            }

            public void ancestorRemoved ( final AncestorEvent event )
            {
                // Stops the game from advancing while the dialog is out of the visible hierarchy.
                tetris.pauseGame ();
            }

            public void ancestorMoved ( final AncestorEvent event )
            {
            }
        } );

        final JPanel rightBar = new JPanel ();
        rightBar.setOpaque ( false );
        rightBar.setLayout ( new VerticalFlowLayout ( VerticalFlowLayout.TOP, 0, 5, true, true ) );
        add ( rightBar, "1, 0" );

        rightBar.add ( new LinkLabel ( "Desktop edition", ImageUploader.logo, SwingConstants.CENTER )
        {
            {
                setOpaque ( false );
                setFont ( new Font ( "Dialog", Font.BOLD, 10 ) );
                setForeground ( new Color ( 86, 86, 86 ) );
                setHorizontalTextPosition ( SwingConstants.CENTER );
                setVerticalTextPosition ( SwingConstants.BOTTOM );
                setLink ( AddressUtils.siteURL );
            }
        } );
        rightBar.add ( createSeparator () );

        rightBar.add ( new JLabel ( "Разработка:", SwingConstants.CENTER )
        {
            {
                setOpaque ( false );
                setFont ( getFont ().deriveFont ( Font.BOLD ) );
            }
        } );
        rightBar.add ( new JPanel ()
        {
            {
                setOpaque ( false );
                // The outer FILL columns split any extra width equally, so the avatar in column 1
                // and the name in column 2 stay centred as a pair, 4 pixels apart.
                TableLayout tableLayout = new TableLayout ( new double[][]{
                        {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL},
                        {TableLayout.PREFERRED}} );
                tableLayout.setHGap ( 4 );
                tableLayout.setVGap ( 2 );
                setLayout ( tableLayout );

                // The image is loaded relative to ImageUploader's package and scaled to 24 by 24
                // pixels, so different source sizes show at the same size.
                add ( new LinkLabel ( Utils.getScaledImageIcon ( new ImageIcon ( ImageUploader.class.getResource ( "icons/about/jdoe.png" ) ), 24, 24 ) )
                {
                    {
                        setOpaque ( false );
                        setVerticalAlignment ( SwingConstants.CENTER );
                        setLink ( "http://jdoe.blog.example/" );
                    }
                }, "1, 0" );
                add ( new LinkLabel ( "jdoe", SwingConstants.LEFT )
                {
                    {
                        setOpaque ( false );
                        setFont ( getFont ().deriveFont ( Font.BOLD ) );
                        setForeground ( new Color ( 86, 86, 86 ) );
                        // Clicking the name opens an email link rather than a web link like the
                        // avatar's.
                        setEmailLink ( "jdoe@mail.example" );
                    }
                }, "2, 0" );
            }
        } );
        rightBar.add ( createSeparator () );

        rightBar.add ( new JLabel ( "Идея и дизайн:", SwingConstants.CENTER )
        {
            {
                setOpaque ( false );
                setFont ( getFont ().deriveFont ( Font.BOLD ) );
            }
        } );
        rightBar.add ( new JPanel ()
        {
            {
                setOpaque ( false );
                // Same centred two-cell layout as the developer row above, so the two credit rows
                // line up.
                TableLayout tableLayout = new TableLayout ( new double[][]{
                        {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL},
                        {TableLayout.PREFERRED}} );
                tableLayout.setHGap ( 4 );
                tableLayout.setVGap ( 2 );
                setLayout ( tableLayout );

                add ( new LinkLabel ( Utils.getScaledImageIcon ( new ImageIcon ( ImageUploader.class.getResource ( "icons/about/asmith.png" ) ), 24, 24 ) )
                {
                    {
                        setOpaque ( false );
                        setVerticalAlignment ( SwingConstants.CENTER );
                        setLink ( "http://asmith.blog.example/" );
                    }
                }, "1, 0" );
                add ( new LinkLabel ( "asmith", SwingConstants.LEFT )
                {
                    {
                        setOpaque ( false );
                        setFont ( getFont ().deriveFont ( Font.BOLD ) );
                        setForeground ( new Color ( 86, 86, 86 ) );
                        setEmailLink ( "asmith@mail.example" );
                    }
                }, "2, 0" );
            }
        } );
        rightBar.add ( createSeparator () );

        // The starting text matches a new game's values. It is only replaced when the game fires
        // its first tick.
        final JLabel scoreLabel = new JLabel ( "Очки: 0", SwingConstants.CENTER )
        {
            {
                setOpaque ( false );
                setFont ( getFont ().deriveFont ( Font.BOLD ) );
            }
        };
        rightBar.add ( scoreLabel );

        final JLabel stageLabel = new JLabel ( "Уровень: 1", SwingConstants.CENTER )
        {
            {
                setOpaque ( false );
                setFont ( getFont ().deriveFont ( Font.BOLD ) );
            }
        };
        rightBar.add ( stageLabel );

        rightBar.add ( new JLabel ( "Следующая фигура:", SwingConstants.CENTER )
        {
            {
                setOpaque ( false );
                setFont ( getFont ().deriveFont ( Font.BOLD ) );
            }
        } );
        JComponent nextFigureField = tetris.getNextFigureField ();
        // Shrinking the preferred size to 1 by 1 keeps the preview from asking the column for
        // space of its own, so its size comes from the surrounding layout.
        nextFigureField.setPreferredSize ( new Dimension ( 1, 1 ) );
        rightBar.add ( new BorderPanel ( nextFigureField ) { { setBorder ( BorderFactory.createLineBorder ( Color.GRAY ) ); } } );

        // The labels are final locals captured by this listener. Each tick overwrites both labels
        // with the game's current score and stage.
        tetris.addTickListener ( new TickListener ()
        {
            public void tick ()
            {
                scoreLabel.setText ( "Очки: " + tetris.getScore () );
                stageLabel.setText ( "Уровень: " + tetris.getStage () );
            }
        } );
    }

    /**
     * Returns a new panel on each call because a Swing component can belong to only one container.
     * Each of the three separators needs its own instance. The 5-pixel empty border above and
     * below spaces it from its neighbours.
     */
    private JComponent createSeparator ()
    {
        return new JPanel ()
        {
            {
                setOpaque ( false );
                setLayout ( new BorderLayout ( 0, 0 ) );
                add ( new WebSeparator ( SwingConstants.HORIZONTAL ), BorderLayout.CENTER );
                setBorder ( BorderFactory.createEmptyBorder ( 5, 0, 5, 0 ) );
            }
        };
    }
}
