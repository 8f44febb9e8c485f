package site;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stand-in for the image-hosting site and its files site, for running and testing the uploader on
 * this machine. Accounts, sessions, images and tags live in memory while the server runs; every
 * address it names starts with the Host the client asked for.
 */
public class SiteServer {

    static final String SERVER = "01";

    static class Account {
        String email, password, ruid;
        List<Tag> tags = new ArrayList<Tag>();
        List<Image> images = new ArrayList<Image>();
    }

    static class Tag {
        int id;
        String name;
    }

    static class Image {
        String id, ext, error;
        Account owner;
        byte[] data, thumb;
        Date uploaded = new Date();
        boolean priv, prot;
        List<Tag> tags = new ArrayList<Tag>();

        String date(String format) {
            return new SimpleDateFormat(format).format(uploaded);
        }

        /**
         * As the pattern info builds it: prefix + server + year + month + "/" + id + ext.
         */
        String path(String prefix, String ext) {
            return prefix + SERVER + date("yyyyMM") + "/" + id + ext;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> ruids = new HashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final Map<String, Image> images = new HashMap<String, Image>();
    private int lastId = 0;

    private SiteServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the site on the given port of this machine; 0 takes a free port.
     */
    public static SiteServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final SiteServer site = new SiteServer(server);
        server.createContext("/", ex -> {
            try {
                synchronized (site) {
                    site.handle(new Request(ex));
                }
            } catch (Throwable e) {
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
        return site;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Сайт-заглушка хостинга картинок: http://localhost:" + start(Integer.parseInt(args[0])).getPort() + "/");
    }

    private void handle(Request r) throws IOException {
        String path = r.ex.getRequestURI().getPath();
        Account user = sessions.get(r.cookie("session"));
        Image image = images.get(path.startsWith("/ajax/") || path.startsWith("/show") ? r.param("id")
                : path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*", ""));
        if (path.equals("/")) {
            r.page(200, "Хостинг картинок", user == null ? "<p>Вы не вошли на сайт.</p>" : "<script>var ruid = '"
                    + user.ruid + "';</script><p>Вы вошли как " + html(user.email) + ".</p>");
        } else if (path.equals("/login")) {
            Account a = accounts.get(r.param("email").trim().toLowerCase());
            if (a != null && a.password.equals(r.param("password"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, a);
                r.ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                r.redirect(r.base());
            } else {
                r.page(200, "Вход", "<p class=\"message\">Неверный адрес email или пароль</p>");
            }
        } else if (path.equals("/register")) {
            register(r);
        } else if (path.equals("/restore")) {
            String email = html(r.param("email").trim());
            r.page(200, "Восстановление пароля", accounts.containsKey(r.param("email").trim().toLowerCase())
                    ? "<div class=\"message notice\">Письмо для смены пароля отправлено на " + email + "</div>"
                    : "<div class=\"message error\">Адрес " + email + " не зарегистрирован</div>");
        } else if (path.equals("/upload")) {
            Image added = user == null ? null : Upload.store(r);
            if (added == null || added.error != null) {
                r.page(200, "Загрузка", "<div class=\"message error\"><span>Ошибка: "
                        + html(added == null ? "Войдите на сайт." : added.error) + "</span></div>");
                return;
            }
            added.id = Integer.toString(36 * 36 * 36 + ++lastId, 36);
            added.owner = user;
            images.put(added.id, added);
            user.images.add(added);
            r.page(200, "Загрузка", "<div class=\"thumb\"><a href=\"" + r.base() + "show-image.php?id=" + added.id
                    + "\"><img src=\"" + r.base() + added.path("thumb/", ".png") + "\"></a></div>");
        } else if (path.equals("/ajax/info")) {
            r.json(image == null ? 404 : 200, image == null ? "null" : json(r, image));
        } else if (path.equals("/ajax/actions")) {
            actions(r, ruids.get(r.param("ruid")));
        } else if (path.startsWith("/ajax/") && user == null) {
            r.json(403, "null");
        } else if (path.equals("/ajax/list")) {
            r.json(200, user.images.stream().map(i -> json(r, i)).collect(Collectors.joining(",", "[", "]")));
        } else if (path.equals("/ajax/user_tags")) {
            r.json(200, userTags(user));
        } else if (path.equals("/ajax/image_tags")) {
            r.json(200, imageTags(user.images, "image_"));
        } else if (path.startsWith("/files/")) {
            FilesSite.serve(r, path.substring(7));
        } else if (image == null) {
            r.page(404, "Нет такой страницы", "");
        } else if (image.priv && user != image.owner) {
            r.page(403, "Картинка скрыта владельцем", "");
        } else if (path.equals("/show-image.php")) {
            r.page(200, "Картинка " + image.id, "<img src=\"" + r.base() + image.path("image/", image.ext) + "\">");
        } else if (path.startsWith("/s/")) {
            r.redirect(r.base() + "show-image.php?id=" + image.id);
        } else if (path.startsWith("/thumb/")) {
            r.send(200, "image/png", image.thumb);
        } else if (path.startsWith("/image/")) {
            r.send(200, "image/" + image.ext.substring(1).replace("jpg", "jpeg"), image.data);
        } else {
            r.page(404, "Нет такой страницы", "");
        }
    }

    private void register(Request r) throws IOException {
        String email = r.param("email").trim();
        String password = r.param("password");
        String errors = "";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors += "<p class=\"message\">Указан некорректный адрес email</p>";
        } else if (accounts.containsKey(email.toLowerCase())) {
            errors += "<p class=\"message\">Адрес " + html(email) + " уже зарегистрирован</p>";
        }
        if (password.isEmpty()) {
            errors += "<p class=\"message\">Не указан пароль</p>";
        } else if (!password.equals(r.param("password_repeat"))) {
            errors += "<p class=\"message\">Пароли не совпадают</p>";
        }
        if (errors.isEmpty()) {
            Account a = new Account();
            a.email = email;
            a.password = password;
            a.ruid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            accounts.put(email.toLowerCase(), a);
            ruids.put(a.ruid, a);
            r.redirect(r.base());
        } else {
            r.page(200, "Регистрация", errors);
        }
    }

    /**
     * The user's actions by ruid: similar tags (GET with query), delete, protection, privacy, tags
     * save and tag delete. A protected image is not deleted.
     */
    private void actions(Request r, Account a) throws IOException {
        String what = r.param("do") + " " + r.param("to");
        List<Image> chosen = new ArrayList<Image>();
        for (String id : r.param("ids").split(",")) {
            Image image = images.get(id.trim());
            if (image != null && image.owner == a && !(what.startsWith("delete") && image.prot)) {
                chosen.add(image);
            }
        }
        if (a == null) {
            r.json(403, "null");
        } else if (what.equals(" ") && r.params.containsKey("query")) {
            String query = r.param("query").trim().toLowerCase();
            r.json(200, "{\"query\":" + q(r.param("query")) + ",\"suggestions\":" + a.tags.stream()
                    .filter(t -> t.name.toLowerCase().startsWith(query)).map(t -> q(t.name)).collect(Collectors.joining(",", "[", "]")) + "}");
        } else if (what.equals("tags save")) {
            List<String> deleted = Arrays.asList(r.param("deleted").split(","));
            for (Image image : chosen) {
                image.tags.removeIf(t -> deleted.contains("" + t.id));
                for (String name : r.param("tags").split(",")) {
                    Tag tag = name.trim().isEmpty() ? null : tag(a, name.trim());
                    if (tag != null && !image.tags.contains(tag)) {
                        image.tags.add(tag);
                    }
                }
            }
            a.tags.removeIf(t -> weight(a, t) == 0);
            r.json(200, "{\"user_tags\":" + userTags(a) + ",\"items\":" + imageTags(chosen, "") + "}");
        } else {
            for (Image image : chosen) {
                if (what.startsWith("delete")) {
                    images.remove(image.id);
                    a.images.remove(image);
                } else if (what.startsWith("protection")) {
                    image.prot = what.endsWith(" protected");
                } else if (what.startsWith("privacy")) {
                    image.priv = what.endsWith(" private");
                }
            }
            for (Image image : a.images) {
                image.tags.removeIf(t -> what.equals("tags delete") && r.param("id").equals("" + t.id));
            }
            a.tags.removeIf(t -> weight(a, t) == 0);
            r.json(200, chosen.stream().map(i -> q(i.id)).collect(Collectors.joining(",", "{\"ids\":[", "]}")));
        }
    }

    private Tag tag(Account a, String name) {
        for (Tag tag : a.tags) {
            if (tag.name.equals(name)) {
                return tag;
            }
        }
        Tag tag = new Tag();
        tag.id = ++lastId;
        tag.name = name;
        a.tags.add(tag);
        return tag;
    }

    private int weight(Account a, Tag tag) {
        return (int) a.images.stream().filter(i -> i.tags.contains(tag)).count();
    }

    private String userTags(Account a) {
        return a.tags.stream().map(t -> "{\"id\":" + q("" + t.id) + ",\"name\":" + q(t.name) + ",\"weight\":"
                + q("" + weight(a, t)) + "}").collect(Collectors.joining(",", "[", "]"));
    }

    private String imageTags(List<Image> list, String prefix) {
        return list.stream().map(i -> "{\"" + prefix + "id\":" + q(i.id) + ",\"" + prefix + "tags\":"
                + q(i.tags.stream().map(t -> t.name).collect(Collectors.joining(", "))) + "}").collect(Collectors.joining(",", "[", "]"));
    }

    private String json(Request r, Image image) {
        return "{\"id\":" + q(image.id) + ",\"server\":" + q(SERVER) + ",\"date\":" + q(image.date("dd.MM.yy"))
                + ",\"image_path\":" + q(image.path("image/", image.ext)) + ",\"short_url\":" + q(r.base() + "s/" + image.id)
                + ",\"private\":" + q("" + image.priv) + ",\"protected\":" + q("" + image.prot) + "}";
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + "\"";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
