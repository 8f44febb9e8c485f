/*
 * Shows a borderless, always-on-top modal dialog over one screen with a capture of that screen
 * taken while the dialog is built, where the user drags out a crop rectangle, draws figures over
 * it and confirms with Enter, a middle click or the context menu. The toolbar's toggle buttons
 * choose ScreenArea's tool and open settings popups in the layered pane; the popups write into the
 * class's static drawing settings, and ScreenArea copies those settings into each new Figure when
 * the mouse is pressed. ScreenArea paints the capture, the figures, the dimmed outside of the
 * selection, a magnifier and a fading hint. Saving paints the figures into the captured image with
 * the saving flag set, cuts out the selection, writes it through Utils.saveImageToFile and hands
 * the path to ImageUploader, while cancelling only disposes. Because the dialog is shown as modal,
 * the constructor returns only after it has been hidden.
 */
package com.evnedor.printscreen;

import com.alee.utils.swing.UnselectableButtonGroup;
import com.alee.extended.panel.BorderPanel;
import com.alee.extended.panel.GroupPanel;
import com.alee.graphics.filters.BoxBlurFilter;
import com.alee.graphics.shapes.StarPolygon;
import com.alee.laf.StyleConstants;
import com.alee.laf.button.WebButtonUI;
import com.alee.laf.checkbox.WebCheckBoxUI;
import com.alee.laf.combobox.WebComboBoxCellRenderer;
import com.alee.laf.combobox.WebComboBoxUI;
import com.alee.laf.list.WebListCellRenderer;
import com.alee.laf.list.WebListElement;
import com.alee.laf.list.WebListUI;
import com.alee.laf.scroll.WebScrollPane;
import com.alee.laf.separator.WebSeparator;
import com.alee.laf.slider.WebSliderUI;
import com.alee.laf.tabbedpane.WebTabbedPaneUI;
import com.alee.laf.text.WebTextFieldUI;
import com.alee.utils.ImageUtils;
import com.alee.utils.LafUtils;
import com.alee.utils.SwingUtils;
import com.evnedor.ImageUploader;
import com.evnedor.SingleImagePanel;
import com.evnedor.settings.HotkeyData;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.tooltip.TooltipManager;
import com.evnedor.tooltip.TooltipWay;
import com.evnedor.ui.VerticalFlowLayout;
import com.evnedor.utils.HotkeyUtils;
import com.evnedor.utils.LoggingUtils;
import com.evnedor.utils.Utils;

