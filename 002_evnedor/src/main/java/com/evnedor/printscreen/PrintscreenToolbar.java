/*
 * Draws a translucent, rounded dark panel with a grip stripe along its top, which the user can
 * drag inside its parent with the left mouse button. A nested mouse adapter, added as both mouse
 * and motion listener, moves the component by the pointer's on-screen offset, while paint sets the
 * transparency and paintComponent draws the frame, grip and light inner panel beneath any
 * children.
 */
package com.evnedor.printscreen;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Панель инструментов для создания и редактирования скриншота
 *
 */
public class PrintscreenToolbar extends JComponent {
  
  /**
   * Moves the component it listens to, not its window: each drag adds the on-screen pointer delta
   * since the last event to the current bounds. Example: bounds at (100,100), previous pointer
   * (200,300), new pointer (210,295) gives location (110,95).
   */
  private static class MoveAdapter extends MouseAdapter {
    
    /**
     * Определение, происходит ли сейчас перетаскивание тулбара.
     */
    private boolean dragging;
    
    /**
     * Предыдущие координаты мыши при перетаскивании тулбара.
     */
    private int prevX, prevY;
    
    public MoveAdapter () {
      dragging = false;
      prevX = prevY = -1;
    }
    
    @Override
    public void mousePressed ( final MouseEvent e ) {
      if ( SwingUtilities.isLeftMouseButton ( e ) ) {
        dragging = true;
      }
      // Positions are recorded for any button so the next drag starts from here, but only the left
      // button turns dragging on.
      prevX = e.getXOnScreen ();
      prevY = e.getYOnScreen ();
    }
    
    @Override
    public void mouseDragged ( final MouseEvent e ) {
      // Определение смещения
      if ( prevX != -1 && prevY != -1 && dragging ) {
        final Window w = SwingUtilities.getWindowAncestor ( e.getComponent () );
        if ( w != null && w.isShowing () ) {
          final Rectangle rect = e.getComponent ().getBounds ();
          int newX = rect.x + ( e.getXOnScreen () - prevX );
          int newY = rect.y + ( e.getYOnScreen () - prevY );
          e.getComponent ().setLocation ( newX, newY );
        }
      }
      prevX = e.getXOnScreen ();
      prevY = e.getYOnScreen ();
    }
    
    @Override
    public void mouseReleased ( final MouseEvent e ) {
      dragging = false;
    }
    
  }
  
  public PrintscreenToolbar () {
    // The 20-pixel top inset keeps children below the grip stripe and inside the inner panel,
    // which starts at y 18; 6-pixel sides place them 2 pixels inside the panel's 4-pixel margin.
    setBorder ( BorderFactory.createEmptyBorder ( 20, 6, 6, 6 ) );
    setCursor ( Cursor.getDefaultCursor () );
    
    // Добавление перемещений
    final MoveAdapter moveAdapter = new MoveAdapter ();
    addMouseListener ( moveAdapter );
    addMouseMotionListener ( moveAdapter );
    
    // Свойства
    setBounds ( 100, 100, getPreferredSize ().width, getPreferredSize ().height );
  }
  
  /**
   * The constructor's bounds use the preferred size at that moment, so this must be called after
   * children are added to fit them.
   */
  public void pack () {
    setSize ( getPreferredSize () );
  }
  
  private Color outerBorder = new Color ( 85, 85, 85 );
  private Color innerBorder = new Color ( 134, 134, 134 );
  
  private Color innerFill = new Color ( 99, 99, 99 );
  private Color border = new Color ( 242, 242, 242 );
  private Color bg = new Color ( 237, 237, 237 );
  
  private Color gripperDark = new Color ( 59, 59, 59 );
  private Color gripperLight = new Color ( 157, 157, 157 );
  
  @Override
  public void paint ( final Graphics g ) {
    final Graphics2D g2d = ( Graphics2D ) g;
    // Setting 70% opacity before super.paint makes the background, border and children all draw
    // translucent.
    g2d.setComposite ( AlphaComposite.getInstance ( AlphaComposite.SRC_OVER, 0.7f ) );
    super.paint ( g );
  }
  
  @Override
  protected void paintComponent ( final Graphics g ) {
    super.paintComponent ( g );
    final Graphics2D g2d = ( Graphics2D ) g;
    g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    
    g2d.setPaint ( innerFill );
    g2d.fillRoundRect ( 0, 0, getWidth (), getHeight (), 8, 8 );
    
    g2d.setPaint ( outerBorder );
    g2d.drawRoundRect ( 0, 0, getWidth () - 1, getHeight () - 1, 8, 8 );
    
    g2d.setPaint ( innerBorder );
    g2d.drawRoundRect ( 1, 1, getWidth () - 3, getHeight () - 3, 6, 6 );
    
    // Полоса для перетаскивания
    for ( int i = 4; i < getWidth () - 4; i += 4 ) {
      // Ridges every 4 pixels from x 4 to below width minus 4, a dark line plus a light one
      // shifted right and down by one; width 30 gives six ridges, x 4 to 24.
      g2d.setPaint ( gripperDark );
      g2d.drawLine ( i, 4, i, 14 );
      g2d.setPaint ( gripperLight );
      g2d.drawLine ( i + 1, 5, i + 1, 15 );
    }
    
    final RoundRectangle2D panel =
            new RoundRectangle2D.Double ( 4, 18, getWidth () - 8, getHeight () - 18 - 4, 4, 4 );
    g2d.setPaint ( bg );
    g2d.fill ( panel );
    g2d.setPaint ( border );
    g2d.draw ( panel );
  }
  
}
