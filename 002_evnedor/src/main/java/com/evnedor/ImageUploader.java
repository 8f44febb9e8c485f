package com.evnedor;

import com.alee.laf.button.WebButtonUI;
import com.alee.laf.checkbox.WebCheckBoxUI;
import com.alee.laf.text.WebPasswordFieldUI;
import com.alee.laf.text.WebTextFieldUI;
import com.alee.managers.hotkey.HotkeyManager;
import com.alee.managers.language.LanguageManager;
import com.evnedor.banner.BannerManager;
import com.evnedor.data.DataManager;
import com.evnedor.data.SingleImageData;
import com.evnedor.settings.ApplicationSettings;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.settings.SettingsListener;
import com.evnedor.ui.AngledSeparator;
import com.evnedor.ui.EmptyBorderPanel;
import com.evnedor.ui.ExtendedToolbar;
import com.evnedor.ui.InnerDialog;
import com.evnedor.ui.VerticalFlowLayout;
import com.evnedor.utils.HotkeyUtils;
import com.evnedor.utils.NhkUtils;
import com.evnedor.version.VersionManager;
import com.evnedor.version.VersionReader;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Главное окно загрузчика картинок: панель инструментов, баннер, теги и картинки.
 */
public class ImageUploader
{
    public static ImageIcon logo = new ImageIcon (ImageUploader.class.getResource ("icons/logo.png"));

    private static JFrame frame = null;
    private static JSplitPane split;
    private static JButton loginButton;
    private static boolean loggedIn = false;
    private static final List<AuthorizationListener> authorizationListeners = new ArrayList<AuthorizationListener> ();

