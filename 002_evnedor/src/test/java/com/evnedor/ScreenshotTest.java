/*
 * Drives the full-screen and part-screen capture commands with real robot input and checks the
 * image saved for the tile each one adds. setUp records the tiles already present, so that newTile
 * can wait for the single new one and read its local file. tearDown waits for processing to end,
 * deletes the added tiles and hides the frame again. The part test sets PrintscreenDialog's static
 * drawing options, draws figures with key and drag, and compares saved pixels with a capture taken
 * before the dialog opened. It also counts the dialog's running Swing timers by reflection, both
 * while the dialog is open and after it closes.
 */
package com.evnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evnedor.printscreen.PrintscreenDialog;
import com.evnedor.printscreen.StrokeType;
import com.evnedor.printscreen.ToolbarDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Both screenshot buttons, driven as a person would: real keys and mouse under Xvfb.
 */
public class ScreenshotTest {

    /**
     * Robot waits 30 ms after each generated event, so the window system keeps up with the input.
     */
    private final Robot robot;
    /**
     * Tiles present before the test; newTile treats any other tile in ImageUploader.imagePanels as
     * the new one.
     */
    private final List<SingleImagePanel> tiles = new ArrayList<SingleImagePanel>();
    /**
     * Tiles created during the test, filled by newTile and deleted in tearDown.
     */
    private final List<SingleImagePanel> added = new ArrayList<SingleImagePanel>();

    public ScreenshotTest() throws Exception {
        robot = new Robot();
        robot.setAutoDelay(30);
    }

    @Before
    public void setUp() throws Exception {
        TestSite.frame();
        // The frame starts hidden, so the reference captures taken at the start of each test do
        // not contain it.
        showFrame(false);
        tiles.addAll(ImageUploader.imagePanels);
    }

