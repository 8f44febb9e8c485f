/*
 * Builds and runs the uploader's main window: banner and toolbar on top, and a split pane with the
 * tag list on the left and image tiles on the right, plus a tray icon and a floating drop dialog.
 * All state is static; frame, split, loginButton, imagesPanel and tagsPanel are set while
 * createFrame runs, so createFrame must come before anything that uses them. Network calls through
 * NhkUtils run on daemon threads from runInBackground, and their results are posted back to the
 * Swing thread. Changes in DataManager reach showImages and updateTagsView through data listeners,
 * while login and logout notify AuthorizationListeners, which reload the images and tags. Window
 * geometry, auto-login, tray behaviour and the tag filter all come from SettingsDialog.
 */
package com.evnedor;

import com.alee.extended.layout.HorizontalFlowLayout;
import com.alee.extended.layout.WrapFlowLayout;
import com.alee.laf.button.WebButtonUI;
import com.alee.laf.checkbox.WebCheckBoxUI;
import com.alee.laf.scroll.WebScrollPane;
import com.alee.laf.text.WebPasswordFieldUI;
import com.alee.laf.text.WebTextFieldUI;
import com.alee.managers.hotkey.HotkeyManager;
import com.alee.managers.language.LanguageManager;
import com.alee.utils.ImageUtils;
import com.evnedor.banner.BannerManager;
import com.evnedor.data.DataListener;
import com.evnedor.data.DataManager;
import com.evnedor.data.ImagesData;
import com.evnedor.data.SingleImageData;
import com.evnedor.data.Tag;
import com.evnedor.printscreen.PrintscreenDialog;
import com.evnedor.settings.ApplicationSettings;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.settings.SettingsListener;
import com.evnedor.settings.TagsFilterLogic;
import com.evnedor.tooltip.TooltipManager;
import com.evnedor.ui.AngledSeparator;
import com.evnedor.ui.EmptyBorderPanel;
import com.evnedor.ui.ExtendedToolbar;
import com.evnedor.ui.InnerDialog;
import com.evnedor.ui.InnerDialogListener;
import com.evnedor.ui.VerticalFlowLayout;
import com.evnedor.utils.HotkeyUtils;
import com.evnedor.utils.LoggingUtils;
import com.evnedor.utils.NhkUtils;
import com.evnedor.utils.Utils;
import com.evnedor.version.VersionManager;
import com.evnedor.version.VersionReader;

import info.clearthought.layout.TableLayout;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Главное окно загрузчика картинок: панель инструментов, баннер, теги и картинки.
 */
public class ImageUploader
{
    /**
     * Loaded from a resource next to this class; it serves as both the frame icon and the tray
     * image.
     */
    public static ImageIcon logo = new ImageIcon (ImageUploader.class.getResource ("icons/logo.png"));

    /**
     * Stays null until createFrame runs. hideFrame checks for null, but the other methods assume
     * the frame already exists.
     */
    private static JFrame frame = null;
    private static JSplitPane split;
    /**
     * Kept so login and logout can switch its caption between "Войти" and "Выйти". Its single
     * action listener reads loggedIn to decide which of the two to run.
     */
    private static JButton loginButton;
    /**
     * Written only on the Swing thread, in the login callback and in logout. addFiles reads it to
     * decide whether new images are uploaded at once.
     */
    private static boolean loggedIn = false;
    /**
     * Notification always iterates over a copy, so a listener may add listeners while being
     * notified without breaking the loop.
     */
    private static final List<AuthorizationListener> authorizationListeners = new ArrayList<AuthorizationListener> ();