import info.clearthought.layout.TableLayout;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PrintscreenDialog extends JDialog {
    /**
     * Toolbar and popup icons are loaded as class-path resources relative to ImageUploader's
     * package. The *_TOOL_ICON images appear on the tool toggles, and BORDER_COLOR_ICON and
     * FILL_COLOR_ICON are also reused beside the opacity sliders in the transparency popup.
     */
    public static ImageIcon CROP_TOOL_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/crop.png" ) );
    public static ImageIcon MOVE_TOOL_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/move.png" ) );
    public static ImageIcon CLEAR_LAYERS_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/clear_layers.png" ) );
    public static ImageIcon LAYERS_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/layers.png" ) );
    public static ImageIcon BRUSH_TOOL_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/brush.png" ) );
    public static ImageIcon ARROW_TOOL_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/arrow.png" ) );
    public static ImageIcon LINE_TOOL_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/line.png" ) );
    public static ImageIcon TEXT_TOOL_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/text.png" ) );
    public static ImageIcon ELLIPSE_TOOL_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/ellipse.png" ) );
    public static ImageIcon RECTANGLE_TOOL_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/rectangle.png" ) );
    public static ImageIcon BORDER_COLOR_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/border.png" ) );
    public static ImageIcon FILL_COLOR_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/fill.png" ) );
    public static ImageIcon TRANSPARENCY_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/transparency.png" ) );
    public static ImageIcon STROKE_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/stroke.png" ) );
    public static ImageIcon ADD_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/add.png" ) );
    public static ImageIcon DELETE_ICON = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/delete.png" ) );

    /**
     * Milliseconds the constructor sleeps before capturing. The sleep happens only when
     * ImageUploader.hideFrame() returned true, so the hidden frame has this long to leave the
     * screen before Robot grabs it.
     */
    public static final int FRAME_HIDE_WAIT_TIME = 400;

    /**
     * Catalogue of small shapes offered by the shape-stroke chooser. The default stroke list below
     * takes entries 1 and 5, and entry 0 is what a new figure gets when the user has emptied that
     * list. Entries 0 to 3 are 3- and 6-pixel circles and squares placed at the origin; entries 4
     * to 6 are StarPolygon instances.
     */
    public static Shape[] allShapes = new Shape[ 7 ];

    static {
        allShapes[ 0 ] = new Ellipse2D.Double ( 0, 0, 3, 3 );
        allShapes[ 1 ] = new Ellipse2D.Double ( 0, 0, 6, 6 );
        allShapes[ 2 ] = new Rectangle2D.Double ( 0, 0, 3, 3 );
        allShapes[ 3 ] = new Rectangle2D.Double ( 0, 0, 6, 6 );
        allShapes[ 4 ] = new StarPolygon ( 4, 3, 4, 2, 5, -Math.PI / 10 );
        allShapes[ 5 ] = new StarPolygon ( 6, 5, 6, 3, 5, -Math.PI / 10 );
        allShapes[ 6 ] = new StarPolygon ( 8, 7, 8, 4, 5, -Math.PI / 10 );
    }

    /**
     * True only while doScreenshot paints ScreenArea into the captured image.
     * ScreenArea.paintComponent then skips the capture itself and everything except the figures
     * (highlight boxes, dimming, striped frame, magnifier, hint), so only the figures end up in
     * the saved pixels.
     */
    private boolean saving = false;

    /**
     * Current drawing settings. Being static, they outlive one dialog and carry over to the next
     * capture in the same run. The popups write them; ScreenArea reads them only when a figure is
     * created, and paint uses the values stored in each figure, so existing figures keep what they
     * were created with. borderOpacity is a percentage from 1 to 100 set by a slider.
     */
    public static boolean drawShape = true;
    public static int borderOpacity = 100;
    public static Color border = Color.GRAY;
    /**
     * Icon for the border-colour toggle. It fills a swatch of the current border colour inset 2
     * pixels from the left and top (icon width minus 4, height minus 5) and then draws the
     * color.png image over it. Because it reads the static field at paint time, repainting the
     * button is enough to show a newly chosen colour.
     */
    public static ImageIcon BORDER_COLOR = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/color.png" ) ) {
        public void paintIcon ( java.awt.Component c, java.awt.Graphics g, int x, int y ) {
            Graphics2D g2d = ( Graphics2D ) g;
            g2d.setPaint ( border );
            g2d.fillRect ( x + 2, y + 2, getIconWidth () - 4, getIconHeight () - 5 );
            super.paintIcon ( c, g, x, y );
        }
    };

    /**
     * Stroke settings, grouped by the stroke popup's tabs: strokeWidth is shared by the line,
     * dash, outline and zigzag tabs; dash holds the dash pattern; bigStrokeWidth is the outline
     * tab's line width; amplitude and wavelength belong to the zigzag tab; shapes and advance to
     * the shape tab; strokeText, strokeFont, stretchToFit and repeat to the text tab. All of them
     * go to StrokeType.getStroke when a figure is created.
     */
    public static StrokeType strokeType = StrokeType.line;
    public static float strokeWidth = 1f;
    public static float[] dash = new float[]{ 4f, 4f };
    public static float bigStrokeWidth = 3f;
    public static float amplitude = 3f;
    public static float wavelength = 3f;
    public static Shape[] shapes = new Shape[]{ allShapes[ 1 ], allShapes[ 5 ] };
    public static float advance = 6f;
    public static String strokeText = "Text stroke";
    public static Font strokeFont = Utils.DEFAULT_FONT;
    public static boolean stretchToFit = false;
    public static boolean repeat = true;

    /**
     * Fill settings for fillable figures: fillShape turns fill on, fillOpacity is a percentage
     * from 1 to 100 (default 90) and fill is the colour. FILL_COLOR paints its swatch from fill
     * the same way BORDER_COLOR does from border.
     */
    public static int fillOpacity = 90;
    public static boolean fillShape = true;
    public static Color fill = Color.WHITE;
    public static ImageIcon FILL_COLOR = new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar/color.png" ) ) {
        public void paintIcon ( java.awt.Component c, java.awt.Graphics g, int x, int y ) {
            Graphics2D g2d = ( Graphics2D ) g;
            g2d.setPaint ( fill );
            g2d.fillRect ( x + 2, y + 2, getIconWidth () - 4, getIconHeight () - 5 );
            super.paintIcon ( c, g, x, y );
        }
    };

    /**
     * Text and font given to each new text figure. textFont starts as the default label font at 25
     * points and is replaced from the text tool's popup.
     */
    public static String textString = "Text";
    public static Font textFont = new JLabel ().getFont ().deriveFont ( 25f );

    /**
     * Arrow head width in pixels, copied into each new figure. ScreenArea.getShape derives both
     * the head and the shaft widths from it. It is edited as text in the arrow popup.
     */
    public static int arrowWidth = 30;
    /**
     * cancel and doScreenshot are built in the constructor and shared by the window-closing
     * handler, the Esc, Enter and middle-click handlers and the context menu, so closing and
     * saving each go through one path.
     */
    private Runnable cancel, doScreenshot;
    /**
     * Field initialisers run right after the super constructor, so the main frame is hidden before
     * the constructor body sleeps and captures. The stored result decides whether cancel and
     * doScreenshot restore the frame.
     */
    private boolean wasHidden = ImageUploader.hideFrame ();
    /**
     * Robot bound to the dialog's screen. Besides the initial capture, it grabs the live area
     * under the cursor for the magnifier on every paint.
     */
    private Robot robot;
    /**
     * Capture of the whole screen taken once in the constructor. ScreenArea draws it as the
     * background. The blur and darken menu items change it in place through getSubimage views,
     * which share its pixels, and doScreenshot paints the figures into it before cutting out the
     * selection. It is flushed and set to null once the dialog closes.
     */
    private BufferedImage screen;
    private ScreenArea screenArea;
    private JToggleButton borderColor, fillColor, strokeSettings, transparencySettings;
    private PrintscreenToolbar toolbar;

    /**
     * Inside this constructor the parameter named screen is the GraphicsDevice and hides the image
     * field, which is why the image is reached as this.screen or PrintscreenDialog.this.screen
     * here. It throws if a Robot can't be made for the device or if the wait is interrupted.
     */
    public PrintscreenDialog ( GraphicsDevice screen ) throws AWTException, InterruptedException {
        // The dialog has no owner, an empty title and is not modal yet; building it on the
        // device's default configuration ties it to that screen. Modality is switched on just
        // before it is shown.
        super (( JFrame ) null, "", false, screen.getDefaultConfiguration () );
        if ( wasHidden ) {
            Thread.sleep ( FRAME_HIDE_WAIT_TIME );
        }

        // The screen's bounds in desktop coordinates. They serve both as the capture rectangle
        // and, at the end, as the dialog's own bounds, so the dialog lies exactly over what it
        // shows.
        final Rectangle bounds = screen.getDefaultConfiguration ().getBounds ();
        this.robot = new Robot ( screen );
        // The capture is exactly the screen's area, at its place among the screens, so ScreenArea
        // coordinates and pixel coordinates in screen match one to one. The getSubimage calls and
        // the arrow-key limits rely on that.
        this.screen = robot.createScreenCapture ( bounds );

        getContentPane ().setLayout ( new BorderLayout ( 0, 0 ) );
        setCursor ( Cursor.getPredefinedCursor ( Cursor.CROSSHAIR_CURSOR ) );
        // ScreenArea fills the content pane and does all painting and mouse handling; the toolbar
        // and the popups float above it in the layered pane.
        screenArea = new ScreenArea ();
        getContentPane ().add ( screenArea, BorderLayout.CENTER );

        // Tool buttons come in pairs inside GroupPanels stacked by a vertical flow layout, with
        // separators between sections. Every button gets the same look: WebButtonUI, no focus,
        // zero margin and a 6-pixel empty border.
        toolbar = new PrintscreenToolbar ();
        toolbar.setLayout ( new VerticalFlowLayout ( VerticalFlowLayout.TOP, 0, 0, true, false ) );
        JToggleButton crop = new JToggleButton ( CROP_TOOL_ICON );
        TooltipManager.setTooltip ( this, crop, "<html>Выбор области снимка <b>(C)</b></html>", TooltipWay.down );
        // Single-key hotkeys select the tool buttons: C, M, B, A, L, T, E and R with no modifiers,
        // registered against this dialog through HotkeyUtils. The two layer buttons use
        // Ctrl+Delete and Ctrl+L, so plain L still means the line tool.
        HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_C ), crop, this );
        crop.setUI ( new WebButtonUI () );
        crop.setFocusable ( false );
        crop.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        crop.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        // Crop starts selected to match ScreenArea's initial tool. Each tool's action listener
        // passes its tool to ScreenArea only while its button is selected, and the tools
        // ButtonGroup further down makes the tool buttons mutually exclusive.
        crop.setSelected ( true );
        crop.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( crop.isSelected () ) {
                    updateCurrentTool ( ToolType.crop );
                }
            }
        } );
        JToggleButton move = new JToggleButton ( MOVE_TOOL_ICON );
        TooltipManager.setTooltip ( this, move, "<html>Передвижение добавленных фигур <b>(M)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_M ), move, this );
        move.setUI ( new WebButtonUI () );
        move.setFocusable ( false );
        move.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        move.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        move.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( move.isSelected () ) {
                    updateCurrentTool ( ToolType.move );
                }
            }
        } );
        toolbar.add ( new GroupPanel ( new Component[]{ crop, move } ) );
        toolbar.add ( new BorderPanel ( new WebSeparator ( JSeparator.HORIZONTAL ), 3, 0, 3, 0 ) );
        // Clears every figure through ScreenArea.clearLayers. That call also drops the crop
        // selection and notifies figure listeners, so an open layers list empties too.
        JButton clearLayers = new JButton ( CLEAR_LAYERS_ICON );
        TooltipManager.setTooltip ( this, clearLayers, "<html>Удаление всех добавленных фигур <b>(Ctrl+Delete)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( true, false, false, KeyEvent.VK_DELETE ), clearLayers, this );
        clearLayers.setUI ( new WebButtonUI () );
        clearLayers.setFocusable ( false );
        clearLayers.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        clearLayers.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        clearLayers.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                screenArea.clearLayers ();
            }
        } );
        // The layers popup is created lazily the first time the button is selected and is kept in
        // the listener's fields, so its list and its figures listener exist once per dialog. Later
        // toggles only add it to the popup layer or remove it.
        final JToggleButton layers = new JToggleButton ( LAYERS_ICON );
        TooltipManager.setTooltip ( this, layers, "<html>Список всех добавленных фигур <b>(Ctrl+L)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( true, false, false, KeyEvent.VK_L ), layers, this );
        layers.setUI ( new WebButtonUI () );
        layers.setFocusable ( false );
        layers.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        layers.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        layers.addItemListener ( new ItemListener () {
            private ToolbarDialog layersTD = null;
            private JList layersList = null;

            @Override
            public void itemStateChanged ( ItemEvent e ) {
                if ( layers.isSelected () ) {
                    if ( layersTD == null ) {
                        layersTD = new ToolbarDialog ( layers );
                        layersTD.setLayout ( new BorderLayout () );
                        // The list starts from an array copy of the figures, not the live list. It
                        // is refreshed only by the figures listener registered below, which
                        // ScreenArea calls after it adds, clears or deletes figures.
                        layersList = new JList ( screenArea.getLayers ().toArray () ) {
                            private String noData = "Нет фигур";

                            protected void paintComponent ( Graphics g ) {
                                super.paintComponent ( g );
                                // With no figures, the list paints a bold message centred in its
                                // area instead of rows.
                                if ( getModel ().getSize () == 0 ) {
                                    FontMetrics fm = g.getFontMetrics ();
                                    g.setFont ( g.getFont ().deriveFont ( Font.BOLD ) );
                                    g.setColor ( Color.BLACK );
                                    g.drawString ( noData, getWidth () / 2 - fm.stringWidth ( noData ) / 2, getHeight () / 2 + fm.getAscent () / 2 );
                                }
                            }
                        };
                        TooltipManager.setTooltip ( PrintscreenDialog.this, layersList, "<html><b>Delete</b> - удалить выделенные фигуры</html>", TooltipWay.down );
                        layersList.setUI ( new WebListUI () );
                        layersList.setVisibleRowCount ( 5 );
                        layersList.setFixedCellHeight ( 25 );
                        layersList.setFocusable ( true );
                        layersList.setCellRenderer ( new WebListCellRenderer () {
                            @Override
                            public Component getListCellRendererComponent ( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
                                Figure figure = ( Figure ) value;
                                // Rows show the tool name and icon for each figure's type instead
                                // of the figure's toString.
                                JLabel renderer = ( JLabel ) super.getListCellRendererComponent ( list, ToolType.getToolName ( figure.getFigureType () ), index, isSelected, cellHasFocus );
                                renderer.setIcon ( ToolType.getToolIcon ( figure.getFigureType () ) );
                                return renderer;
                            }
                        } );
                        // Selecting rows highlights the matching figures: all highlights are
                        // cleared without a repaint, the selected ones are set, and then one
                        // repaint shows them. Because the Delete hotkey removes highlighted
                        // figures, selecting rows and pressing Delete deletes those figures, as
                        // the tooltip says.
                        layersList.addListSelectionListener ( new ListSelectionListener () {
                            @Override
                            public void valueChanged ( ListSelectionEvent e ) {
                                screenArea.clearHighlight ( false );
                                for ( Object f : layersList.getSelectedValues () ) {
                                    ( ( Figure ) f ).setHighlighted ( true );
                                }
                                screenArea.repaint ();
                            }
                        } );
                        // Each change swaps in a new model over a fresh array copy. Moving figures
                        // doesn't fire this, since only creation, clearing and deletion notify
                        // listeners.
                        screenArea.addFiguresListener ( new FiguresListener () {
                            @Override
                            public void figuresChanged () {
                                final Object[] array = screenArea.getLayers ().toArray ();
                                layersList.setModel ( new AbstractListModel () {
                                    @Override
                                    public int getSize () {
                                        return array.length;
                                    }

                                    @Override
                                    public Object getElementAt ( int i ) {
                                        return array[ i ];
                                    }
                                } );
                                layersList.repaint ();
                            }
                        } );
                        // The preferred width is fixed at 150 pixels whatever the row content, and
                        // horizontal scrolling is off. The height still comes from five visible
                        // rows of 25 pixels.
                        WebScrollPane listScroll = new WebScrollPane ( layersList, false ) {
                            @Override
                            public Dimension getPreferredSize () {
                                Dimension ps = super.getPreferredSize ();
                                ps.width = 150;
                                return ps;
                            }
                        };
                        listScroll.setHorizontalScrollBarPolicy ( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
                        layersTD.add ( listScroll );
                    }
                    // Each selection re-adds the popup to the popup layer and packs it;
                    // deselection removes it. Focus goes to the list so keyboard selection works
                    // right away.
                    getLayeredPane ().add ( layersTD, JLayeredPane.POPUP_LAYER );
                    layersTD.pack ();
                    layersTD.revalidate ();
                    getLayeredPane ().repaint ();
                    layersList.requestFocus ();
                    layersList.requestFocusInWindow ();
                } else {
                    getLayeredPane ().remove ( layersTD );
                    getLayeredPane ().repaint ();
                }
            }
        } );
        toolbar.add ( new GroupPanel ( new Component[]{ clearLayers, layers } ) );
        toolbar.add ( new BorderPanel ( new WebSeparator ( JSeparator.HORIZONTAL ), 3, 0, 3, 0 ) );
        JToggleButton brush = new JToggleButton ( BRUSH_TOOL_ICON );
        TooltipManager.setTooltip ( this, brush, "<html>Кисточка <b>(B)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_B ), brush, this );
        brush.setUI ( new WebButtonUI () );
        brush.setFocusable ( false );
        brush.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        brush.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        brush.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( brush.isSelected () ) {
                    updateCurrentTool ( ToolType.brush );
                }
            }
        } );
        JToggleButton arrow = new JToggleButton ( ARROW_TOOL_ICON );
        TooltipManager.setTooltip ( this, arrow, "<html>Стрелка <b>(A)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_A ), arrow, this );
        arrow.setUI ( new WebButtonUI () );
        arrow.setFocusable ( false );
        arrow.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        arrow.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        arrow.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( arrow.isSelected () ) {
                    updateCurrentTool ( ToolType.arrow );
                }
            }
        } );
        toolbar.add ( new GroupPanel ( new Component[]{ brush, arrow } ) );
        // Toggle for the arrow settings popup: an open popup is removed and forgotten; otherwise
        // the popup opens only while the arrow button is selected. Both the item listener and
        // mousePressed call it. Trace: clicking an unselected arrow button runs it on press (not
        // selected yet, so nothing happens) and again on the selection change (the popup opens).
        // Clicking the already-selected button runs it on press only and closes the popup, and a
        // further click reopens it. Picking another tool deselects the arrow and closes the popup.
        final Runnable arrowSettings = new Runnable () {
            private ToolbarDialog arrowTD = null;

            @Override
            public void run () {
                if ( arrowTD != null ) {
                    getLayeredPane ().remove ( arrowTD );
                    getLayeredPane ().repaint ();
                    arrowTD = null;
                    return;
                }
                if ( !arrow.isSelected () ) {
                    return;
                }
                arrowTD = new ToolbarDialog ( arrow );
                arrowTD.setLayout ( new BorderLayout ( 4, 4 ) );
                arrowTD.add ( new JLabel ( "Ширина стрелки:" ), BorderLayout.WEST );
                // The text is parsed on every caret move. Text that isn't an integer leaves
                // arrowWidth as it was, with no message; any integer is stored as typed.
                final JTextField textField = new JTextField ( "" + arrowWidth );
                textField.setUI ( new WebTextFieldUI () );
                textField.setHorizontalAlignment ( JTextField.LEFT );
                textField.setColumns ( 3 );
                textField.addCaretListener ( new CaretListener () {
                    @Override
                    public void caretUpdate ( CaretEvent e ) {
                        try {
                            arrowWidth = Integer.parseInt ( textField.getText () );
                        } catch ( Throwable ex ) {
                        }
                    }
                } );
                arrowTD.add ( textField, BorderLayout.CENTER );
                // Releasing Esc in the field calls the same toggle. Because the popup is open, the
                // toggle closes it, and the arrow button stays selected.
                final KeyAdapter escAdapter = new KeyAdapter () {
                    @Override
                    public void keyReleased ( KeyEvent e ) {
                        if ( e.getKeyCode () == KeyEvent.VK_ESCAPE ) {
                            run ();
                        }
                    }
                };
                textField.addKeyListener ( escAdapter );
                getLayeredPane ().add ( arrowTD, JLayeredPane.POPUP_LAYER );
                arrowTD.pack ();
                getLayeredPane ().repaint ();
                textField.requestFocus ();
                textField.requestFocusInWindow ();
            }
        };
        arrow.addItemListener ( new ItemListener () {
            @Override
            public void itemStateChanged ( ItemEvent e ) {
                arrowSettings.run ();
            }
        } );
        arrow.addMouseListener ( new MouseAdapter () {
            @Override
            public void mousePressed ( MouseEvent e ) {
                arrowSettings.run ();
            }
        } );
        JToggleButton line = new JToggleButton ( LINE_TOOL_ICON );
        TooltipManager.setTooltip ( this, line, "<html>Линия <b>(L)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_L ), line, this );
        line.setUI ( new WebButtonUI () );
        line.setFocusable ( false );
        line.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        line.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        line.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( line.isSelected () ) {
                    updateCurrentTool ( ToolType.line );
                }
            }
        } );
        JToggleButton text = new JToggleButton ( TEXT_TOOL_ICON );
        TooltipManager.setTooltip ( this, text, "<html>Текст <b>(T)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_T ), text, this );
        text.setUI ( new WebButtonUI () );
        text.setFocusable ( false );
        text.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        text.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        text.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( text.isSelected () ) {
                    updateCurrentTool ( ToolType.text );
                }
            }
        } );
        // Same open/close toggle as the arrow popup, for the text tool. The popup holds the string
        // to draw and its font and size.
        final Runnable textSettings = new Runnable () {
            private ToolbarDialog textTD = null;

            @Override
            public void run () {
                if ( textTD != null ) {
                    getLayeredPane ().remove ( textTD );
                    getLayeredPane ().repaint ();
                    textTD = null;
                    return;
                }
                if ( !text.isSelected () ) {
                    return;
                }
                textTD = new ToolbarDialog ( text );
                textTD.setLayout ( new VerticalFlowLayout ( VerticalFlowLayout.TOP, 0, 0, true, false ) );
                final JTextField textField = new JTextField ( textString );
                textField.setUI ( new WebTextFieldUI () );
                textField.setHorizontalAlignment ( JTextField.LEFT );
                textField.setColumns ( 10 );
                // textString follows the field on every caret move, so an empty field gives empty
                // text for the next text figure.
                textField.addCaretListener ( new CaretListener () {
                    @Override
                    public void caretUpdate ( CaretEvent e ) {
                        textString = textField.getText ();
                    }
                } );
                // While the text field has focus, the HotkeyUtils hotkeys are off, so typing
                // letters such as C or T enters text instead of switching tools. They come back on
                // when the field loses focus.
                textField.addFocusListener ( new FocusAdapter () {
                    @Override
                    public void focusGained ( FocusEvent e ) {
                        HotkeyUtils.disableHotkeys ();
                    }

                    @Override
                    public void focusLost ( FocusEvent e ) {
                        HotkeyUtils.enableHotkeys ();
                    }
                } );
                textTD.add ( textField );
                // Fonts from SwingUtils.getFonts are listed by name, and each row is rendered in
                // its own font.
                final JComboBox fontChooser = new JComboBox ( SwingUtils.getFonts () );
                fontChooser.setUI ( new WebComboBoxUI () );
                fontChooser.setRenderer ( new WebComboBoxCellRenderer () {
                    @Override
                    public Component getListCellRendererComponent ( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
                        Font font = ( Font ) value;
                        JLabel renderer = ( JLabel ) super.getListCellRendererComponent ( list, font.getFontName (), index, isSelected, cellHasFocus );
                        renderer.setFont ( font );
                        return renderer;
                    }
                } );
                fontChooser.setSelectedItem ( textFont );
                final JTextField sizeField = new JTextField ( "" + textFont.getSize () );
                sizeField.setUI ( new WebTextFieldUI () );
                sizeField.setHorizontalAlignment ( JTextField.CENTER );
                sizeField.setColumns ( 3 );
                // Rebuilds textFont from the chosen face and the typed size, and runs when either
                // of them changes. A size that isn't an integer keeps the previous font, so
                // half-typed input changes nothing.
                final Runnable updateFont = new Runnable () {
                    @Override
                    public void run () {
                        try {
                            textFont = ( ( Font ) fontChooser.getSelectedItem () ).deriveFont ( ( float ) Integer.parseInt ( sizeField.getText () ) );
                        } catch ( Throwable e ) {
                        }
                    }
                };
                fontChooser.addActionListener ( new ActionListener () {
                    @Override
                    public void actionPerformed ( ActionEvent e ) {
                        updateFont.run ();
                    }
                } );
                sizeField.addCaretListener ( new CaretListener () {
                    @Override
                    public void caretUpdate ( CaretEvent e ) {
                        updateFont.run ();
                    }
                } );
                textTD.add ( new GroupPanel ( new Component[]{ fontChooser, sizeField } ) );
                // Esc closes the popup from the size field or the font chooser; the text field has
                // no Esc handler.
                final KeyAdapter escAdapter = new KeyAdapter () {
                    @Override
                    public void keyReleased ( KeyEvent e ) {
                        if ( e.getKeyCode () == KeyEvent.VK_ESCAPE ) {
                            run ();
                        }
                    }
                };
                sizeField.addKeyListener ( escAdapter );
                fontChooser.addKeyListener ( escAdapter );
                getLayeredPane ().add ( textTD, JLayeredPane.POPUP_LAYER );
                textTD.pack ();
                getLayeredPane ().repaint ();
                // Focus starts in the size field, not the text field, so hotkeys stay enabled
                // until the text field is clicked.
                sizeField.requestFocus ();
                sizeField.requestFocusInWindow ();
            }
        };
        text.addItemListener ( new ItemListener () {
            @Override
            public void itemStateChanged ( ItemEvent e ) {
                textSettings.run ();
            }
        } );
        text.addMouseListener ( new MouseAdapter () {
            @Override
            public void mousePressed ( MouseEvent e ) {
                textSettings.run ();
            }
        } );
        toolbar.add ( new GroupPanel ( new Component[]{ line, text } ) );
        JToggleButton ellipse = new JToggleButton ( ELLIPSE_TOOL_ICON );
        TooltipManager.setTooltip ( this, ellipse, "<html>Овал <b>(E)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_E ), ellipse, this );
        ellipse.setUI ( new WebButtonUI () );
        ellipse.setFocusable ( false );
        ellipse.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        ellipse.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        ellipse.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( ellipse.isSelected () ) {
                    updateCurrentTool ( ToolType.ellipse );
                }
            }
        } );
        JToggleButton rectangle = new JToggleButton ( RECTANGLE_TOOL_ICON );
        TooltipManager.setTooltip ( this, rectangle, "<html>Прямоугольник <b>(R)</b></html>", TooltipWay.down );
        HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_R ), rectangle, this );
        rectangle.setUI ( new WebButtonUI () );
        rectangle.setFocusable ( false );
        rectangle.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        rectangle.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        rectangle.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( rectangle.isSelected () ) {
                    updateCurrentTool ( ToolType.rectangle );
                }
            }
        } );
        toolbar.add ( new GroupPanel ( new Component[]{ ellipse, rectangle } ) );
        // Makes the eight tool toggles mutually exclusive. Together with the action listeners,
        // this keeps ScreenArea's tool equal to the selected button.
        ButtonGroup tools = new ButtonGroup ();
        tools.add ( crop );
        tools.add ( line );
        tools.add ( brush );
        tools.add ( arrow );
        tools.add ( ellipse );
        tools.add ( rectangle );
        tools.add ( move );
        tools.add ( text );
        toolbar.add ( new BorderPanel ( new WebSeparator ( JSeparator.HORIZONTAL ), 3, 0, 3, 0 ) );
        // drawBorder switches borders for new figures on and off and has two action listeners.
        // This one copies the state into drawShape. The one below deselects borderColor while
        // borders are off, which closes its colour popup through its item listener, and enables
        // borderColor only while drawBorder is selected.
        JToggleButton drawBorder = new JToggleButton ( BORDER_COLOR_ICON );
        TooltipManager.setTooltip ( this, drawBorder, "Рисовать границу фигуры", TooltipWay.down );
        drawBorder.setUI ( new WebButtonUI () );
        drawBorder.setFocusable ( false );
        drawBorder.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        drawBorder.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        drawBorder.setSelected ( drawShape );
        drawBorder.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                drawShape = drawBorder.isSelected ();
            }
        } );
        borderColor = new JToggleButton ( BORDER_COLOR );
        TooltipManager.setTooltip ( this, borderColor, "Цвет границы фигуры", TooltipWay.down );
        WebButtonUI borderUI = new WebButtonUI ();
        borderUI.setShadeToggleIcon ( false );
        borderColor.setUI ( borderUI );
        borderColor.setFocusable ( false );
        borderColor.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        borderColor.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        borderColor.setEnabled ( drawBorder.isSelected () );//чтобы гасло
        // The colour popup is created lazily on the first selection change, with the current
        // border colour, and is kept for the dialog's life. Its change listener copies each new
        // colour into the static border field and repaints the button so the swatch icon follows.
        borderColor.addItemListener ( new ItemListener () {
            private ColorToolbarDialog borderCTD = null;

            @Override
            public void itemStateChanged ( ItemEvent e ) {
                if ( borderCTD == null ) {
                    borderCTD = new ColorToolbarDialog ( borderColor, border );
                    borderCTD.addChangeListener ( new ChangeListener () {
                        @Override
                        public void stateChanged ( ChangeEvent e ) {
                            border = borderCTD.getColor ();
                            borderColor.repaint ();
                        }
                    } );
                }
                if ( !borderColor.isSelected () ) {
                    getLayeredPane ().remove ( borderCTD );
                    getLayeredPane ().repaint ();
                } else {
                    getLayeredPane ().add ( borderCTD, JLayeredPane.POPUP_LAYER );
                    borderCTD.pack ();
                    getLayeredPane ().repaint ();
                }
            }
        } );
        drawBorder.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( !drawBorder.isSelected () ) {
                    borderColor.setSelected ( false );
                }
                borderColor.setEnabled ( drawBorder.isSelected () );
            }
        } );
        toolbar.add ( new GroupPanel ( new Component[]{ drawBorder, borderColor } ) );
        // The fill toggle and the fill colour popup work like the border pair above, writing
        // fillShape and fill instead.
        JToggleButton drawFill = new JToggleButton ( FILL_COLOR_ICON );
        TooltipManager.setTooltip ( this, drawFill, "Заливать фигуру цветом", TooltipWay.down );
        drawFill.setUI ( new WebButtonUI () );
        drawFill.setFocusable ( false );
        drawFill.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        drawFill.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        drawFill.setSelected ( fillShape );
        drawFill.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                fillShape = drawFill.isSelected ();
            }
        } );
        fillColor = new JToggleButton ( FILL_COLOR );
        TooltipManager.setTooltip ( this, fillColor, "Цвет заливки", TooltipWay.down );
        WebButtonUI fillUI = new WebButtonUI ();
        fillUI.setShadeToggleIcon ( false );
        fillColor.setUI ( fillUI );
        fillColor.setFocusable ( false );
        fillColor.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        fillColor.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        fillColor.setEnabled ( drawFill.isSelected () );//чтобы гасло
        fillColor.addItemListener ( new ItemListener () {
            private ColorToolbarDialog fillCTD = null;

            @Override
            public void itemStateChanged ( ItemEvent e ) {
                if ( fillCTD == null ) {
                    fillCTD = new ColorToolbarDialog ( fillColor, fill );
                    fillCTD.addChangeListener ( new ChangeListener () {
                        @Override
                        public void stateChanged ( ChangeEvent e ) {
                            fill = fillCTD.getColor ();
                            fillColor.repaint ();
                        }
                    } );
                }
                if ( !fillColor.isSelected () ) {
                    getLayeredPane ().remove ( fillCTD );
                    getLayeredPane ().repaint ();
                } else {
                    getLayeredPane ().add ( fillCTD, JLayeredPane.POPUP_LAYER );
                    fillCTD.pack ();
                    getLayeredPane ().repaint ();
                }
            }
        } );
        drawFill.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( !drawFill.isSelected () ) {
                    fillColor.setSelected ( false );
                }
                fillColor.setEnabled ( drawFill.isSelected () );
            }
        } );
        toolbar.add ( new GroupPanel ( new Component[]{ drawFill, fillColor } ) );
        strokeSettings = new JToggleButton ( STROKE_ICON );
        TooltipManager.setTooltip ( this, strokeSettings, "Настройки отрисовки границы", TooltipWay.down );
        strokeSettings.setUI ( new WebButtonUI () );
        strokeSettings.setFocusable ( false );
        strokeSettings.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        strokeSettings.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        // The stroke popup is built once by createStrokeSettingsDialog on the first selection
        // change. Selecting the button adds it to the popup layer, and deselecting removes it.
        strokeSettings.addItemListener ( new ItemListener () {
            private ToolbarDialog strokeTD = null;

            @Override
            public void itemStateChanged ( ItemEvent e ) {
                if ( strokeTD == null ) {
                    strokeTD = createStrokeSettingsDialog ();
                }
                if ( !strokeSettings.isSelected () ) {
                    getLayeredPane ().remove ( strokeTD );
                    getLayeredPane ().repaint ();
                } else {
                    getLayeredPane ().add ( strokeTD, JLayeredPane.POPUP_LAYER );
                    strokeTD.pack ();
                    getLayeredPane ().repaint ();
                }
            }
        } );
        transparencySettings = new JToggleButton ( TRANSPARENCY_ICON );
        TooltipManager.setTooltip ( this, transparencySettings, "Настройки прозрачности границы и заливки", TooltipWay.down );
        transparencySettings.setUI ( new WebButtonUI () );
        transparencySettings.setFocusable ( false );
        transparencySettings.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        transparencySettings.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        // The transparency popup is built once by createTransparencySettingsDialog and is shown or
        // hidden like the stroke popup.
        transparencySettings.addItemListener ( new ItemListener () {
            private ToolbarDialog transparencyTD = null;

            @Override
            public void itemStateChanged ( ItemEvent e ) {
                if ( transparencyTD == null ) {
                    transparencyTD = createTransparencySettingsDialog ();
                }
                if ( !transparencySettings.isSelected () ) {
                    getLayeredPane ().remove ( transparencyTD );
                    getLayeredPane ().repaint ();
                } else {
                    getLayeredPane ().add ( transparencyTD, JLayeredPane.POPUP_LAYER );
                    transparencyTD.pack ();
                    getLayeredPane ().repaint ();
                }
            }
        } );
        toolbar.add ( new GroupPanel ( new Component[]{ strokeSettings, transparencySettings } ) );
        // The four settings toggles share one button group, so selecting one deselects the others,
        // whose item listeners remove their popups; in this way one settings popup is on screen at
        // a time.
        UnselectableButtonGroup settingsGroup = new UnselectableButtonGroup ();
        settingsGroup.add ( borderColor );
        settingsGroup.add ( fillColor );
        settingsGroup.add ( strokeSettings );
        settingsGroup.add ( transparencySettings );
        toolbar.pack ();
        // The toolbar enters the palette layer only if the settings say to show it; the context
        // menu can add or remove it later.
        if ( SettingsDialog.getInstance ().shouldShowTools () ) {
            getLayeredPane ().add ( toolbar, JLayeredPane.PALETTE_LAYER );
        }

        // Cancel disposes the dialog, frees the capture and restores the main frame only if this
        // dialog hid it. No image is written.
        cancel = new Runnable () {
            @Override
            public void run () {
                dispose ();
                PrintscreenDialog.this.screen.flush ();
                PrintscreenDialog.this.screen = null;
                if ( wasHidden ) {
                    ImageUploader.restoreFrame ( false );
                }
            }
        };
        // sr comes from the crop corners. With saving set, ScreenArea paints into the capture's
        // own Graphics, so the figures are burned into the captured pixels at their opacities. The
        // subimage is one pixel wider and taller than sr because sr's size is the distance between
        // corners: corners (10,20) and (110,70) give sr 100x50 and a 101x51 image that holds both
        // corner pixels. The clamp in getSelectionRect keeps that extra pixel inside the image.
        doScreenshot = new Runnable () {
            @Override
            public void run () {
                try {
                    Rectangle sr = screenArea.getSelectionRect ();
                    saving = true;
                    Graphics2D g2d = PrintscreenDialog.this.screen.createGraphics ();
                    screenArea.paintComponent ( g2d );
                    g2d.dispose ();
                    saving = false;
                    BufferedImage subimage = PrintscreenDialog.this.screen.getSubimage ( sr.x, sr.y, sr.width + 1, sr.height + 1 );
                    File tmpImage = Utils.saveImageToFile ( subimage );
                    subimage.flush ();
                    PrintscreenDialog.this.dispose ();
                    PrintscreenDialog.this.screen.flush ();
                    PrintscreenDialog.this.screen = null;
                    ImageUploader.createImagePanel ( tmpImage.getAbsolutePath (), true );
                } catch ( Throwable ex ) {
                    saving = false;
                    LoggingUtils.message ( "Не удалось сохранить снимок части экрана: " + ex );
                }
                // Runs after both success and failure: the main frame comes back when this dialog
                // hid it, or when uploaded codes aren't being copied to the clipboard.
                if ( !SettingsDialog.getInstance ().shouldCopyUploadedImagesCodesToClipboard () || wasHidden ) {
                    ImageUploader.restoreFrame ( false );
                }
            }
        };
        // Window-manager close requests go through cancel, and the close operation set below is
        // DO_NOTHING_ON_CLOSE, so nothing else happens on close.
        addWindowListener ( new WindowAdapter () {
            @Override
            public void windowClosing ( WindowEvent e ) {
                cancel.run ();
            }
        } );
        // Undecorated, always on top and placed on the captured bounds, the dialog covers its
        // whole screen, and setVisible blocks here until cancel or a save disposes it.
        setAlwaysOnTop ( true );
        setUndecorated ( true );
        setBounds ( bounds );
        setModal ( true );
        setDefaultCloseOperation ( WindowConstants.DO_NOTHING_ON_CLOSE );
        setVisible ( true );
        screenArea.requestFocus ();
        screenArea.requestFocusInWindow ();
    }

    /**
     * Only forwards the tool to ScreenArea; the next mouse press uses it.
     */
    private void updateCurrentTool ( ToolType tool ) {
        screenArea.setToolType ( tool );
    }

    /**
     * Builds the transparency popup: a decorative gradient strip, then one slider for border
     * opacity and one for fill opacity, each beside its icon.
     */
    private ToolbarDialog createTransparencySettingsDialog () {
        ToolbarDialog transparencyTD = new ToolbarDialog ( transparencySettings );
        transparencyTD.setLayout ( new VerticalFlowLayout ( VerticalFlowLayout.TOP, 0, 0, true, false ) );
        // The painted strip is a right triangle rising from bottom-left to top-right, inset by
        // shadeWidth. It is filled first with the SingleImagePanel.ALPHA_IMAGE texture, then with
        // a gray-to-transparent horizontal gradient, and is then shaded and outlined. Its
        // preferred height is fixed at 24 pixels.
        transparencyTD.add ( new JComponent () {
            private int shadeWidth = 4;
            private Color transparent = new Color ( 255, 255, 255, 0 );

            protected void paintComponent ( Graphics g ) {
                super.paintComponent ( g );
                Graphics2D g2d = ( Graphics2D ) g;
                g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                GeneralPath gp = new GeneralPath ( GeneralPath.WIND_EVEN_ODD );
                gp.moveTo ( shadeWidth, getHeight () - shadeWidth - 1 );
                gp.lineTo ( getWidth () - shadeWidth - 1, shadeWidth );
                gp.lineTo ( getWidth () - shadeWidth - 1, getHeight () - shadeWidth - 1 );
                gp.closePath ();
                g2d.setPaint ( new TexturePaint ( SingleImagePanel.ALPHA_IMAGE, new Rectangle2D.Double ( shadeWidth, shadeWidth, SingleImagePanel.ALPHA_IMAGE.getWidth (), SingleImagePanel.ALPHA_IMAGE.getHeight () ) ) );
                g2d.fill ( gp );
                g2d.setPaint ( new GradientPaint ( shadeWidth, 0, Color.GRAY, getWidth () - shadeWidth, 0, transparent ) );
                g2d.fill ( gp );
                LafUtils.drawShade ( g2d, gp, StyleConstants.shadeColor, shadeWidth );
                g2d.setPaint ( Color.GRAY );
                g2d.draw ( gp );
            }

            @Override
            public Dimension getPreferredSize () {
                Dimension ps = super.getPreferredSize ();
                ps.height = 24;
                return ps;
            }
        } );
        // The sliders run from 1 to 100 but are reversed against the stored opacity: slider value
        // = 101 - opacity. With fillOpacity 90 the slider starts at 11; dragging it to 1 gives 100
        // (opaque) and dragging it to 100 gives 1. So the opaque end is on the left, where the
        // strip above is gray, and opacity never reaches 0.
        final JSlider borderOpacitySlider = new JSlider ( JSlider.HORIZONTAL, 1, 100, 101 - borderOpacity ) {
            @Override
            public Dimension getPreferredSize () {
                Dimension ps = super.getPreferredSize ();
                ps.width = 100;
                return ps;
            }
        };
        WebSliderUI boUI = new WebSliderUI ( borderOpacitySlider );
        boUI.setAngledThumb ( false );
        borderOpacitySlider.setUI ( boUI );
        borderOpacitySlider.setPaintLabels ( false );
        borderOpacitySlider.setPaintTicks ( false );
        borderOpacitySlider.setFocusable ( false );
        borderOpacitySlider.addChangeListener ( new ChangeListener () {
            @Override
            public void stateChanged ( ChangeEvent e ) {
                borderOpacity = 101 - borderOpacitySlider.getValue ();
            }
        } );
        transparencyTD.add ( new GroupPanel ( new Component[]{ new BorderPanel ( new JLabel ( BORDER_COLOR_ICON ), 3 ), borderOpacitySlider } ) );
        final JSlider fillOpacitySlider = new JSlider ( JSlider.HORIZONTAL, 1, 100, 101 - fillOpacity ) {
            @Override
            public Dimension getPreferredSize () {
                Dimension ps = super.getPreferredSize ();
                ps.width = 100;
                return ps;
            }
        };
        WebSliderUI foUI = new WebSliderUI ( fillOpacitySlider );
        foUI.setAngledThumb ( false );
        fillOpacitySlider.setUI ( foUI );
        fillOpacitySlider.setPaintLabels ( false );
        fillOpacitySlider.setPaintTicks ( false );
        fillOpacitySlider.setFocusable ( false );
        fillOpacitySlider.addChangeListener ( new ChangeListener () {
            @Override
            public void stateChanged ( ChangeEvent e ) {
                fillOpacity = 101 - fillOpacitySlider.getValue ();
            }
        } );
        transparencyTD.add ( new GroupPanel ( new Component[]{ new BorderPanel ( new JLabel ( FILL_COLOR_ICON ), 3 ), fillOpacitySlider } ) );
        return transparencyTD;
    }

    /**
     * Stroke popup with one tab per stroke type. Each tab is labelled by a StrokePreview of that
     * type's default stroke instead of text.
     */
    private ToolbarDialog createStrokeSettingsDialog () {
        ToolbarDialog strokeTD = new ToolbarDialog ( strokeSettings );
        strokeTD.setLayout ( new BorderLayout () );
        final JTabbedPane strokeTypes = new JTabbedPane ();
        strokeTypes.setUI ( new WebTabbedPaneUI () );
        strokeTD.add ( strokeTypes, BorderLayout.CENTER );
        strokeTypes.addTab ( "", createLineStrokePanel () );
        strokeTypes.setTabComponentAt ( 0, new StrokePreview ( StrokeType.line ) );
        strokeTypes.addTab ( "", createDashStrokePanel () );
        strokeTypes.setTabComponentAt ( 1, new StrokePreview ( StrokeType.dash ) );
        strokeTypes.addTab ( "", createOutlineStrokePanel () );
        strokeTypes.setTabComponentAt ( 2, new StrokePreview ( StrokeType.outline ) );
        strokeTypes.addTab ( "", createZigzagStrokePanel () );
        strokeTypes.setTabComponentAt ( 3, new StrokePreview ( StrokeType.zigzag ) );
        strokeTypes.addTab ( "", createShapeStrokePanel () );
        strokeTypes.setTabComponentAt ( 4, new StrokePreview ( StrokeType.shape ) );
        strokeTypes.addTab ( "", createTextStrokePanel () );
        strokeTypes.setTabComponentAt ( 5, new StrokePreview ( StrokeType.text ) );
        // Tab index and StrokeType are matched through StrokeType.values(), so the tabs above must
        // be added in the enum's declaration order. The change listener is attached after the
        // initial selection and writes the chosen type to strokeType on every tab switch.
        final List<StrokeType> types = new ArrayList<StrokeType> ();
        Collections.addAll ( types, StrokeType.values () );
        strokeTypes.setSelectedIndex ( types.indexOf ( strokeType ) );
        strokeTypes.addChangeListener ( new ChangeListener () {
            @Override
            public void stateChanged ( ChangeEvent e ) {
                strokeType = types.get ( strokeTypes.getSelectedIndex () );
            }
        } );
        return strokeTD;
    }

    /**
     * Line tab: a single width field for strokeWidth.
     */
    private JPanel createLineStrokePanel () {
        JPanel linePanel = new JPanel ();
        linePanel.setOpaque ( false );
        linePanel.setBorder ( BorderFactory.createEmptyBorder ( 2, 4, 0, 0 ) );
        linePanel.setLayout ( new VerticalFlowLayout ( VerticalFlowLayout.TOP, 0, 0, true, false ) );
        final JTextField widthField = new JTextField ();
        widthField.setUI ( new WebTextFieldUI () );
        widthField.setHorizontalAlignment ( SwingUtilities.CENTER );
        widthField.setColumns ( 5 );
        // strokeWidth is shared by four tabs, so the field reloads it whenever the panel is shown
        // (ancestorAdded) and selects it for overtyping. Without this, it could show a value that
        // another tab has since changed.
        widthField.addAncestorListener ( new AncestorListener () {
            @Override
            public void ancestorAdded ( AncestorEvent event ) {
                widthField.setText ( "" + strokeWidth );
                widthField.selectAll ();
            }

            @Override
            public void ancestorRemoved ( AncestorEvent event ) {
            }

            @Override
            public void ancestorMoved ( AncestorEvent event ) {
            }
        } );
        // Commits the field on Enter or when it loses focus. Unlike the caret listener below, text
        // that isn't a number resets strokeWidth to 1 and writes 1.0 back into the field.
        final Runnable setWidth = new Runnable () {
            @Override
            public void run () {
                try {
                    strokeWidth = Float.parseFloat ( widthField.getText () );
                } catch ( Throwable ex ) {
                    strokeWidth = 1f;
                    widthField.setText ( "" + strokeWidth );
                }
            }
        };
        widthField.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                setWidth.run ();
            }
        } );
        widthField.addFocusListener ( new FocusAdapter () {
            @Override
            public void focusLost ( FocusEvent e ) {
                setWidth.run ();
            }
        } );
        // Live update on each caret move. Unparsable text keeps the last value until Enter or
        // focus loss applies the reset above.
        widthField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    strokeWidth = Float.parseFloat ( widthField.getText () );
                } catch ( Throwable ex ) {
                }
            }
        } );
        widthField.putClientProperty ( GroupPanel.FILL_CELL, true );//чтобы длина изменилась
        linePanel.add ( new GroupPanel ( new Component[]{ new JLabel ( "Ширина бордера:", JLabel.RIGHT ), widthField } ) );
        return linePanel;
    }

    /**
     * Dash tab: the shared width field (same reload-on-show and live parsing as the line tab, but
     * without the reset) and the dash pattern field.
     */
    private JPanel createDashStrokePanel () {
        JPanel dashPanel = new JPanel ();
        dashPanel.setOpaque ( false );
        dashPanel.setBorder ( BorderFactory.createEmptyBorder ( 2, 4, 0, 0 ) );
        dashPanel.setLayout ( new TableLayout ( new double[][]{ { TableLayout.PREFERRED, TableLayout.FILL },
                { TableLayout.PREFERRED, TableLayout.PREFERRED } } ) );
        final JTextField widthField = new JTextField ();
        widthField.setUI ( new WebTextFieldUI () );
        widthField.setHorizontalAlignment ( SwingUtilities.CENTER );
        widthField.setColumns ( 5 );
        widthField.addAncestorListener ( new AncestorListener () {
            @Override
            public void ancestorAdded ( AncestorEvent event ) {
                widthField.setText ( "" + strokeWidth );
                widthField.selectAll ();
            }

            @Override
            public void ancestorRemoved ( AncestorEvent event ) {
            }

            @Override
            public void ancestorMoved ( AncestorEvent event ) {
            }
        } );
        widthField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    strokeWidth = Float.parseFloat ( widthField.getText () );
                } catch ( Throwable ex ) {
                }
            }
        } );
        dashPanel.add ( new JLabel ( "Ширина бордера:", JLabel.RIGHT ), "0,0" );
        dashPanel.add ( widthField, "1,0" );
        final JTextField dashField = new JTextField ( getDashString () );
        dashField.setUI ( new WebTextFieldUI () );
        dashField.setHorizontalAlignment ( SwingUtilities.CENTER );
        dashField.setColumns ( 10 );
        // Parses the pattern on every caret move: spaces are removed, the text is split on commas,
        // and tokens that aren't numbers are skipped. For example "4, 8,x,2" gives {4, 8, 2}, and
        // an empty field gives an empty array. A new array replaces dash and the old one is never
        // changed, so figures created earlier keep their pattern.
        dashField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    String dashString = dashField.getText ();
                    dashString = dashString.replaceAll ( " ", "" );
                    StringTokenizer st = new StringTokenizer ( dashString, ",", false );
                    List<Float> dashes = new ArrayList<Float> ();
                    while ( st.hasMoreTokens () ) {
                        try {
                            dashes.add ( Float.parseFloat ( st.nextToken () ) );
                        } catch ( Throwable ex ) {
                        }
                    }
                    dash = new float[ dashes.size () ];
                    for ( int i = 0; i < dashes.size (); i++ ) {
                        dash[ i ] = dashes.get ( i );
                    }
                } catch ( Throwable ex ) {
                }
            }
        } );
        dashPanel.add ( new JLabel ( "Ширина штрихов:", JLabel.RIGHT ), "0,1" );
        dashPanel.add ( dashField, "1,1" );
        return dashPanel;
    }

    /**
     * Builds the field's initial text, the reverse of the parser above: values joined with commas
     * and no spaces, printed as Java prints floats, so the default {4, 4} gives "4.0,4.0".
     */
    private String getDashString () {
        String dashString = "";
        for ( int i = 0; i < dash.length; i++ ) {
            dashString = dashString + dash[ i ] + ( i != dash.length - 1 ? "," : "" );
        }
        return dashString;
    }

    /**
     * Outline tab: the shared width field plus bigStrokeWidth, both parsed live; unparsable text
     * keeps the previous value.
     */
    private JPanel createOutlineStrokePanel () {
        JPanel outlinePanel = new JPanel ();
        outlinePanel.setOpaque ( false );
        outlinePanel.setBorder ( BorderFactory.createEmptyBorder ( 2, 4, 0, 0 ) );
        outlinePanel.setLayout ( new TableLayout ( new double[][]{ { TableLayout.PREFERRED, TableLayout.FILL },
                { TableLayout.PREFERRED, TableLayout.PREFERRED } } ) );
        final JTextField widthField = new JTextField ();
        widthField.setUI ( new WebTextFieldUI () );
        widthField.setHorizontalAlignment ( SwingUtilities.CENTER );
        widthField.setColumns ( 5 );
        widthField.addAncestorListener ( new AncestorListener () {
            @Override
            public void ancestorAdded ( AncestorEvent event ) {
                widthField.setText ( "" + strokeWidth );
            }

            @Override
            public void ancestorRemoved ( AncestorEvent event ) {
            }

            @Override
            public void ancestorMoved ( AncestorEvent event ) {
            }
        } );
        widthField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    strokeWidth = Float.parseFloat ( widthField.getText () );
                } catch ( Throwable ex ) {
                }
            }
        } );
        outlinePanel.add ( new JLabel ( "Ширина бордера:", JLabel.RIGHT ), "0,0" );
        outlinePanel.add ( widthField, "1,0" );
        final JTextField bigWidthField = new JTextField ( "" + bigStrokeWidth );
        bigWidthField.setUI ( new WebTextFieldUI () );
        bigWidthField.setHorizontalAlignment ( SwingUtilities.CENTER );
        bigWidthField.setColumns ( 5 );
        bigWidthField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    bigStrokeWidth = Float.parseFloat ( bigWidthField.getText () );
                } catch ( Throwable ex ) {
                }
            }
        } );
        outlinePanel.add ( new JLabel ( "Ширина линии:", JLabel.RIGHT ), "0,1" );
        outlinePanel.add ( bigWidthField, "1,1" );
        return outlinePanel;
    }

    /**
     * Zigzag tab: the shared width field plus amplitude and wavelength, all parsed live as floats,
     * with unparsable text ignored.
     */
    private JPanel createZigzagStrokePanel () {
        JPanel zigzagPanel = new JPanel ();
        zigzagPanel.setOpaque ( false );
        zigzagPanel.setBorder ( BorderFactory.createEmptyBorder ( 2, 4, 0, 0 ) );
        zigzagPanel.setLayout ( new TableLayout ( new double[][]{ { TableLayout.PREFERRED, TableLayout.FILL },
                { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED } } ) );
        final JTextField widthField = new JTextField ();
        widthField.setUI ( new WebTextFieldUI () );
        widthField.setHorizontalAlignment ( SwingUtilities.CENTER );
        widthField.setColumns ( 5 );
        widthField.addAncestorListener ( new AncestorListener () {
            @Override
            public void ancestorAdded ( AncestorEvent event ) {
                widthField.setText ( "" + strokeWidth );
            }

            @Override
            public void ancestorRemoved ( AncestorEvent event ) {
            }

            @Override
            public void ancestorMoved ( AncestorEvent event ) {
            }
        } );
        widthField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    strokeWidth = Float.parseFloat ( widthField.getText () );
                } catch ( Throwable ex ) {
                }
            }
        } );
        zigzagPanel.add ( new JLabel ( "Ширина бордера:", JLabel.RIGHT ), "0,0" );
        zigzagPanel.add ( widthField, "1,0" );
        final JTextField amplitudeField = new JTextField ( "" + amplitude );
        amplitudeField.setUI ( new WebTextFieldUI () );
        amplitudeField.setHorizontalAlignment ( SwingUtilities.CENTER );
        amplitudeField.setColumns ( 5 );
        amplitudeField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    amplitude = Float.parseFloat ( amplitudeField.getText () );
                } catch ( Throwable ex ) {
                }
            }
        } );
        zigzagPanel.add ( new JLabel ( "Амплитуда:", JLabel.RIGHT ), "0,1" );
        zigzagPanel.add ( amplitudeField, "1,1" );
        final JTextField wavelengthField = new JTextField ( "" + wavelength );
        wavelengthField.setUI ( new WebTextFieldUI () );
        wavelengthField.setHorizontalAlignment ( SwingUtilities.CENTER );
        wavelengthField.setColumns ( 5 );
        wavelengthField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    wavelength = Float.parseFloat ( wavelengthField.getText () );
                } catch ( Throwable ex ) {
                }
            }
        } );
        zigzagPanel.add ( new JLabel ( "Длина \"волны\":", JLabel.RIGHT ), "0,2" );
        zigzagPanel.add ( wavelengthField, "1,2" );
        return zigzagPanel;
    }

    /**
     * Shape tab. The user picks a shape from allShapes, appends it to the shapes list or drops the
     * list's last entry, previews the list, and edits the spacing between shapes.
     */
    private JPanel createShapeStrokePanel () {
        JPanel shapePanel = new JPanel ();
        shapePanel.setOpaque ( false );
        shapePanel.setBorder ( BorderFactory.createEmptyBorder ( 2, 4, 0, 0 ) );
        shapePanel.setLayout ( new TableLayout ( new double[][]{ { TableLayout.PREFERRED, TableLayout.FILL },
                { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED } } ) );
        final JComboBox shapesChooser = new JComboBox ( allShapes );
        shapesChooser.setUI ( new WebComboBoxUI () );
        shapesChooser.setRenderer ( new WebListCellRenderer () {
            private Border border = BorderFactory.createEmptyBorder ( 11, 11, 11, 11 );
            // One component serves every row. The renderer stores the row's shape in a client
            // property, and the element paints that shape filled in gray, shifted from the centre
            // by half of its bounds' size.
            private WebListElement shapeElement = new WebListElement () {
                protected void paintComponent ( Graphics g ) {
                    super.paintComponent ( g );
                    Graphics2D g2d = ( Graphics2D ) g;
                    g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                    Shape shape = ( Shape ) getClientProperty ( "shape" );
                    Rectangle b = shape.getBounds ();
                    g2d.translate ( getWidth () / 2 - b.width / 2, getHeight () / 2 - b.height / 2 );
                    g2d.setPaint ( Color.GRAY );
                    g2d.fill ( shape );
                }
            };

            @Override
            public Component getListCellRendererComponent ( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
                shapeElement.putClientProperty ( "shape", value );
                // Index -1 is the combo box's own display area. It gets no padding; list rows get 11
                // pixels of padding.
                if ( index != -1 ) {
                    shapeElement.setBorder ( border );
                } else {
                    shapeElement.setBorder ( null );
                }
                return shapeElement;
            }
        } );
        shapesChooser.putClientProperty ( GroupPanel.FILL_CELL, true );
        JButton addButton = new JButton ( ADD_ICON );
        addButton.setUI ( new WebButtonUI () );
        addButton.setFocusable ( false );
        addButton.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        addButton.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        JButton deleteButton = new JButton ( DELETE_ICON );
        deleteButton.setUI ( new WebButtonUI () );
        deleteButton.setFocusable ( false );
        deleteButton.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        deleteButton.setBorder ( BorderFactory.createEmptyBorder ( 6, 6, 6, 6 ) );
        shapePanel.add ( new GroupPanel ( new Component[]{ new JLabel ( "Редактирование фигур:" ), shapesChooser, addButton, deleteButton } ), "0,0,1,0" );
        // Preview of the current shapes list, clipped to a rounded box inset 3 pixels. The first
        // shape is centred at x = height/2, and each next centre moves right by advance. middle is
        // an int, so each step is truncated: with height 24 and advance 6.5 the centres fall at
        // 12, 18, 24, 30. The preferred width of 1 together with FILL_CELL lets the row's layout
        // decide the width.
        final JComponent preview = new JComponent () {
            protected void paintComponent ( Graphics g ) {
                super.paintComponent ( g );
                Graphics2D g2d = ( Graphics2D ) g;
                g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                RoundRectangle2D rr = new RoundRectangle2D.Double ( 3, 3, getWidth () - 7, getHeight () - 7, 6, 6 );
                Shape old = g2d.getClip ();
                g2d.setClip ( rr );
                g2d.setPaint ( Color.GRAY );
                int middle = getHeight () / 2;
                for ( Shape s : shapes ) {
                    Rectangle b = s.getBounds ();
                    g2d.translate ( middle - b.width / 2, getHeight () / 2 - b.getHeight () / 2 );
                    g2d.fill ( s );
                    g2d.translate ( -( middle - b.width / 2 ), -( getHeight () / 2 - b.getHeight () / 2 ) );
                    middle += advance;
                }
                g2d.setClip ( old );
                LafUtils.drawShade ( g2d, rr, Color.LIGHT_GRAY, 3 );
                g2d.setPaint ( Color.GRAY );
                g2d.draw ( rr );
            }

            @Override
            public Dimension getPreferredSize () {
                return new Dimension ( 1, 24 );
            }
        };
        preview.putClientProperty ( GroupPanel.FILL_CELL, true );
        shapePanel.add ( new GroupPanel ( new Component[]{ new JLabel ( "Список фигур:" ), preview } ), "0,1,1,1" );
        // Add appends the chooser's shape to a new, longer copy of shapes. Delete drops the last
        // entry and can empty the list; an empty list is replaced by allShapes[0] when a figure is
        // created.
        addButton.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                shapes = Arrays.copyOf ( shapes, shapes.length + 1 );
                shapes[ shapes.length - 1 ] = ( Shape ) shapesChooser.getSelectedItem ();
                preview.repaint ();
            }
        } );
        deleteButton.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                if ( shapes.length > 0 ) {
                    shapes = Arrays.copyOf ( shapes, shapes.length - 1 );
                }
                preview.repaint ();
            }
        } );
        final JTextField advanceField = new JTextField ( "" + advance );
        advanceField.setUI ( new WebTextFieldUI () );
        advanceField.setHorizontalAlignment ( SwingUtilities.CENTER );
        advanceField.setColumns ( 5 );
        // advance is parsed live and the preview repaints with it; unparsable text keeps the old
        // spacing.
        advanceField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                try {
                    advance = Float.parseFloat ( advanceField.getText () );
                    preview.repaint ();
                } catch ( Throwable ex ) {
                }
            }
        } );
        shapePanel.add ( new JLabel ( "Расстояние между фигурами:", JLabel.RIGHT ), "0,2" );
        shapePanel.add ( advanceField, "1,2" );
        return shapePanel;
    }

    /**
     * Text-stroke tab: the text, its font face and size, and the stretch and repeat options.
     */
    private JPanel createTextStrokePanel () {
        JPanel textPanel = new JPanel ();
        textPanel.setOpaque ( false );
        textPanel.setBorder ( BorderFactory.createEmptyBorder ( 2, 4, 0, 0 ) );
        textPanel.setLayout ( new TableLayout ( new double[][]{ { TableLayout.PREFERRED, TableLayout.FILL },
                { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED } } ) );
        final JTextField textField = new JTextField ( strokeText );
        textField.setUI ( new WebTextFieldUI () );
        textField.setHorizontalAlignment ( JTextField.LEFT );
        textField.setColumns ( 1 );
        // strokeText follows the field, and empty text is replaced by "Text stroke" when a figure
        // is created. Hotkeys are off while this field has focus, as in the text tool popup.
        textField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                strokeText = textField.getText ();
            }
        } );
        textField.addFocusListener ( new FocusAdapter () {
            @Override
            public void focusGained ( FocusEvent e ) {
                HotkeyUtils.disableHotkeys ();
            }

            @Override
            public void focusLost ( FocusEvent e ) {
                HotkeyUtils.enableHotkeys ();
            }
        } );
        textPanel.add ( new JLabel ( "Текст:", JLabel.RIGHT ), "0,0" );
        textPanel.add ( textField, "1,0" );
        final JComboBox fontChooser = new JComboBox ( SwingUtils.getFonts () );
        fontChooser.setUI ( new WebComboBoxUI () );
        fontChooser.setRenderer ( new WebComboBoxCellRenderer () {
            @Override
            public Component getListCellRendererComponent ( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
                Font font = ( Font ) value;
                JLabel renderer = ( JLabel ) super.getListCellRendererComponent ( list, font.getFontName (), index, isSelected, cellHasFocus );
                renderer.setFont ( font );
                return renderer;
            }
        } );
        fontChooser.putClientProperty ( GroupPanel.FILL_CELL, true );
        fontChooser.setSelectedItem ( strokeFont );
        final JTextField sizeField = new JTextField ( "" + strokeFont.getSize () );
        sizeField.setUI ( new WebTextFieldUI () );
        sizeField.setHorizontalAlignment ( SwingUtilities.CENTER );
        sizeField.setColumns ( 3 );
        // Same rebuild as the text tool's font, writing strokeFont instead.
        final Runnable updateFont = new Runnable () {
            @Override
            public void run () {
                try {
                    strokeFont = ( ( Font ) fontChooser.getSelectedItem () ).deriveFont ( ( float ) Integer.parseInt ( sizeField.getText () ) );
                } catch ( Throwable e ) {
                }
            }
        };
        fontChooser.addActionListener ( new ActionListener () {
            @Override
            public void actionPerformed ( ActionEvent e ) {
                updateFont.run ();
            }
        } );
        sizeField.addCaretListener ( new CaretListener () {
            @Override
            public void caretUpdate ( CaretEvent e ) {
                updateFont.run ();
            }
        } );
        textPanel.add ( new JLabel ( "Шрифт:", JLabel.RIGHT ), "0,1" );
        textPanel.add ( new GroupPanel ( new Component[]{ fontChooser, sizeField } ), "1,1" );
        final JCheckBox stretchToFitCheck = new JCheckBox ( "Растягивать на всю длину" );
        stretchToFitCheck.setUI ( new WebCheckBoxUI () );
        stretchToFitCheck.setSelected ( stretchToFit );
        textPanel.add ( stretchToFitCheck, "1,2" );
        final JCheckBox repeatCheck = new JCheckBox ( "Повторять текст" );
        repeatCheck.setUI ( new WebCheckBoxUI () );
        repeatCheck.setSelected ( repeat );
        textPanel.add ( repeatCheck, "1,3" );
        // Stretching to fit disables the repeat box. repeat is stored as true only when the box is
        // both enabled and ticked at the moment its state changes.
        stretchToFitCheck.addItemListener ( new ItemListener () {
            @Override
            public void itemStateChanged ( ItemEvent e ) {
                stretchToFit = stretchToFitCheck.isSelected ();
                repeatCheck.setEnabled ( !stretchToFit );
            }
        } );
        repeatCheck.addItemListener ( new ItemListener () {
            @Override
            public void itemStateChanged ( ItemEvent e ) {
                repeat = repeatCheck.isEnabled () && repeatCheck.isSelected ();
            }
        } );
        return textPanel;
    }

    private class StrokePreview extends JComponent {
        private StrokeType strokeType;
        private Stroke stroke;

        public StrokePreview ( StrokeType strokeType ) {
            this.strokeType = strokeType;
            this.stroke = StrokeType.getDefaultStroke ( strokeType );
        }

        @Override
        public Dimension getPreferredSize () {
            return new Dimension ( 50, 15 );
        }

        protected void paintComponent ( Graphics g ) {
            super.paintComponent ( g );
            Graphics2D g2d = ( Graphics2D ) g;
            g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2d.setPaint ( Color.DARK_GRAY );
            g2d.setStroke ( stroke );
            if ( strokeType.equals ( StrokeType.text ) ) {
                g2d.drawLine ( 8, getHeight () * 3 / 4, getWidth () - 8, getHeight () * 3 / 4 );
            } else {
                g2d.drawLine ( 8, getHeight () / 2, getWidth () - 8, getHeight () / 2 );
            }
        }
    }

    /**
     * Capture surface and editor. The label's own text is the usage hint, painted only through
     * super.paintComponent at the end of paintComponent while it fades. It keeps the crop corners
     * p1 and p2 with the selected flag, the figure list, the figure being drawn, the move-drag
     * state and the animation counters.
     */
    private class ScreenArea extends JLabel {
        private List<FiguresListener> figuresListeners = new ArrayList<FiguresListener> ();
        private ToolType toolType = ToolType.crop;
        private List<Figure> figureList = new ArrayList<Figure> ();
        /**
         * The figure being drawn between press and release. mouseDragged extends it, and
         * mouseReleased drops the reference, leaving the figure in figureList.
         */
        private Figure selectedFigure = null;
        /**
         * True while a crop rectangle exists. It enables Enter and middle-click saving, the blur,
         * darken and save menu items, arrow-key nudging and the marching stripes.
         */
        private boolean selected = false;
        private Point p1 = null, p2 = null;
        private boolean dragging = false;
        private Point lastDrag = null;
        /**
         * Hint opacity in percent, counting down from 100 to 0 in steps of 10.
         */
        private int messageOpacity = 100;
        /**
         * Stripe offset for the selection frame, cycling from 0 to 7.
         */
        private int phase = 0;

        /**
         * The hint is white 24-point HTML, centred horizontally. The component is not opaque, and
         * paintComponent draws the whole area itself.
         */
        public ScreenArea () {
            setFont ( new JLabel ().getFont ().deriveFont ( 24f ) );
            setFocusable ( true );
            setOpaque ( false );
            setForeground ( Color.WHITE );
            setHorizontalAlignment ( SwingUtilities.CENTER );
            setText ( "<html>Выделите область и нажмите <b>'Enter'</b> для подтверждения или <b>'Esc'</b> для отмены</html>" );
            // Marching-stripes timer: every 83 ms, while the dialog is visible and a selection
            // exists, phase steps through 0 to 7 and the area repaints, so one cycle of eight
            // steps takes about 0.66 s. With no selection it keeps ticking without repainting.
            final Timer animator = new Timer ( 83, null );
            animator.addActionListener ( new ActionListener () {
                @Override
                public void actionPerformed ( ActionEvent e ) {
                    if ( PrintscreenDialog.this.isVisible () && selected ) {
                        if ( phase < 7 ) {
                            phase++;
                        } else {
                            phase = 0;
                        }
                        repaint ();
                    }
                }
            } );
            animator.start ();
            // Fade: every 41 ms the hint loses 10 points of opacity, so 100 reaches 0 after ten
            // ticks (about 0.4 s), and the next tick stops the timer. messageDelay starts it 3 s
            // after creation; the first left press starts it earlier.
            final Timer messageFade = new Timer ( 41, null );
            messageFade.addActionListener ( new ActionListener () {
                @Override
                public void actionPerformed ( ActionEvent e ) {
                    if ( messageOpacity > 0 ) {
                        messageOpacity -= 10;
                    } else {
                        messageFade.stop ();
                    }
                    repaint ();
                }
            } );
            // messageDelay repeats every 3 s but starts the fade only while the hint is still
            // visible and not already fading.
            final Timer messageDelay = new Timer ( 3000, new ActionListener () {
                @Override
                public void actionPerformed ( ActionEvent e ) {
                    if ( messageOpacity > 0 && !messageFade.isRunning () ) {
                        messageFade.start ();
                    }
                }
            } );
            messageDelay.start ();
            // Both repeating timers stop once the dialog is disposed, so they no longer keep it.
            PrintscreenDialog.this.addWindowListener ( new WindowAdapter () {
                @Override
                public void windowClosed ( WindowEvent e ) {
                    animator.stop ();
                    messageDelay.stop ();
                }
            } );

            // One adapter serves press, drag, release and move. The left button edits, the middle
            // button saves like Enter when a selection exists, and the right button opens the
            // menu.
            final MouseAdapter ma = new MouseAdapter () {
                @Override
                public void mousePressed ( MouseEvent e ) {
                    // Any press takes keyboard focus, so this component's arrow-key handler
                    // receives keys.
                    ScreenArea.this.requestFocus ();
                    ScreenArea.this.requestFocusInWindow ();
                    if ( SwingUtilities.isLeftMouseButton ( e ) ) {
                        if ( messageOpacity > 0 && !messageFade.isRunning () ) {
                            messageFade.start ();
                        }
                        // Only the crop tool moves the crop rectangle's corners. They start as the
                        // same Point object; drag and release each give p2 a new Point, so after a
                        // finished drag the arrow keys move two separate corners.
                        // The selection becomes true at once. mouseReleased clears it again if the
                        // drag had no width or no height.
                        if ( toolType.equals ( ToolType.crop ) ) {
                            p1 = p2 = e.getPoint ();
                            selected = true;
                        } else if ( toolType.equals ( ToolType.move ) ) {
                            for ( Figure figure : figureList ) {
                                Shape shape = getCachedShape ( figure );
                                if ( shape != null ) {
                                    if ( shape.getBounds ().contains ( e.getPoint () ) ) {
                                        // A plain click on an unhighlighted figure makes it the
                                        // only highlighted one, and Ctrl or Shift adds it to the
                                        // others. Ctrl or Shift on a highlighted figure removes
                                        // its highlight. A plain click on a highlighted figure
                                        // keeps the whole highlighted group, so the group can be
                                        // dragged together. In every case a drag starts from this
                                        // point.
                                        if ( !figure.isHighlighted () ) {
                                            if ( !Utils.isCtrl ( e ) && !Utils.isShift ( e ) ) {
                                                clearHighlight ( false );
                                            }
                                            figure.setHighlighted ( true );
                                        } else {
                                            if ( Utils.isCtrl ( e ) || Utils.isShift ( e ) ) {
                                                figure.setHighlighted ( false );
                                            }
                                        }
                                        lastDrag = e.getPoint ();
                                        dragging = true;
                                        break;
                                    }
                                }
                            }
                            // A press on empty space clears all highlights.
                            if ( !dragging ) {
                                clearHighlight ( false );
                            }
                        } else if ( ToolType.isFigureTool ( toolType ) && ( ( ToolType.isFillable ( toolType ) && ( drawShape || fillShape ) ) || ( !ToolType.isFillable ( toolType ) && drawShape ) ) ) {
                            selectedFigure = new Figure ( toolType );
                            // Brush figures keep a point list. Every other figure keeps two points,
                            // both at the press point for now.
                            if ( toolType.equals ( ToolType.brush ) ) {
                                selectedFigure.addPoint ( e.getPoint () );
                            } else {
                                selectedFigure.setP1 ( e.getPoint () );
                                selectedFigure.setP2 ( e.getPoint () );
                            }
                            // Every current setting is copied in now, whether or not the figure
                            // type uses it. The stroke is built once here from the stroke
                            // settings, with allShapes[0] substituted for an empty shape list and
                            // "Text stroke" for empty stroke text.
                            selectedFigure.setText ( textString );
                            selectedFigure.setFont ( textFont );
                            selectedFigure.setWidth ( arrowWidth );
                            selectedFigure.setBorder ( border );
                            selectedFigure.setFill ( fill );
                            selectedFigure.setStroke ( StrokeType.getStroke ( strokeType, strokeWidth, dash, bigStrokeWidth, amplitude, wavelength, shapes.length > 0 ? shapes : new Shape[]{ allShapes[ 0 ] }, advance, strokeText.length () > 0 ? strokeText : "Text stroke", strokeFont, stretchToFit, repeat ) );
                            selectedFigure.setBorderOpacity ( borderOpacity );
                            selectedFigure.setFillOpacity ( fillOpacity );
                            selectedFigure.setDrawShape ( drawShape );
                            selectedFigure.setFillShape ( fillShape );
                            // The figure joins the list on the press itself, so it is painted and
                            // appears in the layers list while it is still being dragged.
                            figureList.add ( selectedFigure );
                            fireFiguresChanged ();
                        }
                        repaint ();
                    } else if ( SwingUtilities.isMiddleMouseButton ( e ) && selected ) {//чтобы как 'Enter'
                        doScreenshot.run ();
                    } else if ( SwingUtilities.isRightMouseButton ( e ) ) {
                        showContextMenu ( e );
                    }
                }

                @Override
                public void mouseDragged ( MouseEvent e ) {
                    if ( SwingUtilities.isLeftMouseButton ( e ) ) {
                        // A crop drag moves only p2; p1 stays at the press point.
                        if ( toolType.equals ( ToolType.crop ) ) {
                            p2 = e.getPoint ();
                        }
                        // Moves each highlighted figure by the mouse movement since the previous
                        // drag event. Two-point figures get new Point objects for p1 and p2; brush
                        // figures, which have no p1, have their stored points moved in place.
                        // lastDrag then becomes the current point, so the next event moves them
                        // only by the new difference.
                        if ( toolType.equals ( ToolType.move ) && dragging ) {
                            for ( Figure figure : figureList ) {
                                if ( figure.isHighlighted () ) {
                                    if ( figure.getP1 () != null ) {
                                        figure.setP1 ( new Point ( figure.getP1 ().x + e.getX () - lastDrag.x, figure.getP1 ().y + e.getY () - lastDrag.y ) );
                                        if ( figure.getP2 () != null ) {
                                            figure.setP2 ( new Point ( figure.getP2 ().x + e.getX () - lastDrag.x, figure.getP2 ().y + e.getY () - lastDrag.y ) );
                                        }
                                    } else {
                                        for ( Point p : figure.getPoints () ) {
                                            p.setLocation ( p.x + e.getX () - lastDrag.x, p.y + e.getY () - lastDrag.y );
                                        }
                                    }
                                }
                            }
                            lastDrag = e.getPoint ();
                        } else if ( ToolType.isFigureTool ( toolType ) && selectedFigure != null ) {
                            if ( toolType.equals ( ToolType.brush ) ) {
                                selectedFigure.addPoint ( e.getPoint () );
                            } else {
                                selectedFigure.setP2 ( e.getPoint () );
                            }
                        }
                        repaint ();
                    }
                }

                @Override
                public void mouseReleased ( MouseEvent e ) {
                    if ( SwingUtilities.isLeftMouseButton ( e ) ) {
                        // A crop release on the press row or column clears the crop selection, so
                        // a plain click drops it.
                        if ( toolType.equals ( ToolType.crop ) ) {
                            p2 = e.getPoint ();
                            if ( p1 == null || ( p1.x == p2.x ) || ( p1.y == p2.y ) ) {
                                selected = false;
                            }
                        }
                        // Release ends a move drag. For figure tools it only drops selectedFigure,
                        // and the finished figure stays in the list.
                        if ( toolType.equals ( ToolType.move ) ) {
                            dragging = false;
                        }

                        if ( ToolType.isFigureTool ( toolType ) && selectedFigure != null ) {
                            selectedFigure = null;
                        }
                        repaint ();
                    }
                }

                @Override
                public void mouseMoved ( MouseEvent e ) {//чтобы зум перерисовывался
                    // Repaints only a strip at the bottom, zoomSide + 20 pixels tall and the full
                    // width wide. The strip holds the magnifier in either corner plus its 10-pixel
                    // shade margin, so the whole screen is not repainted on every move.
                    repaint ( 0, getHeight () - 20 - zoomSide, getWidth (), 20 + zoomSide );
                }
            };
            addMouseListener ( ma );
            addMouseMotionListener ( ma );
            addKeyListener ( new KeyAdapter () {
                @Override
                public void keyPressed ( KeyEvent e ) {
                    // Arrow keys nudge the whole crop rectangle, moving both corners by the same
                    // amount: 1 pixel, or with Shift up to 10. The step is clamped so neither
                    // corner leaves the capture. With corners at x 4 and 50, Shift+Left moves by
                    // min(10, 4) = 4, to x 0 and 46. On a 1920-wide capture with the right corner
                    // at 1915, Shift+Right moves by min(10, 1920-1915-1) = 4. A corner already on
                    // an edge blocks that direction.
                    if ( selected && p1 != null && p2 != null && ( e.getKeyCode () == KeyEvent.VK_LEFT || e.getKeyCode () == KeyEvent.VK_RIGHT || e.getKeyCode () == KeyEvent.VK_UP || e.getKeyCode () == KeyEvent.VK_DOWN ) ) {
                        if ( e.getKeyCode () == KeyEvent.VK_LEFT && p1.x > 0 && p2.x > 0 ) {
                            int dx = Utils.isShift ( e ) ? Math.min ( 10, Math.min ( p1.x, p2.x ) ) : 1;
                            p1.x -= dx;
                            p2.x -= dx;
                            repaint ();
                        } else if ( e.getKeyCode () == KeyEvent.VK_RIGHT && p1.x < screen.getWidth () - 1 && p2.x < screen.getWidth () - 1 ) {
                            int dx = Utils.isShift ( e ) ? Math.min ( 10, screen.getWidth () - Math.max ( p1.x, p2.x ) - 1 ) : 1;
                            p1.x += dx;
                            p2.x += dx;
                            repaint ();
                        } else if ( e.getKeyCode () == KeyEvent.VK_UP && p1.y > 0 && p2.y > 0 ) {
                            int dy = Utils.isShift ( e ) ? Math.min ( 10, Math.min ( p1.y, p2.y ) ) : 1;
                            p1.y -= dy;
                            p2.y -= dy;
                            repaint ();
                        } else if ( e.getKeyCode () == KeyEvent.VK_DOWN && p1.y < screen.getHeight () - 1 && p2.y < screen.getHeight () - 1 ) {
                            int dy = Utils.isShift ( e ) ? Math.min ( 10, screen.getHeight () - Math.max ( p1.y, p2.y ) - 1 ) : 1;
                            p1.y += dy;
                            p2.y += dy;
                            repaint ();
                        }
                    }
                }
            } );

            // Esc cancels, Enter saves only when a crop rectangle exists, and Delete removes
            // highlighted figures. All three are registered against the dialog through
            // HotkeyUtils, not handled by this component's key listener.
            HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_ESCAPE ), new Runnable () {
                @Override
                public void run () {
                    cancel.run ();
                }
            }, PrintscreenDialog.this );
            HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_ENTER ), new Runnable () {
                @Override
                public void run () {
                    if ( selected ) {
                        doScreenshot.run ();
                    }
                }
            }, PrintscreenDialog.this );
            HotkeyUtils.registerHotkey ( new HotkeyData ( false, false, false, KeyEvent.VK_DELETE ), new Runnable () {
                @Override
                public void run () {
                    deleteHighlightedFigures ();
                }
            }, PrintscreenDialog.this );
        }

        /**
         * The menu is built afresh on each right click. The blur and darken items work on
         * getSubimage views of the capture, which share its pixels, so the effect becomes part of
         * the background and of the saved image. They are disabled without a selection. Blur runs
         * BoxBlurFilter with the same view as both source and destination.
         */
        private void showContextMenu ( MouseEvent e ) {
            final JPopupMenu menu = new JPopupMenu ();
            menu.setBorderPainted ( true );
            menu.add ( new JMenuItem ( "Размыть", new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/blur.png" ) ) ) {
                {
                    setEnabled ( selected );
                    addActionListener ( new ActionListener () {
                        @Override
                        public void actionPerformed ( ActionEvent e ) {
                            Rectangle rect = getSelectionRect ();
                            new BoxBlurFilter ( 2, 2, 1 ).filter ( screen.getSubimage ( rect.x, rect.y, rect.width, rect.height ), screen.getSubimage ( rect.x, rect.y, rect.width, rect.height ) );
                        }
                    } );
                }
            } );
            menu.add ( new JMenuItem ( "Сильно размыть", new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/blur.png" ) ) ) {
                {
                    setEnabled ( selected );
                    addActionListener ( new ActionListener () {
                        @Override
                        public void actionPerformed ( ActionEvent e ) {
                            Rectangle rect = getSelectionRect ();
                            new BoxBlurFilter ( 5, 5, 1 ).filter ( screen.getSubimage ( rect.x, rect.y, rect.width, rect.height ), screen.getSubimage ( rect.x, rect.y, rect.width, rect.height ) );
                        }
                    } );
                }
            } );
            menu.addSeparator ();
            menu.add ( new JMenuItem ( "Затемнить", new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/darken.png" ) ) ) {
                {
                    setEnabled ( selected );
                    addActionListener ( new ActionListener () {
                        @Override
                        public void actionPerformed ( ActionEvent e ) {
                            Rectangle rect = getSelectionRect ();
                            ImageUtils.darkenImage ( screen.getSubimage ( rect.x, rect.y, rect.width, rect.height ), 0.25f );
                        }
                    } );
                }
            } );
            menu.add ( new JMenuItem ( "Сильно затемнить", new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/darken.png" ) ) ) {
                {
                    setEnabled ( selected );
                    addActionListener ( new ActionListener () {
                        @Override
                        public void actionPerformed ( ActionEvent e ) {
                            Rectangle rect = getSelectionRect ();
                            ImageUtils.darkenImage ( screen.getSubimage ( rect.x, rect.y, rect.width, rect.height ), 0.5f );
                        }
                    } );
                }
            } );
            menu.addSeparator ();
            // The toolbar switch stores the choice in SettingsDialog. Hiding removes the toolbar
            // and every open ToolbarDialog popup from the layered pane; showing adds only the
            // toolbar back.
            menu.add ( new JCheckBoxMenuItem ( "Отображать панель инструментов", new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/toolbar.png" ) ) ) {
                {
                    setSelected ( SettingsDialog.getInstance ().shouldShowTools () );
                    addActionListener ( new ActionListener () {
                        @Override
                        public void actionPerformed ( ActionEvent e ) {
                            SettingsDialog.getInstance ().setShouldShowTools ( isSelected () );
                            if ( isSelected () ) {
                                getLayeredPane ().add ( toolbar, JLayeredPane.PALETTE_LAYER );
                            } else {
                                for ( Component comp : PrintscreenDialog.this.getLayeredPane ().getComponents () ) {
                                    if ( comp instanceof PrintscreenToolbar || comp instanceof ToolbarDialog ) {
                                        getLayeredPane ().remove ( comp );
                                    }
                                }
                            }
                            getLayeredPane ().revalidate ();
                            getLayeredPane ().repaint ();
                        }
                    } );
                }
            } );
            // The magnifier switch is stored in SettingsDialog, and paintComponent reads it on
            // every paint.
            menu.add ( new JCheckBoxMenuItem ( "Отображать лупу", new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/zoom.png" ) ) ) {
                {
                    setSelected ( SettingsDialog.getInstance ().shouldShowZoom () );
                    addActionListener ( new ActionListener () {
                        @Override
                        public void actionPerformed ( ActionEvent e ) {
                            SettingsDialog.getInstance ().setShouldShowZoom ( isSelected () );
                            ScreenArea.this.repaint ();
                        }
                    } );
                }
            } );
            menu.addSeparator ();
            menu.add ( new JMenuItem ( "Сохранить выделенную область", new ImageIcon ( ImageUploader.class.getResource ( "icons/printscreen/part_printscreen.png" ) ) ) {
                {
                    setEnabled ( selected );
                    addActionListener ( new ActionListener () {
                        @Override
                        public void actionPerformed ( ActionEvent e ) {
                            doScreenshot.run ();
                        }
                    } );
                }
            } );
            menu.show ( this, e.getX (), e.getY () );
        }

        public void setToolType ( ToolType tool ) {
            this.toolType = tool;
        }

        /**
         * Magnifier: a square of zoomSide/zoom = 40 pixels around the cursor is captured and drawn
         * into a 160-pixel square, which enlarges it 4 times. selection is the 2-pixel round
         * stroke used for highlight boxes.
         */
        private int zoom = 4;
        private int zoomSide = 160;
        private Stroke selection = new BasicStroke ( 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );

        /**
         * Paint order: capture, figures, dimmed outside and striped frame of the crop, magnifier,
         * hint. With saving set, only the figures are drawn, onto the capture's own Graphics,
         * which is why the capture itself is skipped then.
         */
        protected void paintComponent ( Graphics g ) {
            Graphics2D g2d = ( Graphics2D ) g;
            g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            if ( !saving ) {
                g2d.drawImage ( screen, 0, 0, null );
            }
            if ( figureList.size () > 0 ) {
                Stroke old = g2d.getStroke ();
                Composite oc = g2d.getComposite ();
                // For each figure, the shape comes from the cache. When the figure is highlighted
                // and no save is running, a gray box 4 pixels outside its bounds is drawn first.
                // Then the fill is drawn at fillOpacity percent, and the border with the figure's
                // stroke at borderOpacity percent; a zero opacity skips that part. Composite and
                // stroke are restored after the loop.
                for ( Figure figure : figureList ) {
                    Shape shape = getShape ( g2d, figure );
                    if ( figure.isHighlighted () && !saving ) {
                        Rectangle b = shape.getBounds ();
                        g2d.setStroke ( selection );
                        g2d.setPaint ( Color.GRAY );
                        g2d.drawRect ( b.x - 4, b.y - 4, b.width + 8, b.height + 8 );
                    }
                    if ( figure.isFillShape () && figure.getFillOpacity () > 0 ) {
                        g2d.setComposite ( AlphaComposite.getInstance ( AlphaComposite.SRC_OVER, figure.getFillOpacity () / 100f ) );
                        g2d.setPaint ( figure.getFill () );
                        g2d.fill ( shape );
                    }
                    if ( figure.isDrawShape () && figure.getBorderOpacity () > 0 ) {
                        g2d.setComposite ( AlphaComposite.getInstance ( AlphaComposite.SRC_OVER, figure.getBorderOpacity () / 100f ) );
                        g2d.setStroke ( figure.getStroke () );
                        g2d.setPaint ( figure.getBorder () );
                        g2d.draw ( shape );
                    }
                }
                g2d.setComposite ( oc );
                g2d.setStroke ( old );
            }
            // The overlay is drawn only while the current tool isn't a figure tool. With WIND_EVEN_ODD
            // the selection rectangle cuts a hole in the full-size one, so only the outside is dimmed,
            // at 25% alpha.
            if ( !saving && selected && !ToolType.isFigureTool ( toolType ) ) {
                Rectangle sr = getSelectionRect ();
                Composite old = g2d.getComposite ();
                g2d.setComposite ( AlphaComposite.getInstance ( AlphaComposite.SRC_OVER, 0.25f ) );
                GeneralPath gp = new GeneralPath ( GeneralPath.WIND_EVEN_ODD );
                gp.append ( new Rectangle ( 0, 0, getWidth (), getHeight () ), false );
                gp.append ( sr, false );
                g2d.setPaint ( Color.LIGHT_GRAY );
                g2d.fill ( gp );
                g2d.setComposite ( old );
                g2d.setPaint ( Color.BLACK );
                // Two striped passes, black at phase and white at phase + 4, make the frame; the
                // animator advancing phase makes the stripes move.
                Utils.drawStripedRectangle ( g2d, sr.x, sr.y, sr.x + sr.width, sr.y + sr.height, 4, 4, phase );
                g2d.setPaint ( Color.WHITE );
                Utils.drawStripedRectangle ( g2d, sr.x, sr.y, sr.x + sr.width, sr.y + sr.height, 4, 4, phase + 4 );
            }
            if ( !saving && SettingsDialog.getInstance ().shouldShowZoom () ) {
                // The pointer position is read at paint time from MouseInfo. A failed capture
                // leaves a black square. The crosshair is drawn in XOR mode over the middle half
                // of each axis.
                Point ml = MouseInfo.getPointerInfo ().getLocation ();
                Rectangle rect = getZoomRect ( ml );
                LafUtils.drawShade ( g2d, rect, StyleConstants.shadeColor, 3 );
                BufferedImage zoomedImage = createZoomedImage ( ml );
                if ( zoomedImage != null ) {
                    g2d.drawImage ( zoomedImage, rect.x, rect.y, rect.width, rect.height, null );
                    zoomedImage.flush ();
                } else {
                    g2d.setPaint ( Color.BLACK );
                    g2d.fill ( rect );
                }
                g2d.setPaint ( Color.LIGHT_GRAY );
                g2d.draw ( rect );
                g2d.setXORMode ( Color.BLACK );
                g2d.drawLine ( rect.x + rect.width / 2, rect.y + rect.height / 4, rect.x + rect.width / 2, rect.y + rect.height * 3 / 4 );
                g2d.drawLine ( rect.x + rect.width / 4, rect.y + rect.height / 2, rect.x + rect.width * 3 / 4, rect.y + rect.height / 2 );
            }
            // Hint band: an 80-pixel light gray strip across the vertical middle, then the label's
            // HTML text through super.paintComponent, both at messageOpacity percent.
            if ( !saving && messageOpacity > 0 ) {
                g2d.setComposite ( AlphaComposite.getInstance ( AlphaComposite.SRC_OVER, messageOpacity / 100f ) );
                g2d.setPaint ( Color.LIGHT_GRAY );
                g2d.fillRect ( 1, getHeight () / 2 - 40, getWidth () - 2, 80 );
                super.paintComponent ( g );
            }
        }

        /**
         * Shape cache keyed by Figure.toString(). paintComponent fills it through getShape. The
         * move tool's hit test only reads it through getCachedShape, so hit testing sees shapes as
         * they were at the last paint.
         */
        private Map<String, Shape> cache = new HashMap<String, Shape> ();

        private Shape getCachedShape ( Figure figure ) {
            if ( cache.containsKey ( figure.toString () ) ) {
                return cache.get ( figure.toString () );
            }
            return null;
        }

        /**
         * On a miss, it first removes every entry whose key starts with the figure's id. It then
         * builds the shape from p1 and p2, or from the point list for brushes, and stores it under
         * the current key. A figure whose key hasn't changed is never rebuilt.
         */
        private Shape getShape ( Graphics2D g2d, Figure figure ) {
            if ( cache.containsKey ( figure.toString () ) ) {
                return cache.get ( figure.toString () );
            } else {
                List<String> keys = new ArrayList<String> ();
                for ( String key : cache.keySet () ) {
                    if ( key.startsWith ( figure.getId () ) ) {
                        keys.add ( key );
                    }
                }
                for ( String key : keys ) {
                    cache.remove ( key );
                }
            }
            Shape shape = null;
            Point p1 = figure.getP1 ();
            Point p2 = figure.getP2 ();
            switch ( figure.getFigureType () ) {
                case line:
                    shape = new Line2D.Double ( p1.x, p1.y, p2.x, p2.y );
                    break;
                // The arrow is built pointing right along the x axis from p1 with the vector's
                // length L, then rotated about p1 by the vector's angle. For width w the outline
                // runs through p1, (L-w, -w/4), (L-w-w/4, -w/2), the tip (L, 0) and back mirrored.
                // With L = 100 and w = 40 the offsets from p1 are (60,-10), (50,-20), (100,0),
                // (50,20), (60,10): the shaft tapers from a point at p1, and the head spans w.
                case arrow:
                    int length = getVectorLength ( p1, p2 );
                    GeneralPath arrow = new GeneralPath ( GeneralPath.WIND_EVEN_ODD );
                    arrow.moveTo ( p1.x, p1.y );
                    arrow.lineTo ( p1.x + length - figure.getWidth (), p1.y - figure.getWidth () / 4 );
                    arrow.lineTo ( p1.x + length - figure.getWidth () - figure.getWidth () / 4, p1.y - figure.getWidth () / 2 );
                    arrow.lineTo ( p1.x + length, p1.y );
                    arrow.lineTo ( p1.x + length - figure.getWidth () - figure.getWidth () / 4, p1.y + figure.getWidth () / 2 );
                    arrow.lineTo ( p1.x + length - figure.getWidth (), p1.y + figure.getWidth () / 4 );
                    arrow.closePath ();
                    AffineTransform at = AffineTransform.getTranslateInstance ( p1.x, p1.y );
                    at.rotate ( getVectorAngle ( p1, p2 ) );
                    at.translate ( -p1.x, -p1.y );//обратно
                    shape = at.createTransformedShape ( arrow );
                    break;
                case ellipse:
                    // Ellipse and rectangle start at p1, with width and height taken as p2 minus
                    // p1.
                    shape = new Ellipse2D.Double ( p1.x, p1.y, p2.x - p1.x, p2.y - p1.y );
                    break;
                case rectangle:
                    shape = new Rectangle2D.Double ( p1.x, p1.y, p2.x - p1.x, p2.y - p1.y );
                    break;
                // Text is the outline of the glyphs with the baseline starting at p1, rotated
                // about p1 toward p2, so the drag direction sets the text direction; a press
                // without a drag keeps it horizontal.
                case text:
                    Font font = figure.getFont ();
                    FontMetrics fm = g2d.getFontMetrics ( font );
                    FontRenderContext frc = fm.getFontRenderContext ();
                    GlyphVector gv = font.createGlyphVector ( frc, figure.getText () );
                    shape = gv.getOutline ( p1.x, p1.y );
                    AffineTransform tt = AffineTransform.getTranslateInstance ( p1.x, p1.y );
                    tt.rotate ( getVectorAngle ( p1, p2 ) );
                    tt.translate ( -p1.x, -p1.y );//обратно
                    shape = tt.createTransformedShape ( shape );
                    break;
                // A brush is a polyline through the recorded points. A single point still gets a
                // segment from itself to itself, so the path isn't only a moveTo.
                case brush:
                    List<Point> points = figure.getPoints ();
                    GeneralPath brush = new GeneralPath ( GeneralPath.WIND_EVEN_ODD );
                    brush.moveTo ( points.get ( 0 ).x, points.get ( 0 ).y );
                    if ( points.size () == 1 ) {
                        brush.lineTo ( points.get ( 0 ).x, points.get ( 0 ).y );
                    } else {
                        for ( int i = 1; i < points.size (); i++ ) {
                            brush.lineTo ( points.get ( i ).x, points.get ( i ).y );
                        }
                    }
                    shape = brush;
                    break;
            }
            cache.put ( figure.toString (), shape );
            return shape;
        }

        /**
         * Distance between the points, rounded to the nearest int; (0,0) to (3,4) gives 5.
         */
        private int getVectorLength ( Point p1, Point p2 ) {
            return Math.round ( ( float ) Math.sqrt ( ( p2.x - p1.x ) * ( p2.x - p1.x ) + ( p2.y - p1.y ) * ( p2.y - p1.y ) ) );
        }

        private double getVectorAngle ( Point p1, Point p2 ) {
            return getVectorAngle ( p1, p2, getVectorLength ( p1, p2 ) );
        }

        /**
         * acos of dx over the length gives an angle from 0 to pi, and the sign of dy picks the
         * side; with screen y pointing down, a positive angle turns clockwise. From (0,0) to
         * (0,50): the length is 50, acos 0 = pi/2, and dy > 0, so +pi/2, straight down. A zero
         * length gives 0.
         */
        private double getVectorAngle ( Point p1, Point p2, int length ) {
            return length == 0 ? 0.0f : ( p2.y > p1.y ? 1 : -1 ) * Math.acos ( ( p2.x - p1.x ) / ( double ) length );
        }

        /**
         * Grabs a live square, side pixels wide, centred on the pointer. Any failure returns null,
         * which paint turns into a black square.
         */
        private BufferedImage createZoomedImage ( Point ml ) {
            try {
                int side = zoomSide / zoom;
                return robot.createScreenCapture ( new Rectangle ( ml.x - side / 2, ml.y - side / 2, side, side ) );

            } catch ( Throwable e ) {
                return null;
            }
        }

        private Rectangle getZoomRect ( Point ml ) {
            // The magnifier normally sits in the bottom-right corner. It moves to the bottom-left
            // when the pointer enters the bottom-right square of zoomSide + 20 pixels; on a
            // 1920x1080 capture that is x >= 1740 and y >= 900.
            boolean left = ml.x >= screen.getWidth () - 20 - zoomSide && ml.y >= screen.getHeight () - 20 - zoomSide;
            return getZoomRect ( left );
        }

        private Rectangle getZoomRect ( boolean left ) {
            // The square is zoomSide pixels wide and sits 10 pixels from the bottom edge and from
            // the chosen side.
            return new Rectangle ( left ? 10 : getWidth () - 10 - zoomSide, getHeight () - 10 - zoomSide, zoomSide, zoomSide );
        }

        private Rectangle getSelectionRect () {
            // Normalizes the corners, so a drag in any direction gives a rectangle with
            // non-negative size. Width and height are corner distances, 0 for a click. A corner
            // dragged past the capture's edge (onto another screen) is kept at that edge.
            return new Rectangle ( new Point ( Math.min ( p1.x, p2.x ), Math.min ( p1.y, p2.y ) ),
                    new Dimension ( Math.abs ( p1.x - p2.x ), Math.abs ( p1.y - p2.y ) ) )
                    .intersection ( new Rectangle ( 0, 0, screen.getWidth () - 1, screen.getHeight () - 1 ) );
        }

        /**
         * Removes all figures and also the crop selection, then notifies listeners and repaints.
         */
        public void clearLayers () {
            figureList.clear ();
            selectedFigure = null;
            selected = false;
            p1 = null;
            p2 = null;
            fireFiguresChanged ();
            repaint ();
        }

        /**
         * Returns the live list, not a copy; the layers popup copies it with toArray before using
         * it.
         */
        public List<Figure> getLayers () {
            return figureList;
        }

        public void addFiguresListener ( FiguresListener figuresListener ) {
            figuresListeners.add ( figuresListener );
        }

        /**
         * Called after figures are added, cleared or deleted; moving figures doesn't call it.
         */
        private void fireFiguresChanged () {
            for ( FiguresListener fl : figuresListeners ) {
                fl.figuresChanged ();
            }
        }

        /**
         * Clears every figure's highlight. Passing false for repaint lets callers set new
         * highlights first and repaint once.
         */
        private void clearHighlight ( boolean repaint ) {
            for ( Figure f : figureList ) {
                f.setHighlighted ( false );
            }
            if ( repaint ) {
                repaint ();
            }
        }

        /**
         * Removes the given figures and, like clearLayers, also resets the crop selection and its
         * corners.
         */
        public void deleteFigures ( List<Figure> toDelete ) {
            figureList.removeAll ( toDelete );
            selectedFigure = null;
            selected = false;
            p1 = null;
            p2 = null;
            fireFiguresChanged ();
            repaint ();
        }

        /**
         * Highlighted figures are collected first and removed afterwards, so the list isn't
         * changed while it is being iterated. With none highlighted, deleteFigures still clears
         * the crop selection.
         */
        public void deleteHighlightedFigures () {
            List<Figure> toDelete = new ArrayList<Figure> ();
            for ( Figure figure : figureList ) {
                if ( figure.isHighlighted () ) {
                    toDelete.add ( figure );
                }
            }
            deleteFigures ( toDelete );
        }
    }

    /**
     * Callback that ScreenArea invokes after its figure list changes; the layers popup registers
     * the only listener in this class.
     */
    private interface FiguresListener {
        public void figuresChanged ();
    }
}
