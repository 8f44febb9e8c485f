package site;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the image-hosting site: one request to it, with the parameters of its query and of
 * its multipart/form-data body (the file part kept as bytes), and the ways it answers.
 */
class Request {

    final HttpExchange ex;
    final Map<String, String> params = new HashMap<String, String>();
    byte[] file;
    String fileName;

    Request(HttpExchange ex) throws IOException {
        this.ex = ex;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.indexOf('=') > 0) {
                params.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("boundary=")) {
            parse(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), readAll(ex.getRequestBody()));
        }
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    /**
     * Text parts go to the parameters (UTF-8); the part with a file name is the file, its name
     * read as UTF-8.
     */
    private void parse(String boundary, byte[] body) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String value = part.substring(head + 4).replaceAll("\r\n$", "");
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                Matcher files = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
                while (files.find()) {
                    file = bytes;
                    fileName = new String(files.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
                if (file != bytes) {
                    params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    String param(String name) {
        return params.containsKey(name) ? params.get(name) : "";
    }

    String cookie(String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : header == null ? new String[0] : header.split(";")) {
            if (c.trim().startsWith(name + "=")) {
                return c.trim().substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    /**
     * The site's own address as the client named it.
     */
    String base() {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    void page(int status, String title, String body) throws IOException {
        send(status, "text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    void json(int status, String text) throws IOException {
        send(status, "application/json", text);
    }

    void send(int status, String type, String text) throws IOException {
        send(status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
    }
}
