/*
 * Applies the proxy settings from the settings dialog to an HttpClient before a request is run.
 * Hosts on the exception list go direct, and proxy credentials are set for any auth scope when
 * proxy authentication is on.
 */
package com.evnedor.utils;

import com.evnedor.settings.SettingsDialog;

import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Настройка прокси для запросов согласно вкладке "Соединение".
 */
public class ProxyUtils {

    public static void setupProxy(HttpClient client, HttpMethod method) {
        SettingsDialog settings = SettingsDialog.getInstance();
        // Returns without touching the client when the proxy is off or the request's host is on
        // the exception list.
        if (!settings.shouldUseProxy() || isNonProxyHost(method, settings.getNonProxyHosts())) {
            return;
        }
        client.getHostConfiguration().setProxy(settings.getProxyHost(), settings.getProxyPort());
        if (settings.shouldUseProxyAuth()) {
            client.getState().setProxyCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(settings.getProxyLogin(), settings.getProxyPassword()));
        }
    }

    /**
     * Адреса без прокси перечисляются через запятую, точку с запятой или "|", "*" в начале
     * означает любой поддомен.
     */
    private static boolean isNonProxyHost(HttpMethod method, String nonProxyHosts) {
        String host;
        try {
            // If the request URI cannot be read, the host counts as not exempt and the proxy is
            // applied.
            host = method.getURI().getHost();
        } catch (Throwable e) {
            return false;
        }
        // Space is also a delimiter, so the list "a.b, *.c.d" gives the two tokens "a.b" and
        // "*.c.d".
        StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts == null ? "" : nonProxyHosts, ",;| ");
        while (tokenizer.hasMoreTokens()) {
            String pattern = tokenizer.nextToken().trim().toLowerCase();
            // A starred pattern matches by lower-cased suffix: "*.c.d" matches "x.c.d", and a bare
            // "*" has an empty suffix and matches every host. Without a star, the whole host must
            // match, ignoring case.
            if (host != null && (pattern.startsWith("*") ? host.toLowerCase().endsWith(pattern.substring(1))
                    : host.equalsIgnoreCase(pattern))) {
                return true;
            }
        }
        return false;
    }
}