    public static void main (String[] args)
    {
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                createFrame ();
                frame.setVisible (true);
                VersionManager.checkForNewVersionsAsync ();
                ApplicationSettings settings = SettingsDialog.getInstance ().getApplicationSettings ();
                if (settings.shouldAutologin () && settings.getEmail () != null && SettingsDialog.getInstance ().getPassword () != null)
                {
                    login (settings.getEmail (), SettingsDialog.getInstance ().getPassword (), null);
                }
            }
        });
    }

    /**
     * Строит главное окно по сохранённым настройкам.
     */
    static void createFrame ()
    {
        LanguageManager.initialize ();
        HotkeyManager.initialize ();
        frame = new JFrame (VersionReader.getName () + " " + VersionReader.getVersion ());
        frame.setIconImage (logo.getImage ());
        frame.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
        final SettingsDialog settingsDialog = SettingsDialog.getInstance ();
        final ApplicationSettings settings = settingsDialog.getApplicationSettings ();

        JPanel north = new JPanel (new BorderLayout (0, 4));
        north.setOpaque (false);
        north.add (new EmptyBorderPanel (BannerManager.getBannerComponent (), 4, 4, 0, 4), BorderLayout.NORTH);
        north.add (new EmptyBorderPanel (createToolbar (), 0, 4, 0, 4), BorderLayout.CENTER);
        frame.getContentPane ().add (north, BorderLayout.NORTH);

        split = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, createTagsArea (), createImagesArea ());
        split.setBorder (BorderFactory.createEmptyBorder (4, 4, 4, 4));
        split.setDividerLocation (settings.getDividerLocation ());
        frame.getContentPane ().add (split, BorderLayout.CENTER);

        frame.setSize (settings.getWindowSize ());
        frame.setLocationRelativeTo (null);
        frame.setExtendedState (settings.getExtendedState ());
        frame.setAlwaysOnTop (settingsDialog.alwaysOnTop ());
        SettingsDialog.addSettingsListener (new SettingsListener ()
        {
            public void settingsChanged ()
            {
                frame.setAlwaysOnTop (SettingsDialog.getInstance ().alwaysOnTop ());
            }
        });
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
        initTray ();
    }

    private static JComponent createToolbar ()
    {
        ExtendedToolbar toolbar = new ExtendedToolbar (2);
        toolbar.setLayout (new FlowLayout (FlowLayout.LEFT, 4, 0));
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
        createButton (toolbar, "Загрузить", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                uploadSelected ();
            }
        });
        toolbar.add (new AngledSeparator ());
        createButton (toolbar, "Снимок экрана", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                takeScreenshot ();
            }
        });
        createButton (toolbar, "Снимок части экрана", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                takePartScreenshot ();
            }
        });
        toolbar.add (new AngledSeparator ());
        createButton (toolbar, "Настройки", new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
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

    private static JButton createButton (JComponent toolbar, String text, ActionListener action)
    {
        JButton button = new JButton (text);
        button.setUI (new WebButtonUI ());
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
        ApplicationSettings settings = SettingsDialog.getInstance ().getApplicationSettings ();
        if ((frame.getExtendedState () & Frame.MAXIMIZED_BOTH) == 0)
        {
            settings.setWindowSize (frame.getSize ());
        }
        settings.setExtendedState (frame.getExtendedState () & ~Frame.ICONIFIED);
        settings.setDividerLocation (split.getDividerLocation ());
        SettingsDialog.getInstance ().saveSettings ();
        System.exit (0);
    }

    /**
     * Скрывает окно, если оно было показано.
     *
     * @return true, если окно было скрыто этим вызовом
     */
    public static boolean hideFrame ()
    {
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
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                frame.setVisible (true);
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
        onSwingThread (new Runnable ()
        {
            public void run ()
            {
                InnerDialog dialog = new InnerDialog (true, true);
                dialog.setLayout (new BorderLayout (0, 6));
                if (title != null)
                {
                    JLabel titleLabel = new JLabel (title);
                    titleLabel.setFont (titleLabel.getFont ().deriveFont (java.awt.Font.BOLD));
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
        showConfirmDialog (key, html, null);
    }

    /**
     * Показывает сообщение с флажком "Больше не показывать"; с действием — как подтверждение с
     * кнопками "Да" и "Нет". Если показ по ключу отключён, действие выполняется сразу.
     */
    static void showConfirmDialog (final String key, final String html, final Runnable action)
    {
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
                dialog.setLayout (new VerticalFlowLayout (0, 0, 8, true, false));
                dialog.add (new JLabel (html));
                final JCheckBox dontShow = new JCheckBox (action != null ? "Больше не спрашивать" : "Больше не показывать");
                dontShow.setUI (new WebCheckBoxUI ());
                dontShow.setOpaque (false);
                dialog.add (dontShow);
                JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT, 4, 0));
                buttons.setOpaque (false);
                final boolean[] confirmed = {false};
                createButton (buttons, action != null ? "Да" : "OK", new ActionListener ()
                {
                    public void actionPerformed (ActionEvent e)
                    {
                        confirmed[0] = true;
                        dialog.hideDialog ();
                    }
                });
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
                dialog.addInnerDialogListener (new com.evnedor.ui.InnerDialogListener ()
                {
                    public void dialogOpened ()
                    {
                    }

                    public void dialogClosed ()
                    {
                        if (dontShow.isSelected () && (action == null || confirmed[0]))
                        {
                            SettingsDialog.getInstance ().getApplicationSettings ().getShouldAskConfirmation ().put (key, false);
                            SettingsDialog.getInstance ().updateResetConfirmations ();
                            SettingsDialog.getInstance ().saveSettings ();
                        }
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
        dialog.add (status, "0,4,1,4");

        JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT, 4, 0));
        buttons.setOpaque (false);
        ActionListener loginAction = new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                settings.setAutologin (autologin.isSelected ());
                status.setText ("Вход...");
                login (email.getText ().trim (), new String (password.getPassword ()), new Runnable ()
                {
                    public void run ()
                    {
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
                            loggedIn = true;
                            loginButton.setText ("Выйти");
                            DataManager.clearImagesData ();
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
        hideAllInnerDialogs ();
        ApplicationSettings settings = SettingsDialog.getInstance ().getApplicationSettings ();
        settings.setRuid (null);
        if (!settings.shouldAutologin ())
        {
            settings.setEncodedPassword (null);
        }
        SettingsDialog.getInstance ().saveSettings ();
        DataManager.clearImagesData ();
        loggedIn = false;
        loginButton.setText ("Войти");
        for (AuthorizationListener listener : new ArrayList<AuthorizationListener> (authorizationListeners))
        {
            listener.loggedOut ();
        }
    }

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
        com.alee.managers.tooltip.TooltipManager.showOneTimeTooltip (split, null,
                "Загружено картинок: " + amount + ", коды скопированы в буфер обмена");
    }

    /*
     * Картинки.
     */

    static JComponent createImagesArea ()
    {
        return new JPanel ();
    }

    public static SingleImagePanel createImagePanel (String path, boolean upload)
    {
        return null;
    }

    public static SingleImagePanel getCachedImagePanel (SingleImageData imageData)
    {
        return null;
    }

    static void addImages ()
    {
    }

    static void uploadSelected ()
    {
    }

    /*
     * Теги.
     */

    static JComponent createTagsArea ()
    {
        return new JPanel ();
    }

    public static void updateTagsView ()
    {
    }

    /*
     * Снимки экрана.
     */

    static void takeScreenshot ()
    {
    }

    static void takePartScreenshot ()
    {
    }

    /*
     * Трей и dropbox.
     */

    static void initTray ()
    {
    }

    /**
     * @return true, если окно скрыто в трей вместо закрытия
     */
    static boolean hideToTrayOnClose ()
    {
        return false;
    }
}