    /** Removes the tiles added here and what their uploads showed. */
    @After
    public void tearDown() throws Exception {
        // Polls up to 100 times at 100 ms (about 10 s) until no tile is processing, so the
        // deletion below does not run while an upload is still in progress.
        for (int i = 0; i < 100 && SingleImagePanel.getTotalProcessing() > 0; i++) {
            Thread.sleep(100);
        }
        for (SingleImagePanel tile : added) {
            tile.deleteAction(false, false);
        }
        // Waits, again for up to about 10 s, until none of the added tiles is still listed in
        // imagePanels.
        for (int i = 0; i < 100 && !Collections.disjoint(added, ImageUploader.imagePanels); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ImageUploader.hideAllInnerDialogs();
                ImageUploader.getUploaderFrame().setVisible(false);
            }
        });
    }

    @Test
    public void fullScreenshotHidesTheWindowAndSavesTheScreen() throws Exception {
        // The expected capture is taken while the frame is hidden; the frame is then shown, so the
        // saved image can only match if takeScreenshot hides the frame before capturing.
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        BufferedImage expected = robot.createScreenCapture(screen);
        showFrame(true);
        ImageUploader.takeScreenshot();
        BufferedImage saved = newTile(screen.width, screen.height);
        // Compares every third pixel in each direction; on a 1024 by 768 screen that is 342 × 256
        // checks, and the message gives the failing x,y.
        for (int y = 0; y < screen.height; y += 3) {
            for (int x = 0; x < screen.width; x += 3) {
                assertEquals(x + "," + y, expected.getRGB(x, y), saved.getRGB(x, y));
            }
        }
    }

    @Test
    public void partScreenshotBurnsFiguresIntoTheSelection() throws Exception {
        // These options are static, so they apply to the dialog opened below. Opacity 100 makes
        // the drawn pixels exactly pure RED and BLUE, which the later getRGB comparisons need.
        PrintscreenDialog.border = Color.RED;
        PrintscreenDialog.fill = Color.BLUE;
        PrintscreenDialog.borderOpacity = PrintscreenDialog.fillOpacity = 100;
        PrintscreenDialog.drawShape = PrintscreenDialog.fillShape = true;
        PrintscreenDialog.strokeType = StrokeType.line;
        PrintscreenDialog.strokeWidth = 5;
        // Reference of the 401 by 401 area at (400,50), taken before the dialog covers the screen.
        // It matches the selection dragged later from (400,50) to (800,450), whose end points are
        // both included.
        BufferedImage before = robot.createScreenCapture(new Rectangle(400, 50, 401, 401));
        ImageUploader.takePartScreenshot();
        PrintscreenDialog dialog = null;
        // Polls up to about 10 s for a showing PrintscreenDialog among all windows.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof PrintscreenDialog && w.isShowing()) {
                    dialog = (PrintscreenDialog) w;
                }
            }
        }
        assertNotNull(dialog);
        Thread.sleep(500);
        // The open dialog must run at least one timer; the last assertion requires zero once it
        // has closed.
        assertTrue(dialogTimers() > 0);
        key(KeyEvent.VK_R);
        // Rectangle from (450,100) to (510,140); later checks find its border at x 450 and its
        // fill at x 480.
        drag(450, 100, 510, 140);
        key(KeyEvent.VK_B);
        // Three-point stroke; drag moves through the midpoints (615,130) and (645,130) between the
        // given points.
        drag(600, 100, 630, 160, 660, 100);
        key(KeyEvent.VK_M);
        // Moves the stroke 200 px down, so its point at (615,130) ends at (615,330), where the
        // saved image must be red.
        drag(615, 130, 615, 330);

        // Tool letters go into the text popup instead of switching tools.
        key(KeyEvent.VK_T);
        // The text field inside the ToolbarDialog; find only matches fields below a component of
        // that class.
        JTextField text = find(dialog.getLayeredPane(), ToolbarDialog.class, JTextField.class);
        Rectangle r = text.getBounds();
        r.setLocation(text.getLocationOnScreen());
        // A zero-length drag is a click near the field's right end that focuses it; END then puts
        // the caret last, so the typed letters append.
        drag(r.x + r.width - 5, r.y + r.height / 2, r.x + r.width - 5, r.y + r.height / 2);
        key(KeyEvent.VK_END);
        key(KeyEvent.VK_C);
        key(KeyEvent.VK_R);
        assertTrue(PrintscreenDialog.textString.endsWith("cr"));
        assertTrue(text.isShowing());

        // A click at (800,700) away from the popup. After C, the drag marks the area from (400,50)
        // to (800,450), which gives the 401 by 401 image that newTile checks.
        drag(800, 700, 800, 700);
        key(KeyEvent.VK_C);
        drag(400, 50, 800, 450);
        // A figure drawn inside the area leaves the area as it was.
        key(KeyEvent.VK_R);
        drag(700, 300, 760, 340);
        // Enter saves the area and closes the dialog.
        key(KeyEvent.VK_ENTER);
        BufferedImage saved = newTile(401, 401);
        assertFalse(dialog.isShowing());
        // The rectangle: blue inside, red border, at the place it was drawn.
        assertEquals(Color.BLUE.getRGB(), saved.getRGB(480 - 400, 120 - 50));
        assertEquals(Color.RED.getRGB(), saved.getRGB(450 - 400, 120 - 50));
        assertEquals(Color.BLUE.getRGB(), saved.getRGB(730 - 400, 320 - 50));
        // The brush moved 200 pixels down; neither its inside nor its highlight frame is drawn.
        assertEquals(Color.RED.getRGB(), saved.getRGB(615 - 400, 330 - 50));
        // Points left of the rectangle's border, at the stroke's old place and beside its new
        // place must equal the reference capture.
        for (int[] p : new int[][] {{440, 120}, {615, 130}, {630, 320}, {596, 330}}) {
            assertEquals(p[0] + "," + p[1], before.getRGB(p[0] - 400, p[1] - 50), saved.getRGB(p[0] - 400, p[1] - 50));
        }
        // The closed dialog's timers have stopped.
        assertEquals(0, dialogTimers());
    }

    /** Running Swing timers that the screenshot dialog started. */
    private static int dialogTimers() throws Exception {
        // Reads the private queue of javax.swing.TimerQueue's shared instance. Each entry holds
        // its Timer in a field named timer, so this relies on those JDK internals existing and
        // being accessible.
        Method shared = Class.forName("javax.swing.TimerQueue").getDeclaredMethod("sharedInstance");
        shared.setAccessible(true);
        Object queue = shared.invoke(null);
        Field timers = queue.getClass().getDeclaredField("queue");
        timers.setAccessible(true);
        int count = 0;
        for (Object delayed : (Collection<?>) timers.get(queue)) {
            Field timer = delayed.getClass().getDeclaredField("timer");
            timer.setAccessible(true);
            for (ActionListener listener : ((Timer) timer.get(delayed)).getActionListeners()) {
                // Counts listeners, not timers. The prefix match covers PrintscreenDialog itself
                // and every nested or anonymous class of it, whose names begin with the same outer
                // name.
                if (listener.getClass().getName().startsWith(PrintscreenDialog.class.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The image of the new tile. */
    private BufferedImage newTile(int width, int height) throws Exception {
        // Polls up to about 10 s and stops as soon as a tile missing from tiles appears; the
        // assertion then requires exactly one.
        for (int i = 0; i < 100 && added.isEmpty(); i++) {
            Thread.sleep(100);
            for (SingleImagePanel tile : ImageUploader.imagePanels) {
                if (!tiles.contains(tile)) {
                    added.add(tile);
                }
            }
        }
        assertEquals(1, added.size());
        // Reads the file that the tile's data points to, then checks its size against the
        // requested one.
        BufferedImage image = ImageIO.read(new File(added.get(0).imageData.getLocalImageSrc()));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        return image;
    }

    private void key(int code) {
        robot.keyPress(code);
        robot.keyRelease(code);
        // waitForIdle lets the event queue drain, and the extra 200 ms gives the dialog time to
        // react before the next action.
        robot.waitForIdle();
        robot.delay(200);
    }

    /**
     * Takes x,y pairs: the button goes down at the first point, the pointer passes each next point
     * by way of its midpoint, and the button is released at the last point. A single pair is a
     * plain click.
     */
    private void drag(int... xy) {
        robot.mouseMove(xy[0], xy[1]);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 2; i < xy.length; i += 2) {
            robot.mouseMove((xy[i - 2] + xy[i]) / 2, (xy[i - 1] + xy[i + 1]) / 2);
            robot.mouseMove(xy[i], xy[i + 1]);
            robot.waitForIdle();
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        robot.delay(200);
    }

    /**
     * The first component of the given type inside a container of the outer type.
     */
    private static <T> T find(Component c, Class<?> outer, Class<T> type) {
        // outer becomes null for the children of the first container of the outer type, so only
        // components below such a container can match; with outer null from the start, the first
        // component of the type matches.
        if (outer == null && type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, outer != null && outer.isInstance(c) ? null : outer, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void showFrame(final boolean visible) throws Exception {
        // invokeAndWait returns only after the frame's visibility has changed on the event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ImageUploader.getUploaderFrame().setVisible(visible);
            }
        });
    }
}
