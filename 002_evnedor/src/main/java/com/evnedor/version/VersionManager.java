/*
 * Detects the running platform and compares a remote release list against the local version,
 * showing a download link when a newer release exists. checkForNewVersionsAsync runs the check on
 * a fresh thread. checkForNewVersions fetches the XML over HTTP with proxy settings applied and
 * parses it with the shared XStream. It then compares the newest release's version, as a float,
 * against VersionReader's version and builds the notice through ImageUploader. Every failure is
 * absorbed, and the connection is released in finally.
 */
package com.evnedor.version;

import com.evnedor.ImageUploader;
import com.evnedor.ui.LinkLabel;
import com.evnedor.ui.VerticalFlowLayout;
import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.LoggingUtils;
import com.evnedor.utils.NativeUtils;
import com.evnedor.utils.NhkUtils;
import com.evnedor.utils.ProxyUtils;
import com.evnedor.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class VersionManager {

    /**
     * Windows and Mac are checked explicitly; every other platform is reported as linux.
     */
    public static OS getOS() {
        if (NativeUtils.isWindows()) {
            return OS.windows;
        } else if (NativeUtils.isMac()) {
            return OS.mac;
        } else {
            return OS.linux;
        }
    }

    /**
     * Returns at once; the HTTP request and any dialog happen on the new thread rather than the
     * caller's.
     */
    public static void checkForNewVersionsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkForNewVersions();
            }
        }).start();
    }

    public static void checkForNewVersions() {
        LoggingUtils.message("Загружаем информацию о версиях приложения...");
        GetMethod versionCheck = new GetMethod(AddressUtils.filesSiteURL + AddressUtils.versionInfo);
        HttpClient client = NhkUtils.getHttpClient();
        ProxyUtils.setupProxy(client, versionCheck);
        try {
            int status = client.executeMethod(versionCheck);
            // Any status other than 200 ends the check without a message.
            if (status == HttpStatus.SC_OK) {
                VersionInfo versionInfo = (VersionInfo) Utils.getXStream()
                        .fromXML(versionCheck.getResponseBodyAsStream());

                float currentVersion = VersionReader.getVersion();
                // The 0.01 margin means a release must exceed the local version by more than about
                // 0.01: with a local 1.2 the threshold is near 1.21, so a published 1.3 shows the
                // dialog while 1.2 or 1.205 does not.
                float version = currentVersion + 0.01f;
                final SingleVersionInfo lastVersion = versionInfo.getLastVersion();
                // An empty release list gives a null here and a non-numeric version makes
                // parseFloat throw; both exceptions end in the catch below.
                float latestVersion = Float.parseFloat(lastVersion.getVersion());
                if (latestVersion > version) {
                    // The panel is filled in an instance initializer of an anonymous JPanel
                    // subclass, which is why lastVersion is declared final.
                    ImageUploader.showMessageDialog(null, new JPanel() {
                        {
                            setOpaque(false);
                            setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 0, true, false));
                            add(new JLabel(
                                    "<html><b>Доступна новая версия приложения - "
                                            + lastVersion.getName() + " " + lastVersion.getVersion()
                                            + "</b><br>"
                                            + "Вы можете загрузить её отсюда:</html>"));
                            LinkLabel link = new LinkLabel(AddressUtils.downloadURL);
                            link.setLink(AddressUtils.downloadURL);
                            // Activating the link also hides all of ImageUploader's inner dialogs.
                            link.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    ImageUploader.hideAllInnerDialogs();
                                }
                            });
                            add(link);
                        }
                    });
                    ImageUploader.restoreFrame(false);
                }
            }
        } catch (Throwable ex) {
            // do nothing
        } finally {
            // Runs on every path, including non-200 responses and parse failures, so the HTTP
            // connection is always released.
            versionCheck.releaseConnection();
        }
    }
}
