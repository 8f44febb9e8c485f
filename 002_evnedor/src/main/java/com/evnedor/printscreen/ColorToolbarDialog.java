/*
 * Wraps a color chooser panel in a toolbar dialog; the color is read from and set on the panel,
 * and change listeners are registered on the panel itself, so they hear each color the user picks.
 */
package com.evnedor.printscreen;

import com.alee.laf.colorchooser.WebColorChooserPanel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Диалог выбора цвета.
 *
 */
public class ColorToolbarDialog extends ToolbarDialog {
  
  /**
   * Панель выбора цвета.
   */
  private WebColorChooserPanel colorChooser;
  
  public ColorToolbarDialog ( final JComponent parent, final Color color ) {
    super ( parent );
    setLayout ( new BorderLayout () );
    colorChooser = new WebColorChooserPanel ();
    colorChooser.setColor ( color );
    // Made transparent so the dialog's own background shows behind the chooser.
    colorChooser.setOpaque ( false );
    add ( colorChooser );
  }
  
  public void setColor ( final Color color ) {
    colorChooser.setColor ( color );
  }
  
  public Color getColor () {
    return colorChooser.getColor ();
  }
  
  public void addChangeListener ( final ChangeListener changeListener ) {
    colorChooser.addChangeListener ( changeListener );
  }
  
  public void removeChangeListener ( final ChangeListener changeListener ) {
    colorChooser.removeChangeListener ( changeListener );
  }
  
}