    public static void main (String[] args)
    {
        // Everything runs on the Swing thread in this order: build the frame, show it, start the
        // version check, then try auto-login.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                createFrame ();
                frame.setVisible (true);
                VersionManager.checkForNewVersionsAsync ();
                autologin ();
            }
        });
    }

    /**
     * Вход с сохранёнными адресом и паролем, если включён автовход.
     */
    static void autologin ()
    {
        // Auto-login needs the setting switched on, a stored email and a password from
        // SettingsDialog; if any of these is missing, nothing happens.
        ApplicationSettings settings = SettingsDialog.getInstance ().getApplicationSettings ();
        if (settings.shouldAutologin () && settings.getEmail () != null && SettingsDialog.getInstance ().getPassword () != null)
        {
            // This callback runs on the Swing thread after every attempt, whether it succeeded or
            // not, which is why it checks loggedIn first.
            login (settings.getEmail (), SettingsDialog.getInstance ().getPassword (), new Runnable ()
            {
                public void run ()
                {
                    // После автовхода окно по настройке прячется в трей
                    if (loggedIn && trayIcon != null && SettingsDialog.getInstance ().shouldHideOnStart ())
                    {
                        // trayIcon is non-null only when the icon was really added to the tray, so
                        // the window is hidden only when the tray menu can bring it back.
                        hideFrame ();
                    }
                }
            });
        }
    }

    /**
     * Строит главное окно по сохранённым настройкам.
     */
    static void createFrame ()
    {
        // Both managers are initialized before any component or hotkey is created.
        LanguageManager.initialize ();
        HotkeyManager.initialize ();
        frame = new JFrame (VersionReader.getName () + " " + VersionReader.getVersion ());
        frame.setIconImage (logo.getImage ());
        // Closing does not dispose the window. The windowClosing listener below either hides it to
        // the tray or calls exit, which saves the window state first.
        frame.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.getRootPane ().registerKeyboardAction (new HideDialogsListener (),
                KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        final SettingsDialog settingsDialog = SettingsDialog.getInstance ();
        final ApplicationSettings settings = settingsDialog.getApplicationSettings ();

        JPanel north = new JPanel (new BorderLayout (0, 4));
        north.setOpaque (false);
        north.add (new EmptyBorderPanel (BannerManager.getBannerComponent (), 4, 4, 0, 4), BorderLayout.NORTH);
        north.add (new EmptyBorderPanel (createToolbar (), 0, 4, 0, 4), BorderLayout.CENTER);
        frame.getContentPane ().add (north, BorderLayout.NORTH);

        // Both areas are built here, after frame has been assigned. createImagesArea installs the
        // drop handler and the Ctrl+V binding on the frame. The tags area is created first, so
        // imagesPanel is still null while its setup runs.
        split = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, createTagsArea (), createImagesArea ());
        split.setBorder (BorderFactory.createEmptyBorder (4, 4, 4, 4));
        // The divider location, size and extended state are all read from the values that
        // saveWindowState stored at the last exit.
        split.setDividerLocation (settings.getDividerLocation ());
        frame.getContentPane ().add (split, BorderLayout.CENTER);

        frame.setSize (settings.getWindowSize ());
        // Centring is done before the saved extended state is applied, so a maximised state from
        // the last run is restored on top of a centred normal size.
        frame.setLocationRelativeTo (null);
        frame.setExtendedState (settings.getExtendedState ());
        frame.setAlwaysOnTop (settingsDialog.alwaysOnTop ());
        // Keeps always-on-top in step with later changes in the settings dialog, not only with the
        // value at start.
        SettingsDialog.addSettingsListener (new SettingsListener ()
        {
            public void settingsChanged ()
            {
                frame.setAlwaysOnTop (SettingsDialog.getInstance ().alwaysOnTop ());
            }
        });
        // A close request exits only when hideToTrayOnClose declines to hide the window.
        frame.addWindowListener (new WindowAdapter ()
        {
            public void windowClosing (WindowEvent e)
            {
                if (!hideToTrayOnClose ())
                {
                    exit ();
                }
            }
        });
        // Runs last, because it adds a window state listener to the finished frame and sets
        // trayIcon, which hideToTrayOnClose and autologin depend on.
        initTray ();
    }

    private static JComponent createToolbar ()
    {
        ExtendedToolbar toolbar = new ExtendedToolbar (2);
        toolbar.setLayout (new HorizontalFlowLayout (2));
        loginButton = createButton (toolbar, "Войти", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                if (loggedIn)
                {
                    logout ();
                }
                else
                {
                    showLoginDialog ();
                }
            }
        });
        toolbar.add (new AngledSeparator ());
        createButton (toolbar, "Добавить", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                addImages ();
            }
        });
        final JButton upload = createButton (toolbar, "Загрузить", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                uploadSelected ();
            }
        });
        // Загрузить можно выделенные картинки, которые ещё не загружены
        upload.setEnabled (false);
        // The upload button starts disabled and is re-evaluated on every selection change.
        SingleImagePanel.addSelectionListener (new SelectionListener ()
        {
            public void selectionChanged ()
            {
                // The OR accumulates over all selected tiles. For example, selecting one uploaded
                // tile and one fresh, non-loading tile enables the button, while selecting only
                // uploaded or loading tiles disables it.
                boolean notUploaded = false;
                for (SingleImagePanel panel : SingleImagePanel.getSelectedPanels ())
                {
                    notUploaded |= panel.imageData.getUploadedImageId () == null && !panel.loading;
                }
                upload.setEnabled (notUploaded);
            }
        });
        toolbar.add (new AngledSeparator ());
        createButton (toolbar, "Снимок", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                takeScreenshot ();
            }
        });
        createButton (toolbar, "Область", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                takePartScreenshot ();
            }
        });
        createButton (toolbar, "Настройки", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // Any open inner dialog is closed first, just as showLoginDialog and editTags do
                // before they open their own.
                hideAllInnerDialogs ();
                SettingsDialog.getInstance ().showDialog (frame);
            }
        });
        createButton (toolbar, "О программе", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                hideAllInnerDialogs ();
                AboutDialog.getInstance ().showDialog (frame);
            }
        });
        return toolbar;
    }

    /**
     * Adds the new button to the given container and returns it, so callers can keep references
     * such as loginButton or the upload button. A zero margin and setFocusable(false) keep it
     * compact and stop a click from taking keyboard focus.
     */
    private static JButton createButton (JComponent toolbar, String text, ActionListener action)
    {
        JButton button = new JButton (text);
        button.setUI (new WebButtonUI ());
        button.setMargin (new Insets (0, 0, 0, 0));
        button.setFocusable (false);
        button.addActionListener (action);
        toolbar.add (button);
        return button;
    }

    public static JFrame getUploaderFrame ()
    {
        return frame;
    }

    /**
     * Сохраняет размер и состояние окна и завершает приложение.
     */
    static void exit ()
    {
        // The window state is saved before System.exit. Both the close path and the tray menu
        // "Выход" come through here.
        saveWindowState ();
        System.exit (0);
    }

    static void saveWindowState ()
    {
        ApplicationSettings settings = SettingsDialog.getInstance ().getApplicationSettings ();
        // The size is stored only when the window is not maximised, so after un-maximising on the
        // next run it returns to its last normal size.
        if ((frame.getExtendedState () & Frame.MAXIMIZED_BOTH) == 0)
        {
            settings.setWindowSize (frame.getSize ());
        }
        // The iconified bit is cleared and the maximised bits are kept. For example,
        // ICONIFIED|MAXIMIZED_BOTH (7) is saved as MAXIMIZED_BOTH (6), so the next start never
        // opens minimised.
        settings.setExtendedState (frame.getExtendedState () & ~Frame.ICONIFIED);
        settings.setDividerLocation (split.getDividerLocation ());
        SettingsDialog.getInstance ().saveSettings ();
    }

    /**
     * Скрывает окно, если оно было показано.
     *
     * @return true, если окно было скрыто этим вызовом
     */
    public static boolean hideFrame ()
    {
        // isShowing is false for a window that is not visible. The return value tells
        // takeScreenshot whether to wait and restore, and tells runBaseHotkey whether to show the
        // window instead.
        if (frame != null && frame.isShowing ())
        {
            frame.setVisible (false);
            return true;
        }
        return false;
    }

    /**
     * Показывает окно поверх остальных.
     *
     * @param iconified показать окно свёрнутым
     */
    public static void restoreFrame (final boolean iconified)
    {
        // The work is posted to the Swing thread, so background threads such as the screenshot
        // worker can call this method.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                frame.setVisible (true);
                // Only the ICONIFIED bit is set or cleared; maximised bits survive. For example,
                // state 7 with iconified false becomes 6.
                frame.setExtendedState (iconified ? frame.getExtendedState () | Frame.ICONIFIED : frame.getExtendedState () & ~Frame.ICONIFIED);
                frame.toFront ();
            }
        });
    }

    /*
     * Внутренние диалоги.
     */

    public static void hideAllInnerDialogs ()
    {
        InnerDialog.hideAllDialogs ();
    }

    /**
     * Показывает сообщение во внутреннем диалоге.
     *
     * @param title   заголовок или null
     * @param message содержимое сообщения
     */
    public static void showMessageDialog (final String title, final Component message)
    {
        // onSwingThread lets callers on any thread use this method; when called on the Swing
        // thread, the dialog is shown synchronously.
        onSwingThread (new Runnable ()
        {
            public void run ()
            {
                InnerDialog dialog = new InnerDialog (true, true);
                dialog.setLayout (new BorderLayout (0, 6));
                // With a null title only the message is shown, with no header row.
                if (title != null)
                {
                    JLabel titleLabel = new JLabel (title);
                    titleLabel.setFont (titleLabel.getFont ().deriveFont (Font.BOLD));
                    dialog.add (titleLabel, BorderLayout.NORTH);
                }
                dialog.add (message, BorderLayout.CENTER);
                dialog.showDialog (frame);
            }
        });
    }

    /**
     * Показывает ошибку с флажком "Больше не показывать". Отказ от показа хранится в настройках
     * под ключом ошибки.
     */
    public static void showErrorDialog (String key, String html)
    {
        // A null action gives a single "OK" button and the label "Больше не показывать"; nothing
        // runs after the dialog closes.
        showConfirmDialog (key, html, null);
    }

    /**
     * Показывает сообщение с флажком "Больше не показывать"; с действием — как подтверждение с
     * кнопками "Да" и "Нет". Если показ по ключу отключён, действие выполняется сразу.
     */
    static void showConfirmDialog (final String key, final String html, final Runnable action)
    {
        // A missing key (null) means ask. Only an explicit false skips the dialog, and the action
        // then runs at once on the caller's thread, which may not be the Swing thread.
        Boolean ask = SettingsDialog.getInstance ().getApplicationSettings ().getShouldAskConfirmation ().get (key);
        if (ask != null && !ask)
        {
            if (action != null)
            {
                action.run ();
            }
            return;
        }
        onSwingThread (new Runnable ()
        {
            public void run ()
            {
                final InnerDialog dialog = new InnerDialog (true, true);
                dialog.setLayout (new VerticalFlowLayout (VerticalFlowLayout.TOP, 0, 8, true, false));
                dialog.add (new JLabel (html));
                final JCheckBox dontShow = new JCheckBox (action != null ? "Больше не спрашивать" : "Больше не показывать");
                dontShow.setUI (new WebCheckBoxUI ());
                dontShow.setOpaque (false);
                dialog.add (dontShow);
                JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT, 4, 0));
                buttons.setOpaque (false);
                // This is a one-element array because the anonymous listeners can only capture
                // final variables. Only the "Да"/"OK" button sets it.
                final boolean[] confirmed = {false};
                createButton (buttons, action != null ? "Да" : "OK", new ActionListener ()
                {
                    public void actionPerformed (ActionEvent e)
                    {
                        confirmed[0] = true;
                        dialog.hideDialog ();
                    }
                });
                // Only a confirmation gets the "Нет" button. A plain message closes with OK alone.
                if (action != null)
                {
                    createButton (buttons, "Нет", new ActionListener ()
                    {
                        public void actionPerformed (ActionEvent e)
                        {
                            dialog.hideDialog ();
                        }
                    });
                }
                dialog.add (buttons);
                dialog.addInnerDialogListener (new InnerDialogListener ()
                {
                    public void dialogOpened ()
                    {
                    }

                    public void dialogClosed ()
                    {
                        // The choice is stored only when the box is ticked, and then only for a
                        // plain message or after "Да". Ticking the box and pressing "Нет", or
                        // closing the dialog any other way, does not suppress future questions.
                        if (dontShow.isSelected () && (action == null || confirmed[0]))
                        {
                            SettingsDialog.getInstance ().getApplicationSettings ().getShouldAskConfirmation ().put (key, false);
                            SettingsDialog.getInstance ().updateResetConfirmations ();
                            SettingsDialog.getInstance ().saveSettings ();
                        }
                        // The action runs after the dialog has closed and the suppression has been
                        // saved.
                        if (action != null && confirmed[0])
                        {
                            action.run ();
                        }
                    }
                });
                dialog.showDialog (frame);
            }
        });
    }

    /**
     * On the Swing thread the runnable runs synchronously, before this method returns. From any
     * other thread it is queued and runs later.
     */
    private static void onSwingThread (Runnable runnable)
    {
        if (SwingUtilities.isEventDispatchThread ())
        {
            runnable.run ();
        }
        else
        {
            SwingUtilities.invokeLater (runnable);
        }
    }

    /*
     * Учётная запись.
     */

    public static boolean isLoggedIn ()
    {
        return loggedIn;
    }

    public static void addAuthorizationListener (AuthorizationListener listener)
    {
        authorizationListeners.add (listener);
    }

    /**
     * Grid: column 0 is a preferred-width label column and column 1 is 200 px wide. Rows 0–2 hold
     * email, password and auto-login, row 3 the buttons, and row 4 the status. "0,4,1,4" makes the
     * status span both columns.
     */
    private static void showLoginDialog ()
    {
        hideAllInnerDialogs ();
        final ApplicationSettings settings = SettingsDialog.getInstance ().getApplicationSettings ();
        final InnerDialog dialog = new InnerDialog (true, true);
        TableLayout layout = new TableLayout (new double[][]{{TableLayout.PREFERRED, 200}, {TableLayout.PREFERRED,
                TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}});
        layout.setHGap (6);
        layout.setVGap (6);
        dialog.setLayout (layout);

        dialog.add (new JLabel ("E-mail:", JLabel.RIGHT), "0,0");
        // Pre-filled with the stored email, or left empty when none is stored.
        final JTextField email = new JTextField (settings.getEmail () != null ? settings.getEmail () : "");
        email.setUI (new WebTextFieldUI ());
        dialog.add (email, "1,0");
        dialog.add (new JLabel ("Пароль:", JLabel.RIGHT), "0,1");
        final JPasswordField password = new JPasswordField ();
        password.setUI (new WebPasswordFieldUI ());
        dialog.add (password, "1,1");
        final JCheckBox autologin = new JCheckBox ("Входить автоматически");
        autologin.setUI (new WebCheckBoxUI ());
        autologin.setOpaque (false);
        autologin.setSelected (settings.shouldAutologin ());
        dialog.add (autologin, "1,2");
        final JLabel status = new JLabel (" ");
        // Starts as a single space, so the row keeps its height before any text appears.
        dialog.add (status, "0,4,1,4");

        JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT, 4, 0));
        buttons.setOpaque (false);
        // One listener serves both Enter in the password field and the "Войти" button.
        ActionListener loginAction = new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // The auto-login choice is written into the settings before the attempt, whatever
                // its outcome.
                settings.setAutologin (autologin.isSelected ());
                status.setText ("Вход...");
                // The email is trimmed but the password is passed exactly as typed.
                login (email.getText ().trim (), new String (password.getPassword ()), new Runnable ()
                {
                    public void run ()
                    {
                        // On success the dialog closes. On failure it stays open with an error
                        // line, so the user can retry.
                        if (loggedIn)
                        {
                            dialog.hideDialog ();
                        }
                        else
                        {
                            status.setText ("Не удалось войти");
                        }
                    }
                });
            }
        };
        password.addActionListener (loginAction);
        createButton (buttons, "Войти", loginAction);
        createButton (buttons, "Регистрация", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // The field values are read on the Swing thread before the worker starts. The
                // worker only calls NhkUtils and posts the status text back.
                final String mail = email.getText ().trim ();
                final String pass = new String (password.getPassword ());
                status.setText ("Регистрация...");
                runInBackground (new Runnable ()
                {
                    public void run ()
                    {
                        final boolean registered = NhkUtils.register (mail, pass);
                        SwingUtilities.invokeLater (new Runnable ()
                        {
                            public void run ()
                            {
                                status.setText (registered ? "Вы зарегистрированы, теперь можно войти" : "Не удалось зарегистрироваться");
                            }
                        });
                    }
                });
            }
        });
        createButton (buttons, "Восстановить пароль", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                final String mail = email.getText ().trim ();
                status.setText ("Восстановление пароля...");
                runInBackground (new Runnable ()
                {
                    public void run ()
                    {
                        final boolean restored = NhkUtils.restore (mail);
                        SwingUtilities.invokeLater (new Runnable ()
                        {
                            public void run ()
                            {
                                status.setText (restored ? "Письмо для восстановления пароля отправлено" : "Не удалось восстановить пароль");
                            }
                        });
                    }
                });
            }
        });
        dialog.add (buttons, "0,3,1,3");
        dialog.showDialog (frame);
        email.requestFocusInWindow ();
    }

    /**
     * Вход на сайт в отдельном потоке; после удачного входа оповещаются слушатели авторизации.
     *
     * @param done выполняется в потоке Swing после попытки входа, может быть null
     */
    static void login (final String email, final String password, final Runnable done)
    {
        // The network call runs on a daemon thread. All state changes and the done callback are
        // posted back to the Swing thread in one runnable, so they happen in a fixed order.
        runInBackground (new Runnable ()
        {
            public void run ()
            {
                final boolean success = NhkUtils.login (email, password);
                SwingUtilities.invokeLater (new Runnable ()
                {
                    public void run ()
                    {
                        if (success)
                        {
                            // A failed login changes no state; it only runs done.
                            loggedIn = true;
                            loginButton.setText ("Выйти");
                            // Cached image data is cleared before the listeners run. The
                            // images-area listener then calls getImagesData again for the account
                            // that just logged in.
                            DataManager.clearImagesData ();
                            // Listeners are notified before the hotkeys are updated and before
                            // done runs, so the login dialog closes only after the data reload has
                            // started.
                            for (AuthorizationListener listener : new ArrayList<AuthorizationListener> (authorizationListeners))
                            {
                                listener.authorized ();
                            }
                            HotkeyUtils.updateBaseHotkeys ();
                        }
                        if (done != null)
                        {
                            done.run ();
                        }
                    }
                });
            }
        });
    }

    /**
     * Выход: забываются сессия, пароль (если нет автовхода) и загруженные данные картинок.
     */
    static void logout ()
    {
        // The session id is dropped and saved first. The image data is cleared next, and listeners
        // are told about the logout only after loggedIn and the button caption have changed.
        hideAllInnerDialogs ();
        ApplicationSettings settings = SettingsDialog.getInstance ().getApplicationSettings ();
        settings.setRuid (null);
        // The stored password is kept when auto-login is on, so the next start can still log in by
        // itself.
        if (!settings.shouldAutologin ())
        {
            settings.setEncodedPassword (null);
        }
        SettingsDialog.getInstance ().saveSettings ();
        DataManager.clearImagesData ();
        loggedIn = false;
        loginButton.setText ("Войти");
        HotkeyUtils.updateBaseHotkeys ();
        for (AuthorizationListener listener : new ArrayList<AuthorizationListener> (authorizationListeners))
        {
            listener.loggedOut ();
        }
    }

    /**
     * Each call starts a new daemon thread with no pool or queue, and the thread alone never keeps
     * the JVM alive.
     */
    static void runInBackground (Runnable runnable)
    {
        Thread thread = new Thread (runnable);
        thread.setDaemon (true);
        thread.start ();
    }

    /**
     * Сообщает над окном, что картинки загружены и их коды скопированы.
     */
    public static void showNewImagesTooltip (int amount)
    {
        // The tooltip is anchored to the split pane, so it appears over the main window's content.
        TooltipManager.showOneTimeTooltip (split,
                "Загружено картинок: " + amount + ", коды скопированы в буфер обмена");
    }

    /*
     * Картинки.
     */

    static final List<SingleImagePanel> imagePanels = new CopyOnWriteArrayList<SingleImagePanel> ();
    /**
     * Stays null until createImagesArea runs. showImagesByTags checks it because the tags area is
     * created first.
     */
    private static JPanel imagesPanel;

    /**
     * Wires the image side: redraw on data changes, reload on login and logout, file drop on the
     * frame, Ctrl+V paste, and the first fill from current data.
     */
    static JComponent createImagesArea ()
    {
        imagesPanel = new ImagesPanel ();
        DataManager.addDataListener (new DataListener ()
        {
            public void dataChanged (final ImagesData newData)
            {
                // Data can change on background threads, for example after saveImagesData in a
                // worker, so the redraw goes through onSwingThread.
                onSwingThread (new Runnable ()
                {
                    public void run ()
                    {
                        showImages (newData);
                    }
                });
            }
        });
        addAuthorizationListener (new AuthorizationListener ()
        {
            public void authorized ()
            {
                // Данные этого ruid загружаются из файла и дополняются картинками с сайта
                DataManager.getImagesData ();
                // The server list is fetched on a worker thread and merged on the Swing thread,
                // which touches DataManager and the tiles.
                runInBackground (new Runnable ()
                {
                    public void run ()
                    {
                        final List<SingleImageData> images = NhkUtils.getImagesList ();
                        SwingUtilities.invokeLater (new Runnable ()
                        {
                            public void run ()
                            {
                                mergeImages (images);
                            }
                        });
                    }
                });
            }

            public void loggedOut ()
            {
                // Called after logout has already cleared the data, so this fetches the data again
                // without a session.
                DataManager.getImagesData ();
            }
        });
        // Accepts only file lists. The drop dialog delegates to this same handler, so both drop
        // targets behave alike.
        frame.setTransferHandler (new TransferHandler ()
        {
            public boolean canImport (TransferSupport support)
            {
                return support.isDataFlavorSupported (DataFlavor.javaFileListFlavor);
            }

            @SuppressWarnings ("unchecked")
            public boolean importData (TransferSupport support)
            {
                // Any failure while reading or adding the files makes the drop report false
                // instead of throwing.
                try
                {
                    addFiles ((List<File>) support.getTransferable ().getTransferData (DataFlavor.javaFileListFlavor));
                    return true;
                }
                catch (Throwable e)
                {
                    return false;
                }
            }
        });
        // Bound WHEN_IN_FOCUSED_WINDOW, so Ctrl+V pastes wherever focus sits inside the frame.
        frame.getRootPane ().registerKeyboardAction (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                pasteImages ();
            }
        }, KeyStroke.getKeyStroke (KeyEvent.VK_V, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        showImages (DataManager.getImagesData ());
        // ImagesPanel implements Scrollable, so this scroll pane wraps tiles to the window width
        // and scrolls only vertically.
        return new WebScrollPane (imagesPanel);
    }

    /**
     * Панель плиток картинок, переносящая их по ширине окна.
     */
    private static class ImagesPanel extends JPanel implements Scrollable
    {
        /**
         * WrapFlowLayout with 6 px gaps places tiles in rows that wrap at the viewport width.
         */
        ImagesPanel ()
        {
            super (new WrapFlowLayout (6, 6));
            // Клик мимо плиток снимает выделение и забирает фокус для вставки по Ctrl+V
            addMouseListener (new MouseAdapter ()
            {
                public void mousePressed (MouseEvent e)
                {
                    requestFocusInWindow ();
                    // Every tile is deselected first, and one selection event fires afterwards,
                    // instead of one per tile.
                    for (SingleImagePanel panel : imagePanels)
                    {
                        panel.setSelected (false);
                    }
                    SingleImagePanel.fireSelectionChanged ();
                }
            });
        }

        public Dimension getPreferredScrollableViewportSize ()
        {
            return getPreferredSize ();
        }

        /**
         * Each arrow step scrolls 20 px, and a page step scrolls one visible height.
         */
        public int getScrollableUnitIncrement (Rectangle visibleRect, int orientation, int direction)
        {
            return 20;
        }

        public int getScrollableBlockIncrement (Rectangle visibleRect, int orientation, int direction)
        {
            return visibleRect.height;
        }

        /**
         * Tracking the width forces the layout to wrap instead of growing sideways. Not tracking
         * the height lets the content grow and scroll vertically.
         */
        public boolean getScrollableTracksViewportWidth ()
        {
            return true;
        }

        public boolean getScrollableTracksViewportHeight ()
        {
            return false;
        }
    }

    /**
     * Показывает плитки картинок данных, новые первыми; готовые плитки остаются за своими картинками.
     */
    static void showImages (ImagesData data)
    {
        // Must run on the Swing thread; every caller here wraps it or already runs there.
        List<SingleImagePanel> panels = new ArrayList<SingleImagePanel> ();
        for (SingleImageData imageData : data.getImagesData ())
        {
            // Existing tiles are matched by identity or equals and updated in place, so upload
            // state and selection carry over; only unmatched data gets a new tile.
            SingleImagePanel panel = getCachedImagePanel (imageData);
            if (panel == null)
            {
                panel = new SingleImagePanel (imageData);
            }
            else
            {
                panel.updateImageData (imageData);
            }
            // Inserting at index 0 reverses the order. For example, data [a, b, c] shows as c, b,
            // a, with the most recently added image first.
            panels.add (0, panel);
        }
        // imagePanels is replaced with every tile, including tiles hidden by the tag filter, so
        // getCachedImagePanel still finds hidden ones.
        imagePanels.clear ();
        imagePanels.addAll (panels);
        imagesPanel.removeAll ();
        for (SingleImagePanel panel : panels)
        {
            // Only tiles passing the tag filter are added to the visible panel.
            if (isShownByTags (panel.imageData, data.getSelectedTags ()))
            {
                imagesPanel.add (panel);
            }
        }
        imagesPanel.revalidate ();
        imagesPanel.repaint ();
    }

    /**
     * Добавляет к данным картинки с сайта, которых в них нет, и обновляет у остальных приватность,
     * защиту и теги; локальные картинки остаются.
     */
    private static void mergeImages (List<SingleImageData> images)
    {
        // Works on the live list from DataManager, so matches are updated in place.
        List<SingleImageData> current = DataManager.getImagesData ().getImagesData ();
        List<SingleImageData> added = new ArrayList<SingleImageData> ();
        for (SingleImageData image : images)
        {
            // indexOf uses SingleImageData.equals. For example, with server [x, y] and local [y,
            // z], x is added, y gets the server's privacy, protection and tags, and z stays as it
            // is.
            int index = current.indexOf (image);
            if (index == -1)
            {
                added.add (image);
            }
            else
            {
                current.get (index).setPrivateImage (image.isPrivateImage ());
                current.get (index).setDeleteProtect (image.isDeleteProtect ());
                current.get (index).setTags (image.getTags ());
            }
        }
        // New images are added in one call, then everything is saved once.
        DataManager.addImagesData (added);
        DataManager.saveImagesData ();
    }

    /**
     * Плитка для локального файла; вызывается в потоке Swing.
     *
     * @param upload сразу загрузить картинку на сайт
     */
    public static SingleImagePanel createImagePanel (String path, boolean upload)
    {
        // The new image is appended to imagePanels and DataManager, then the data is saved; with
        // upload set, the upload starts last.
        SingleImageData imageData = new SingleImageData (path);
        SingleImagePanel panel = new SingleImagePanel (imageData);
        // The tile goes into imagePanels before its data reaches DataManager. If adding the data
        // triggers showImages, getCachedImagePanel finds this same tile and reuses it instead of
        // creating a duplicate.
        imagePanels.add (panel);
        DataManager.addImageData (imageData);
        DataManager.saveImagesData ();
        if (upload)
        {
            panel.upload ();
        }
        return panel;
    }

    /**
     * A linear search over the current tiles that returns null when nothing matches.
     */
    public static SingleImagePanel getCachedImagePanel (SingleImageData imageData)
    {
        for (SingleImagePanel panel : imagePanels)
        {
            // The identity check comes first, as a quick hit for a tile built from this very
            // object.
            if (panel.imageData == imageData || panel.imageData.equals (imageData))
            {
                return panel;
            }
        }
        return null;
    }

    static void addImages ()
    {
        ApplicationSettings settings = SettingsDialog.getInstance ().getApplicationSettings ();
        // The file chooser opens in the folder remembered from the last approved choice.
        JFileChooser chooser = new JFileChooser (settings.getLastOpenedFolder ());
        chooser.setDialogTitle ("Добавить картинки");
        chooser.setMultiSelectionEnabled (true);
        // The filter lists every suffix ImageIO can read, the same set addFiles accepts.
        chooser.setFileFilter (new FileNameExtensionFilter ("Картинки", ImageIO.getReaderFileSuffixes ()));
        if (chooser.showOpenDialog (frame) == JFileChooser.APPROVE_OPTION)
        {
            // The folder is stored and saved only when the user approves the choice; cancelling
            // keeps the previous folder.
            settings.setLastOpenedFolder (chooser.getCurrentDirectory ().getAbsolutePath ());
            SettingsDialog.getInstance ().saveSettings ();
            addFiles (Arrays.asList (chooser.getSelectedFiles ()));
        }
    }

    static void uploadSelected ()
    {
        // upload is called for every selected tile. The toolbar button is enabled only while at
        // least one of them is not yet uploaded.
        for (SingleImagePanel panel : SingleImagePanel.getSelectedPanels ())
        {
            panel.upload ();
        }
    }

    /**
     * Добавляет файлы и папки (брошенные на окно или на dropbox) как новые картинки.
     */
    static void addFiles (List<File> files)
    {
        // Dropped or pasted items count as top level, so a dropped folder is always opened one
        // level deep.
        addFiles (files, true);
    }

    /**
     * @param top файлы брошены сами, а не найдены в папке: их папки просматриваются всегда, вложенные — по настройке
     */
    private static void addFiles (List<File> files, boolean top)
    {
        // For example, dropping folder A that holds a.png and subfolder B adds a.png. B's files
        // are added only when recursive folder search is on.
        for (File file : files)
        {
            if (file.isDirectory ())
            {
                File[] children = file.listFiles ();
                // A null from listFiles, such as an unreadable folder, skips that folder without
                // error.
                if (children != null && (top || SettingsDialog.getInstance ().shouldSearchFoldersRecursively ()))
                {
                    // The children are sorted by File order (pathname), so images from a folder
                    // are added in a stable order.
                    Arrays.sort (children);
                    addFiles (Arrays.asList (children), false);
                }
            }
            else if (Arrays.asList (ImageIO.getReaderFileSuffixes ()).contains (Utils.getFileExt (file.getName (), false)))
            {
                // An image is uploaded at once only when auto-upload is enabled and the user is
                // logged in; otherwise it is only added locally.
                createImagePanel (file.getAbsolutePath (), SettingsDialog.getInstance ().shouldAutoUploadImages () && loggedIn);
            }
        }
    }

    /**
     * Вставляет картинки из буфера обмена.
     */
    @SuppressWarnings ("unchecked")
    static void pasteImages ()
    {
        try
        {
            // A file list takes priority. A bitmap is written to a file first and then added like
            // a dropped file.
            Transferable contents = Toolkit.getDefaultToolkit ().getSystemClipboard ().getContents (null);
            if (contents.isDataFlavorSupported (DataFlavor.javaFileListFlavor))
            {
                addFiles ((List<File>) contents.getTransferData (DataFlavor.javaFileListFlavor));
            }
            else if (contents.isDataFlavorSupported (DataFlavor.imageFlavor))
            {
                Image image = (Image) contents.getTransferData (DataFlavor.imageFlavor);
                addFiles (Arrays.asList (Utils.saveImageToFile (ImageUtils.getBufferedImage (image))));
            }
        }
        catch (Throwable e)
        {
            // Any failure, including an empty or unreadable clipboard, is only logged.
            LoggingUtils.message ("Не удалось вставить картинки: " + e.getMessage ());
        }
    }

    /*
     * Теги.
     */

    private static JPanel tagsPanel;

    /**
     * Builds the tag list. It is rebuilt on data changes, re-filters the images on settings
     * changes, and is cleared on logout.
     */
    static JComponent createTagsArea ()
    {
        tagsPanel = new JPanel (new VerticalFlowLayout (VerticalFlowLayout.TOP, 0, 2, true, false));
        tagsPanel.setBorder (BorderFactory.createEmptyBorder (4, 4, 4, 4));
        DataManager.addDataListener (new DataListener ()
        {
            public void dataChanged (ImagesData newData)
            {
                // Позже: при первой загрузке DataManager ещё не запомнил данные
                SwingUtilities.invokeLater (new Runnable ()
                {
                    public void run ()
                    {
                        updateTagsView ();
                    }
                });
            }
        });
        // A settings change may switch the AND/OR filter logic, so the tiles are filtered again.
        SettingsDialog.addSettingsListener (new SettingsListener ()
        {
            public void settingsChanged ()
            {
                showImagesByTags ();
            }
        });
        addAuthorizationListener (new AuthorizationListener ()
        {
            public void authorized ()
            {
            }

            public void loggedOut ()
            {
                // The user's tags are dropped on logout, and the list is rebuilt empty.
                DataManager.setUserTags (null);
                updateTagsView ();
            }
        });
        return new JScrollPane (tagsPanel);
    }

    /**
     * Перестраивает список тегов пользователя (имя и число картинок) и показ картинок по выбранным тегам.
     */
    public static void updateTagsView ()
    {
        // Rebuilds every row from DataManager's user tags. With no tags (null) the panel stays
        // empty, but the image filter still runs at the end.
        onSwingThread (new Runnable ()
        {
            public void run ()
            {
                tagsPanel.removeAll ();
                if (DataManager.getUserTags () != null)
                {
                    // This is the live selected-tags list of the current data; the checkboxes
                    // modify it directly.
                    final List<Integer> selected = DataManager.getImagesData ().getSelectedTags ();
                    for (final Tag tag : DataManager.getUserTags ())
                    {
                        JPanel row = new JPanel (new BorderLayout (4, 0));
                        row.setOpaque (false);
                        // The label shows the tag name and its weight, for example "cats (12)".
                        final JCheckBox check = new JCheckBox (tag.getTag () + " (" + tag.getWeight () + ")");
                        check.setUI (new WebCheckBoxUI ());
                        check.setOpaque (false);
                        check.setForeground (SingleImagePanel.tagsForeground);
                        check.setSelected (selected.contains (tag.getId ()));
                        check.addActionListener (new ActionListener ()
                        {
                            public void actionPerformed (ActionEvent e)
                            {
                                // Toggling adds or removes the tag id, saves the data, and
                                // re-filters the tiles at once.
                                if (check.isSelected ())
                                {
                                    selected.add (tag.getId ());
                                }
                                else
                                {
                                    selected.remove (tag.getId ());
                                }
                                DataManager.saveImagesData ();
                                showImagesByTags ();
                            }
                        });
                        // createButton already adds the button to row. Adding it again with EAST
                        // moves it to that position, since a component has only one parent.
                        row.add (createButton (row, "✕", new ActionListener ()
                        {
                            public void actionPerformed (ActionEvent e)
                            {
                                deleteTag (tag);
                            }
                        }), BorderLayout.EAST);
                        row.add (check, BorderLayout.CENTER);
                        tagsPanel.add (row);
                    }
                }
                tagsPanel.revalidate ();
                tagsPanel.repaint ();
                showImagesByTags ();
            }
        });
    }

    private static void deleteTag (final Tag tag)
    {
        // Goes through showConfirmDialog with the key "tag.delete", so the user can turn off this
        // question.
        showConfirmDialog ("tag.delete", "<html>Удалить тег <b>" + tag.getTag () + "</b>?<br>Он будет снят со всех картинок.</html>", new Runnable ()
        {
            public void run ()
            {
                // The images that carry the tag are collected on the calling thread, before the
                // server call, so exactly those tiles are refreshed later.
                final List<SingleImageData> images = new ArrayList<SingleImageData> ();
                for (SingleImageData image : DataManager.getImagesData ().getImagesData ())
                {
                    if (image.getTags ().contains (tag))
                    {
                        images.add (image);
                    }
                }
                // The tag is dropped from the filter selection right away, before the server
                // deletion completes.
                DataManager.getImagesData ().getSelectedTags ().remove (tag.getId ());
                // Server deletion, saving and the refresh run on a worker; tagsChanged moves the
                // UI part back to the Swing thread.
                runInBackground (new Runnable ()
                {
                    public void run ()
                    {
                        NhkUtils.deleteTag (tag);
                        DataManager.saveImagesData ();
                        tagsChanged (images);
                    }
                });
            }
        });
    }

    /**
     * Обновляет плитки картинок, чьи теги изменились, и список тегов.
     */
    private static void tagsChanged (final List<SingleImageData> images)
    {
        // Only tiles that still exist are refreshed. The tag list is rebuilt afterwards, which
        // also re-filters the tiles.
        onSwingThread (new Runnable ()
        {
            public void run ()
            {
                for (SingleImageData image : images)
                {
                    SingleImagePanel panel = getCachedImagePanel (image);
                    if (panel != null)
                    {
                        panel.updateImageData (image);
                    }
                }
                updateTagsView ();
            }
        });
    }

    /**
     * Показывается ли картинка при выбранных в области тегов тегах: без выбранных тегов показываются все,
     * иначе картинки со всеми или с любым из выбранных тегов, как задано в настройках.
     */
    static boolean isShownByTags (SingleImageData image, List<Integer> selected)
    {
        // Counts how many of the image's tags are selected. For example, with selected {1, 2} and
        // image tags {1, 3}, found is 1: AND hides the image and OR shows it.
        int found = 0;
        for (Tag tag : image.getTags ())
        {
            if (selected.contains (tag.getId ()))
            {
                found++;
            }
        }
        // An empty selection shows every image, whatever the filter logic.
        return selected.isEmpty () || (SettingsDialog.getInstance ().getTagsFilterLogic () == TagsFilterLogic.and ? found == selected.size () : found > 0);
    }

    /**
     * Скрывает плитки картинок, не подходящие под выбранные теги, и показывает остальные.
     */
    private static void showImagesByTags ()
    {
        // The guard covers calls made before createImagesArea has run, such as the tags area's
        // first rebuild.
        if (imagesPanel != null)
        {
            showImages (DataManager.getImagesData ());
        }
    }

    /**
     * Открывает редактор тегов для указанных картинок.
     */
    static void editTags (final List<SingleImageData> images)
    {
        // Expects a non-empty list, because the first image's tags seed the intersection below.
        hideAllInnerDialogs ();
        // Только общие теги: каждая картинка сохраняет свои остальные теги
        final List<Tag> current = new ArrayList<Tag> (images.get (0).getTags ());
        // For example, images with {a, b} and {b, c} start the editor with "b" only.
        for (SingleImageData image : images)
        {
            current.retainAll (image.getTags ());
        }
        final InnerDialog dialog = new InnerDialog (true, true);
        dialog.setLayout (new VerticalFlowLayout (VerticalFlowLayout.TOP, 0, 6, true, false));
        // TagSuggester is built around the dialog and pre-filled with the common tag names; its
        // field is the text that gets saved.
        final TagSuggester suggester = new TagSuggester (dialog, Utils.getTagNames (current));
        dialog.add (new JLabel (images.size () > 1 ? "Теги выбранных картинок (" + images.size () + "), через запятую:" : "Теги картинки, через запятую:"));
        dialog.add (suggester.addedTagsField);
        JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT, 4, 0));
        buttons.setOpaque (false);
        createButton (buttons, "Сохранить", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // The raw field text goes to the server. The split names are used only to work out
                // which common tags were removed.
                final String text = suggester.addedTagsField.getText ();
                List<String> names = new ArrayList<String> ();
                for (String name : text.split (","))
                {
                    names.add (name.trim ());
                }
                // A common tag counts as removed when its trimmed name is no longer listed. For
                // example, current [b] with text "d" removes b, while "b, d" removes nothing.
                final List<Tag> removed = new ArrayList<Tag> ();
                for (Tag tag : current)
                {
                    if (!names.contains (tag.getTag ().trim ()))
                    {
                        removed.add (tag);
                    }
                }
                // The dialog closes at once, and the server call and refresh continue on a worker.
                dialog.hideDialog ();
                runInBackground (new Runnable ()
                {
                    public void run ()
                    {
                        NhkUtils.editTags (images, text, removed);
                        DataManager.saveImagesData ();
                        tagsChanged (images);
                    }
                });
            }
        });
        createButton (buttons, "Отмена", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                dialog.hideDialog ();
            }
        });
        dialog.add (buttons);
        dialog.showDialog (frame);
        suggester.addedTagsField.requestFocusInWindow ();
    }

    /*
     * Снимки экрана.
     */

    /**
     * Снимок всего экрана под курсором в новую картинку. Окно прячется на время снимка и
     * возвращается так же, как после редактора снимка части экрана.
     */
    static void takeScreenshot ()
    {
        // Re-posts itself so the frame is always hidden from the Swing thread.
        if (!SwingUtilities.isEventDispatchThread ())
        {
            SwingUtilities.invokeLater (new Runnable ()
            {
                public void run ()
                {
                    takeScreenshot ();
                }
            });
            return;
        }
        // wasHidden is true only when this call actually hid a visible window.
        final boolean wasHidden = hideFrame ();
        runInBackground (new Runnable ()
        {
            public void run ()
            {
                try
                {
                    // The wait gives the hidden window time to vanish, so it is not captured. No
                    // wait is needed when nothing was hidden.
                    if (wasHidden)
                    {
                        Thread.sleep (PrintscreenDialog.FRAME_HIDE_WAIT_TIME);
                    }
                    // The capture covers the whole screen device under the mouse pointer, using a
                    // Robot bound to that device.
                    GraphicsDevice screen = MouseInfo.getPointerInfo ().getDevice ();
                    Rectangle bounds = screen.getDefaultConfiguration ().getBounds ();
                    final File file = Utils.saveImageToFile (new Robot (screen).createScreenCapture (bounds));
                    // invokeAndWait makes the tile (with its upload started) exist before the
                    // restore decision below.
                    SwingUtilities.invokeAndWait (new Runnable ()
                    {
                        public void run ()
                        {
                            createImagePanel (file.getAbsolutePath (), true);
                        }
                    });
                }
                catch (Throwable e)
                {
                    LoggingUtils.message ("Не удалось сделать снимок экрана: " + e);
                }
                // Runs even after a failure. A window hidden here always comes back; otherwise it
                // is shown only when codes are not copied to the clipboard. For example, with
                // copying on and the window already hidden, it stays hidden.
                if (!SettingsDialog.getInstance ().shouldCopyUploadedImagesCodesToClipboard () || wasHidden)
                {
                    restoreFrame (false);
                }
            }
        });
    }

    /**
     * Редактор снимка части экрана на экране под курсором.
     */
    static void takePartScreenshot ()
    {
        // Posted to the Swing thread, so hotkey threads can call it.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                try
                {
                    // The dialog is built for the screen under the pointer; any failure while
                    // creating it is logged.
                    new PrintscreenDialog (MouseInfo.getPointerInfo ().getDevice ());
                }
                catch (Throwable e)
                {
                    LoggingUtils.message ("Не удалось открыть снимок части экрана: " + e);
                }
            }
        });
    }

    /*
     * Трей и dropbox.
     */

    private static TrayIcon trayIcon = null;
    /**
     * Created on first toggle and then reused; toggling only switches its visibility.
     */
    private static JDialog dropbox = null;

    /**
     * Иконка в трее (если он есть): клик показывает окно или dropbox, меню открывает окно и закрывает
     * приложение; свёрнутое окно по настройке прячется в трей.
     */
    static void initTray ()
    {
        // Without tray support the method returns here, so no tray icon exists and minimising
        // never hides to the tray.
        if (!SystemTray.isSupported ())
        {
            return;
        }
        PopupMenu menu = new PopupMenu ();
        MenuItem open = new MenuItem ("Открыть");
        open.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                restoreFrame (false);
            }
        });
        menu.add (open);
        MenuItem close = new MenuItem ("Выход");
        close.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                exit ();
            }
        });
        menu.add (close);
        // The tray tooltip is the application name; the image is scaled to the tray size.
        trayIcon = new TrayIcon (logo.getImage (), VersionReader.getName (), menu);
        trayIcon.setImageAutoSize (true);
        trayIcon.addMouseListener (new MouseAdapter ()
        {
            public void mouseClicked (MouseEvent e)
            {
                if (SwingUtilities.isLeftMouseButton (e))
                {
                    // A left click toggles the drop dialog only when both drop settings are on;
                    // otherwise it restores the window.
                    if (SettingsDialog.getInstance ().shouldActivateDropbox () && SettingsDialog.getInstance ().shouldOpenDropboxOnTrayClick ())
                    {
                        toggleDropbox ();
                    }
                    else
                    {
                        restoreFrame (false);
                    }
                }
            }
        });
        try
        {
            SystemTray.getSystemTray ().add (trayIcon);
        }
        catch (AWTException e)
        {
            // If the icon cannot be added, trayIcon goes back to null so the rest of the code
            // treats the tray as absent, and no minimise listener is installed.
            trayIcon = null;
            return;
        }
        frame.addWindowStateListener (new WindowStateListener ()
        {
            public void windowStateChanged (WindowEvent e)
            {
                // The ICONIFIED bit is tested alone, so minimising a maximised window also hides
                // it when the setting is on.
                if ((e.getNewState () & Frame.ICONIFIED) != 0 && SettingsDialog.getInstance ().shouldHideToTrayOnMinimize ())
                {
                    hideFrame ();
                }
            }
        });
    }

    /**
     * @return true, если окно скрыто в трей вместо закрытия
     */
    static boolean hideToTrayOnClose ()
    {
        // Hides instead of closing only when a tray icon exists and the setting asks for it.
        if (trayIcon != null && SettingsDialog.getInstance ().shouldHideToTrayOnClose ())
        {
            hideFrame ();
            return true;
        }
        return false;
    }

    /**
     * Показывает или скрывает dropbox — окно поверх остальных; брошенные на него файлы и папки
     * добавляются как картинки тем же путём, что и брошенные на главное окно.
     */
    static void toggleDropbox ()
    {
        // Does nothing while the drop feature is switched off in settings.
        if (!SettingsDialog.getInstance ().shouldActivateDropbox ())
        {
            return;
        }
        if (dropbox == null)
        {
            // An ownerless dialog that stays on top, so it floats over other applications.
            dropbox = new JDialog ((Frame) null, "Dropbox");
            dropbox.setAlwaysOnTop (true);
            dropbox.add (new JLabel ("Перетащите сюда картинки", JLabel.CENTER));
            // Both checks delegate to the frame's handler, so drops here add images the same way.
            dropbox.setTransferHandler (new TransferHandler ()
            {
                public boolean canImport (TransferSupport support)
                {
                    return frame.getTransferHandler ().canImport (support);
                }

                public boolean importData (TransferSupport support)
                {
                    boolean imported = frame.getTransferHandler ().importData (support);
                    // After a successful import the dialog can close itself, depending on
                    // settings.
                    if (imported && SettingsDialog.getInstance ().shouldCloseDropboxOnFirstImages ())
                    {
                        dropbox.setVisible (false);
                    }
                    return imported;
                }
            });
            dropbox.setSize (220, 150);
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment ().getMaximumWindowBounds ();
            // Placed at the top-right of the usable screen area, 20 px from the edges. For
            // example, bounds (0, 0, 1920, 1040) give (1680, 20) for the 220 px wide dialog.
            dropbox.setLocation (screen.x + screen.width - 240, screen.y + 20);
        }
        // Visibility flips on each call: shown when hidden and hidden when shown.
        dropbox.setVisible (!dropbox.isShowing ());
    }

    /**
     * Действие системной горячей клавиши по её порядку на вкладке "Горячие клавиши": показ/скрытие окна,
     * dropbox, вставка картинок, снимок экрана, снимок части экрана.
     */
    public static void runBaseHotkey (int action)
    {
        // Actions 0–4; any other number does nothing.
        switch (action)
        {
            case 0:
                // A minimised window is restored without calling hideFrame. Otherwise hideFrame
                // hides a visible window, and if nothing was showing the window is restored.
                if ((frame.getExtendedState () & Frame.ICONIFIED) != 0 || !hideFrame ())
                {
                    restoreFrame (false);
                }
                break;
            case 1:
                toggleDropbox ();
                break;
            case 2:
                pasteImages ();
                break;
            case 3:
                takeScreenshot ();
                break;
            case 4:
                takePartScreenshot ();
                break;
        }
    }
}
