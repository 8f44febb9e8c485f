/*
 * Exercises the whole application against the test site. The tests cover the toolbar and the
 * new-version notice at start-up, login and logout, silencing the wrong-password message until
 * confirmations are reset, and window state, settings and autologin saved to settings.xml. Its
 * package-level helpers run code on the Swing thread, find components by their text, poll for
 * components or a finished login, and register new accounts; HotkeysTest uses them as well. After
 * each test all inner dialogs are hidden, so no leftover message is found by the next one.
 */
package com.evnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnedor.settings.ApplicationSettings;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.utils.NhkUtils;
import com.evnedor.utils.Utils;
import com.evnedor.version.VersionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImageUploaderTest {

    @BeforeClass
    public static void window() throws Exception {
        TestSite.frame();
    }

    @After
    public void closeDialogs() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                ImageUploader.hideAllInnerDialogs();
            }
        });
    }

    static void onEdt(Runnable runnable) throws Exception {
        // invokeAndWait blocks until the runnable ends on the Swing thread and rethrows its
        // failure wrapped, so a failing assertion inside it fails the test.
        SwingUtilities.invokeAndWait(runnable);
    }

    /** The first component under root whose text contains the given text, or null. */
    static Component find(Container root, String text) {
        for (Component c : root.getComponents()) {
            // Only labels and buttons have their text compared; any other component is just
            // searched into.
            String t = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
            if (t != null && t.contains(text)) {
                return c;
            }
            // The search is depth first, so a match deep inside an earlier child wins over a later
            // sibling.
            Component found = c instanceof Container ? find((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the background work and then for the Swing thread. */
    static Component await(String text) throws Exception {
        // Looks up to 100 times with 50 ms pauses, about 5 s, in the frame's layered pane, which
        // also contains the content pane; it returns null if the text never appears.
        for (int i = 0; i < 100; i++) {
            // A one-element array lets the Swing-thread runnable hand its result back to this
            // thread.
            final Component[] found = new Component[1];
            onEdt(new Runnable() {
                public void run() {
                    found[0] = find(ImageUploader.getUploaderFrame().getLayeredPane(), text);
                }
            });
            if (found[0] != null) {
                return found[0];
            }
            Thread.sleep(50);
        }
        return null;
    }

    static void login(String email, String password) throws Exception {
        final boolean[] done = {false};
        ImageUploader.login(email, password, new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        // Waits up to 200 times 50 ms, about 10 s, for the callback. The wrong-password test
        // relies on the callback running after a failed login too.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(50);
        }
        assertTrue(done[0]);
    }

    static String newAccount(String password) {
        // nanoTime makes each address different from the ones before, so every call registers a
        // new account.
        String email = "user" + System.nanoTime() + "@mail.example";
        assertTrue(NhkUtils.register(email, password));
        return email;
    }

    private static boolean tabsUnlocked() {
        // Tab 1 of the tabbed pane at index 0 of the settings dialog is expected to be enabled
        // only while logged in.
        return ((JTabbedPane) SettingsDialog.getInstance().getComponent(0)).isEnabledAt(1);
    }

    @Test
    public void startShowsToolbarAndNewVersionNotice() throws Exception {
        assertNotNull(find(ImageUploader.getUploaderFrame().getContentPane(), "Настройки"));
        // The check is run directly, and the notice is then awaited in the frame.
        VersionManager.checkForNewVersions();
        assertNotNull(await("Доступна новая версия"));
    }

    @Test
    public void loginUnlocksSettingsAndLogoutForgetsSession() throws Exception {
        String email = newAccount("secret");
        login(email, "secret");
        assertTrue(ImageUploader.isLoggedIn());
        assertTrue(tabsUnlocked());
        assertEquals(email, SettingsDialog.getInstance().getApplicationSettings().getEmail());

        onEdt(new Runnable() {
            public void run() {
                ImageUploader.logout();
            }
        });
        assertFalse(ImageUploader.isLoggedIn());
        assertFalse(tabsUnlocked());
        // After logout, getRuid in the application settings returns null.
        assertNull(SettingsDialog.getInstance().getApplicationSettings().getRuid());
    }

    @Test
    public void wrongPasswordErrorCanBeSilencedUntilReset() throws Exception {
        // Cleans up first so that a dialog left from start-up is not matched by await.
        closeDialogs();
        String email = newAccount("secret");
        login(email, "wrong");
        assertFalse(ImageUploader.isLoggedIn());
        ((AbstractButton) await("Больше не показывать")).doClick();
        ((AbstractButton) await("OK")).doClick();
        // Ticking the box stores false under the "login.error" key of the confirmation map.
        assertEquals(false, SettingsDialog.getInstance().getApplicationSettings().getShouldAskConfirmation().get("login.error"));

        login(email, "wrong");
        // With the message silenced, await gives up after its full wait and returns null.
        assertNull(await("Не удалось авторизоваться"));

        onEdt(new Runnable() {
            // The reset button brings the silenced message back for the next failed login.
            public void run() {
                ((AbstractButton) find(SettingsDialog.getInstance(), "Сбросить настройки подтверждений")).doClick();
            }
        });
        login(email, "wrong");
        assertNotNull(await("Не удалось авторизоваться"));
    }

    @Test
    public void windowStateSettingsAndAutologinSurviveRestart() throws Exception {
        String email = newAccount("пароль1");
        // Autologin is switched on before login so that it is part of the saved settings.
        SettingsDialog.getInstance().getApplicationSettings().setAutologin(true);
        login(email, "пароль1");
        onEdt(new Runnable() {
            public void run() {
                // The resize, the always-on-top toggle, the state save and the logout all run in
                // one Swing task, so settings.xml is read only after all of them.
                ImageUploader.getUploaderFrame().setSize(700, 500);
                ((AbstractButton) find(SettingsDialog.getInstance(), "Показывать поверх всех окон")).doClick();
                ImageUploader.saveWindowState();
                ImageUploader.logout();
            }
        });
        ApplicationSettings stored = (ApplicationSettings) Utils.getXStream().fromXML(new File(Utils.getSettingsDir(), "settings.xml"));
        assertEquals(new Dimension(700, 500), stored.getWindowSize());
        assertTrue(stored.shouldAutologin());
        assertTrue(stored.alwaysOnTop());
        // The password is still readable from the dialog after logout, which autologin needs.
        assertEquals("пароль1", SettingsDialog.getInstance().getPassword());
        assertTrue(ImageUploader.getUploaderFrame().isAlwaysOnTop());

        // autologin should log in again with the stored account; the loop waits up to about 10 s.
        ImageUploader.autologin();
        for (int i = 0; i < 200 && !ImageUploader.isLoggedIn(); i++) {
            Thread.sleep(50);
        }
        assertTrue(ImageUploader.isLoggedIn());
        // Autologin is switched off and the session ended so that later tests start logged out.
        SettingsDialog.getInstance().getApplicationSettings().setAutologin(false);
        onEdt(new Runnable() {
            public void run() {
                ImageUploader.logout();
            }
        });
    }
}
