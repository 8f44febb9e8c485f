/*
 * Talks to an image-hosting site over HTTP: signs in, registers, requests password resets, lists
 * uploaded images and their tags, uploads one image, and sends delete, protection, privacy and tag
 * edits. Most methods build a fresh client with getHttpClient, pass it through
 * ProxyUtils.setupProxy and post a multipart form. The listing and upload methods first re-post
 * the stored email and password to the login URL, so that reply's cookies ride on the same client
 * into the next request. Credentials and the ruid come from the SettingsDialog singleton, which
 * login fills in. Results feed DataManager and the ImageUploader views; failures become error
 * dialogs or log lines, plus false, null or an empty collection.
 */
package com.evnedor.utils;

import com.evnedor.ImageUploader;
import com.evnedor.SingleImagePanel;
import com.evnedor.data.DataManager;
import com.evnedor.data.SingleImageData;
import com.evnedor.data.Tag;
import com.evnedor.settings.SettingsDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the sole shared state is the date format, guarded by its own lock.
 */
public class NhkUtils {

    /**
     * Keys passed as the first argument of ImageUploader.showErrorDialog beside the HTML message;
     * UPLOAD_ERROR also covers failures while listing images and loading tags, not only uploads.
     */
    private static final String REGISTRATION_ERROR = "registration.error";

    private static final String REGISTRATION_INTERNAL_ERROR = "registration.internal.error";

    private static final String RESTORE_INTERNAL_ERROR = "restore.internal.error";

    private static final String LOGIN_ERROR = "login.error";

    private static final String LOGIN_INTERNAL_ERROR = "login.internal.error";

    private static final String UPLOAD_ERROR = "upload.error";

    /**
     * Parameter name under which the ruid travels in loadSimilar, deleteImage,
     * toggleDeleteProtection, togglePrivacy, deleteTag and editTags.
     */
    public static final String KEY_RUID = "ruid";


    /**
     * Success needs two steps on one client: the login post must answer 302, then the site page
     * must carry a ruid. Only when both pass are the email, password and ruid written to settings
     * and saved, so a failed attempt leaves the stored values as they were. Wrong credentials and
     * exceptions show a dialog; a failed ruid lookup returns false with no dialog.
     */
    public static boolean login(String email, String password) {
        LoggingUtils.message("Производим попытку авторизации (" + email + ")");
        MultipartPostMethod siteLogin = new MultipartPostMethod(AddressUtils.loginURL);
        try {
            siteLogin.addParameter("email", email);
            siteLogin.addParameter("password", password);
            siteLogin.addParameter("autologin", "1");
            siteLogin.addParameter("login", "Войти");
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, siteLogin);
            int status = client.executeMethod(siteLogin);
            // Any status but 302, including 200, is reported to the user as a wrong login or
            // password.
            if (status != HttpStatus.SC_MOVED_TEMPORARILY) {
                ImageUploader.showErrorDialog(LOGIN_ERROR, "<html>Не удалось авторизоваться:<br>Указан некорректный логин или пароль</html>");
                return false;
            } else {
                // Frees the post's connection before the same client, still holding the login
                // cookies, sends the GET.
                siteLogin.releaseConnection();
                GetMethod ruidGetter = new GetMethod(AddressUtils.siteURL);
                ProxyUtils.setupProxy(client, ruidGetter);
                // getHttpClient starts the client on the compatibility cookie policy, which the
                // login reply's cookies were stored under; the follow-up request runs under the
                // default policy.
                client.getParams().setCookiePolicy("default");
                status = client.executeMethod(ruidGetter);
                // A non-200 reply here returns false without a dialog, although the credentials
                // were already accepted.
                if (status != HttpStatus.SC_OK) {
                    return false;
                }
                String page = ruidGetter.getResponseBodyAsString();
                String ruidVar = "var ruid = '";
                // The ruid is the text between the marker and the next single quote. Example: a
                // page holding "var ruid = 'ab12';" is cut after the marker to "ab12';…", the
                // quote sits at index 4, and the ruid is "ab12".
                int ruidIndex = page.indexOf(ruidVar);
                if(ruidIndex == -1) {
                    return false;
                }
                page = page.substring(ruidIndex + ruidVar.length());
                int ruidEndIndex = page.indexOf("'");
                if(ruidEndIndex == -1) {
                    return false;
                }
                String ruid = page.substring(0, ruidEndIndex);
                // An empty value such as "var ruid = '';" gives a quote at index 0 and an empty
                // ruid, which is rejected.
                if(ruid.length() <= 0) {
                    return false;
                }
                SettingsDialog.getInstance().getApplicationSettings().setRuid(ruid);
                SettingsDialog.getInstance().getApplicationSettings().setEmail(email);
                SettingsDialog.getInstance().setPassword(password);
                SettingsDialog.getInstance().saveSettings();
                return true;
            }
        } catch (Throwable ex) {
            // Network, parsing and settings failures all land here: a dialog with the exception
            // message, then false.
            ImageUploader.showErrorDialog(LOGIN_INTERNAL_ERROR, "<html>Не удалось авторизоваться:<br>"
                    + ex.getMessage() + "</html>");
        } finally {
            siteLogin.releaseConnection();
        }
        return false;
    }

    /**
     * A 302 reply counts as a completed registration. Any other status is read as a page of
     * errors: each <p> whose class is exactly "message" contributes its trimmed, non-blank
     * content, joined with <br> into one HTML dialog. Example: messages "A" and " B " give
     * "<html>A<br>B</html>". If the page has none, the dialog shows an empty "<html></html>".
     * Registration stores nothing in settings.
     */
    public static boolean register(String email, String password) {
        LoggingUtils.message("Производим попытку регистрации (" + email + ")");
        MultipartPostMethod siteRegister = new MultipartPostMethod(AddressUtils.registerURL);
        try {
            siteRegister.addParameter("email", email);
            siteRegister.addParameter("password", password);
            siteRegister.addParameter("password_repeat", password);
            siteRegister.addParameter("register", "Зарегистрироваться");
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, siteRegister);
            int status = client.executeMethod(siteRegister);
            if (status != HttpStatus.SC_MOVED_TEMPORARILY) {
                String errors = "<html>";
                Source source = new Source(siteRegister.getResponseBodyAsString());
                source.fullSequentialParse();
                List<Element> pElements = source.getAllElements("p");
                for (Element element : pElements) {
                    String pClass = element.getAttributeValue("class");
                    // The class must match exactly, so a <p class="message error"> is not
                    // collected.
                    if (pClass != null && pClass.equals("message")) {
                        String msg = element.getContent().toString();
                        if (msg.trim().length() > 0) {
                            errors += msg.trim() + "<br>";
                        }
                    }
                }
                // Drops the separator after the last message; "<br>" is four characters long.
                if (errors.endsWith("<br>")) {
                    errors = errors.substring(0, errors.length() - 4);
                }
                errors += "</html>";
                ImageUploader.showErrorDialog(REGISTRATION_ERROR, errors);
            } else {
                siteRegister.releaseConnection();
                return true;
            }
        } catch (Throwable ex) {
            ImageUploader.showErrorDialog(REGISTRATION_INTERNAL_ERROR, "<html>Не удалось произвести регистрацию:<br>"
                    + ex.getMessage() + "</html>");
        } finally {
            siteRegister.releaseConnection();
        }
        return false;
    }

    /**
     * True only for a 200 reply whose page contains a <div> with class exactly "message notice".
     * Other statuses or a page without that notice return false without a dialog; only exceptions
     * show one.
     */
    public static boolean restore(String email) {
        LoggingUtils.message("Производим попытку восстановления пароля (" + email + ")");
        MultipartPostMethod passRestore = new MultipartPostMethod(AddressUtils.restoreURL);
        try {
            passRestore.addParameter("email", email);
            passRestore.addParameter("send", "Отправить");
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, passRestore);
            int status = client.executeMethod(passRestore);
            if (status == HttpStatus.SC_OK) {
                Source source = new Source(passRestore.getResponseBodyAsString());
                source.fullSequentialParse();
                List<Element> divElements = source.getAllElements("div");
                for (Element element : divElements) {
                    String divClass = element.getAttributeValue("class");
                    if (divClass != null && divClass.equals("message notice")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ex) {
            ImageUploader.showErrorDialog(RESTORE_INTERNAL_ERROR, "<html>Не удалось произвести восстановление пароля:<br>"
                    + ex.getMessage() + "</html>");
        } finally {
            passRestore.releaseConnection();
        }
        return false;
    }

    /**
     * Server dates look like "05.03.12" (day, month, two-digit year). SimpleDateFormat resolves a
     * two-digit year to within 80 years before and 20 years after the moment the format was
     * created. This instance is shared by getImagesList and uploadImage, which run on several threads
     * at once (one per upload), so it is used only under its own lock.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");

    /**
     * Logs in with the stored email and password, then fetches the image list as a JSON array on
     * the same client. The login reply's status is overwritten by the list request's, so only the
     * list status decides the outcome. After the images are built, the user's tags and each
     * image's tag names are fetched by two more calls, each signing in on its own client, and
     * matched onto the images. Any failure shows a dialog and yields an empty list.
     */
    public static List<SingleImageData> getImagesList() {
        LoggingUtils.message("Загружаем список картинок...");
        MultipartPostMethod siteLogin = new MultipartPostMethod(AddressUtils.loginURL);
        MultipartPostMethod imagesList = new MultipartPostMethod(AddressUtils.listURL);
        try {
            siteLogin.addParameter("email", SettingsDialog.getInstance().getApplicationSettings().getEmail());
            siteLogin.addParameter("password", SettingsDialog.getInstance().getPassword());
            siteLogin.addParameter("autologin", "1");
            siteLogin.addParameter("login", "Войти");
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, siteLogin);
            int status = client.executeMethod(siteLogin);
            client.getParams().setCookiePolicy("default");
            ProxyUtils.setupProxy(client, imagesList);
            status = client.executeMethod(imagesList);
            if (status == HttpStatus.SC_OK) {
                String resultPage = imagesList.getResponseBodyAsString();
                imagesList.releaseConnection();
                List<SingleImageData> images = new ArrayList<SingleImageData>();
                // An empty body or the literal text "null" means no images; tags are still loaded
                // and DataManager's user tags still replaced.
                if (resultPage != null && !resultPage.trim().equals("") && !resultPage.trim().equals("null")) {
                    JSONArray array = new JSONArray(resultPage);
                    // Walks the array backwards, so the returned list is in reverse of the
                    // server's order.
                    for (int i = array.length() - 1; i >= 0; i--) {
                        JSONObject object = (JSONObject) array.get(i);
                        SingleImageData sid = new SingleImageData();
                        sid.setRuid(SettingsDialog.getInstance().getApplicationSettings().getRuid());
                        sid.setShortLink(object.getString("short_url"));
                        sid.setImageFormat(Utils.getFileExt(object.getString("image_path"), true));
                        synchronized (sdf) {
                            // A date that doesn't fit dd.MM.yy throws ParseException; one bad
                            // entry ends the whole load in the catch below with an empty list.
                            sid.setUploadDate(sdf.parse(object.getString("date")).getTime());
                        }
                        sid.setUploadedImageId(object.getString("id"));
                        sid.setServer(object.getString("server"));
                        // Boolean.parseBoolean is true only for "true" in any letter case; a value
                        // such as "1" reads as false.
                        sid.setPrivateImage(Boolean.parseBoolean(object.getString("private")));
                        sid.setDeleteProtect(Boolean.parseBoolean(object.getString("protected")));
                        images.add(sid);
                    }
                }
                // getUserTagsList shows its own dialog and returns an empty list on failure, so
                // the images still come back, just without tags, and DataManager's user tags
                // become empty.
                List<Tag> tags = getUserTagsList();
                DataManager.setUserTags(tags);
                Map<String, List<String>> imageTags = getImageTagsList();
                for (SingleImageData image : images) {
                    // Images with no entry in the map keep whatever tags they already hold.
                    if(imageTags.containsKey(image.getUploadedImageId())) {
                        List<Tag> matchedTags = new ArrayList<Tag>();
                        // Each tag name maps to the first user tag whose trimmed name equals it;
                        // names with no such tag are dropped. Example: names "cat" and "sky"
                        // against user tags [sky, dog] give [sky].
                        for (String t : imageTags.get(image.getUploadedImageId())) {
                            for (Tag tag : tags) {
                                if(tag.getTag().trim().equals(t.trim())) {
                                    matchedTags.add(tag);
                                    break;
                                }
                            }
                        }
                        image.setTags(matchedTags);
                    }
                }
                return images;
            } else {
                ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось загрузить список картинок:<br>"
                        + HttpStatus.getStatusText(status) + "</html>");
            }
        } catch (Throwable ex) {
            ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось загрузить список картинок:<br>"
                    + ex.getMessage() + "</html>");
        } finally {
            imagesList.releaseConnection();
        }
        // Reached after either error dialog, so callers always receive a list, never null.
        return new ArrayList<SingleImageData>();
    }

    /**
     * Same sign-in-then-fetch sequence as getImagesList; the body, a JSON array, becomes Tag
     * objects via parseTags. An empty or "null" body gives an empty list with no dialog; a non-200
     * reply or exception gives a dialog and an empty list.
     */
    public static List<Tag> getUserTagsList() {
        LoggingUtils.message("Загружаем список тегов пользователя...");
        MultipartPostMethod siteLogin = new MultipartPostMethod(AddressUtils.loginURL);
        MultipartPostMethod tagsList = new MultipartPostMethod(AddressUtils.userTagsURL);
        try {
            siteLogin.addParameter("email", SettingsDialog.getInstance().getApplicationSettings().getEmail());
            siteLogin.addParameter("password", SettingsDialog.getInstance().getPassword());
            siteLogin.addParameter("autologin", "1");
            siteLogin.addParameter("login", "Войти");
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, siteLogin);
            int status = client.executeMethod(siteLogin);
            client.getParams().setCookiePolicy("default");
            ProxyUtils.setupProxy(client, tagsList);
            status = client.executeMethod(tagsList);
            if (status == HttpStatus.SC_OK) {
                String resultPage = tagsList.getResponseBodyAsString();
                tagsList.releaseConnection();
                List<Tag> tags = new ArrayList<Tag>();
                if (resultPage != null && !resultPage.trim().equals("") && !resultPage.trim().equals("null")) {
                    JSONArray array = new JSONArray(resultPage);
                    parseTags(tags, array);
                }
                return tags;
            } else {
                ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось загрузить список тегов пользователя:<br>"
                        + HttpStatus.getStatusText(status) + "</html>");
            }
        } catch (Throwable ex) {
            ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось загрузить список тегов пользователя:<br>"
                    + ex.getMessage() + "</html>");
        } finally {
            tagsList.releaseConnection();
        }
        return new ArrayList<Tag>();
    }

    /**
     * Appends to the caller's list, walking the array backwards, so tags arrive in reverse of the
     * JSON order. A missing key makes getString or getInt throw JSONException, which the callers'
     * catch blocks turn into a failed load. getInt also accepts numeric strings:
     * {"id":"3","name":"cat","weight":"2"} becomes Tag(3, "cat", 2).
     */
    private static void parseTags(List<Tag> tags, JSONArray array) throws JSONException {
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject object = (JSONObject) array.get(i);
            if(object.getString("id") != null && object.getString("name") != null
                    && object.getString("weight") != null) {
                tags.add(new Tag(object.getInt("id"), object.getString("name"), object.getInt("weight")));
            }
        }
    }

    /**
     * Builds a map from image id to that image's tag names. The server's rows use the keys
     * "image_id" and "image_tags", hence the "image_" prefix handed to parseImageTags. Empty or
     * "null" bodies give an empty map; errors give a dialog and an empty map.
     */
    public static Map<String, List<String>> getImageTagsList() {
        LoggingUtils.message("Загружаем список тегов картинок...");
        MultipartPostMethod siteLogin = new MultipartPostMethod(AddressUtils.loginURL);
        MultipartPostMethod tagsList = new MultipartPostMethod(AddressUtils.imageTagsURL);
        try {
            siteLogin.addParameter("email", SettingsDialog.getInstance().getApplicationSettings().getEmail());
            siteLogin.addParameter("password", SettingsDialog.getInstance().getPassword());
            siteLogin.addParameter("autologin", "1");
            siteLogin.addParameter("login", "Войти");
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, siteLogin);
            int status = client.executeMethod(siteLogin);
            client.getParams().setCookiePolicy("default");
            ProxyUtils.setupProxy(client, tagsList);
            status = client.executeMethod(tagsList);
            if (status == HttpStatus.SC_OK) {
                String resultPage = tagsList.getResponseBodyAsString();
                tagsList.releaseConnection();
                Map<String, List<String>> tags = new HashMap<String, List<String>>();
                if (resultPage != null && !resultPage.trim().equals("") && !resultPage.trim().equals("null")) {
                    JSONArray array = new JSONArray(resultPage);
                    parseImageTags(tags, array, "image_");
                }
                return tags;
            } else {
                ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось загрузить список тегов картинок:<br>"
                        + HttpStatus.getStatusText(status) + "</html>");
            }
        } catch (Throwable ex) {
            ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось загрузить список тегов картинок:<br>"
                    + ex.getMessage() + "</html>");
        } finally {
            tagsList.releaseConnection();
        }
        return new HashMap<String, List<String>>();
    }

    /**
     * The prefix selects the key names: "image_" for the tag-list reply, "" for the editTags
     * reply, whose rows use "id" and "tags". Because the array is walked backwards, when two rows
     * share an id the one nearer the start of the array is put last and wins.
     */
    private static void parseImageTags(Map<String, List<String>> tags, JSONArray array, String prefix) throws JSONException {
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject object = (JSONObject) array.get(i);
            String tagsString = object.getString(prefix + "tags");
            List<String> imageTags = parseTagsString(tagsString);
            tags.put(object.getString(prefix + "id"), imageTags);
        }
    }

    /**
     * Splits on commas and trims each piece; StringTokenizer skips empty pieces between adjacent
     * commas but not blank ones. Example: "a,,b" gives [a, b], while "a, ,b" gives [a, "", b]. A
     * null string gives an empty list.
     */
    private static List<String> parseTagsString(String tagsString) {
        List<String> imageTags = new ArrayList<String>();
        if(tagsString != null) {
            StringTokenizer tokenizer = new StringTokenizer(tagsString, ",", false);
            while (tokenizer.hasMoreTokens()) {
                imageTags.add(tokenizer.nextToken().trim());
            }
        }
        return imageTags;
    }

    /**
     * Returns the new image's id, or null. A null local path returns null at once with no dialog.
     * Otherwise it signs in, posts the file with options taken from settings, and scans the reply
     * HTML: a "thumb" div leads to the preview link holding the id, a "message error" div leads to
     * a span holding the server's message. With an id, it fetches the image details, fills in
     * imageData, records the upload in the history and refreshes the cached panel.
     */
    public static String uploadImage(final SingleImageData imageData) {
        LoggingUtils.message("Загружаем картинки на сервер (" + imageData.getLocalImageSrc() + ")");
        if (imageData.getLocalImageSrc() != null) {
            MultipartPostMethod siteLogin = new MultipartPostMethod(AddressUtils.loginURL);
            MultipartPostMethod imagesPost = new MultipartPostMethod(AddressUtils.uploadURL);
            try {
                siteLogin.addParameter("email", SettingsDialog.getInstance().getApplicationSettings().getEmail());
                siteLogin.addParameter("password", SettingsDialog.getInstance().getPassword());
                siteLogin.addParameter("autologin", "1");
                siteLogin.addParameter("login", "Войти");
                HttpClient client = getHttpClient();
                ProxyUtils.setupProxy(client, siteLogin);
                client.executeMethod(siteLogin);
                // An InterruptedException from the pause goes to the catch below: dialog, then
                // null.
                Thread.sleep(1000);
                imagesPost.addParameter("upload_type", "standard");
                if(SettingsDialog.getInstance().shouldAddWatermark()) {
                    imagesPost.addParameter("watermark", "1");
                }
                if(SettingsDialog.getInstance().shouldConvertToJpeg()) {
                    imagesPost.addParameter("tojpeg", "1");
                    // The quality and size values are sent as their decimal text through string
                    // concatenation.
                    imagesPost.addParameter("jpeg_quality", "" + SettingsDialog.getInstance().getJpegQuality());
                }
                if(SettingsDialog.getInstance().shouldResizeImage()) {
                    imagesPost.addParameter("resize", "1");
                    imagesPost.addParameter("resize_to", "" + SettingsDialog.getInstance().getNewImageSize());
                }
                imagesPost.addParameter("standard-upload", "Загрузить");
                // If the file doesn't exist, the FilePart constructor throws
                // FileNotFoundException, which ends in the error dialog and null.
                final File file = new File(imageData.getLocalImageSrc());
                // The disposition header is written here whole, so that the file name stands in it
                // once, as its UTF-8 bytes between quote marks. This keeps non-ASCII characters in
                // the name intact.
                imagesPost.addPart(new FilePart("image_1", file) {
                    @Override
                    protected void sendDispositionHeader(OutputStream out) throws IOException {
                        out.write(CONTENT_DISPOSITION_BYTES);
                        out.write(QUOTE_BYTES);
                        // The field name goes out as plain ASCII bytes; only the file name below
                        // is written as UTF-8.
                        out.write(HttpConstants.getAsciiBytes(getName()));
                        out.write(QUOTE_BYTES);
                        String filename = file.getName();
                        if (filename != null) {
                            out.write(HttpConstants.getAsciiBytes("; filename="));
                            out.write(QUOTE_BYTES);
                            out.write(filename.getBytes("UTF-8"));
                            out.write(QUOTE_BYTES);
                        }
                    }
                });
                // Same switch as in login: the login reply's cookies were taken under the
                // compatibility policy, and the upload and info requests run under the default
                // one.
                client.getParams().setCookiePolicy("default");
                ProxyUtils.setupProxy(client, imagesPost);
                int status = client.executeMethod(imagesPost);
                if (status == HttpStatus.SC_OK) {
                    String resultPage = imagesPost.getResponseBodyAsString();
                    imagesPost.releaseConnection();
                    Source source = new Source(resultPage);
                    source.fullSequentialParse();
                    List<Element> divElements = source.getAllElements("div");
                    // Divs are checked in document order. The first "thumb" div that has a later
                    // link, or the first "message error" div that has a later span, decides the
                    // result; a "thumb" div with no link after it is passed over and the scan goes
                    // on.
                    for (Element element : divElements) {
                        String divClass = element.getAttributeValue("class");
                        if (divClass != null) {
                            if (divClass.equals("thumb")) {
                                // getNextElement searches from the end of the div's start tag
                                // onward, so the link found is the next <a> anywhere after it, not
                                // necessarily inside the div.
                                Element previewLink = source.getNextElement(element.getStartTag().getEnd(), "a");
                                if (previewLink != null) {
                                    String src = previewLink.getAttributeValue("href");
                                    // The id is the href minus a leading part of the same length
                                    // as AddressUtils.previewPart. Example: a prefix of three
                                    // characters and href "/x/abc" give "abc". A missing href or
                                    // one shorter than the prefix throws and ends in the dialog
                                    // and null.
                                    String id = src.substring(AddressUtils.previewPart.length());
                                    imageData.setUploadedImageId(id);
                                    imageData.setRuid(SettingsDialog.getInstance().getApplicationSettings().getRuid());

                                    // Sent on the same client, so the session from the login post
                                    // carries over to this request.
                                    MultipartPostMethod imageInfo = new MultipartPostMethod(AddressUtils.imageInfo + id);
                                    ProxyUtils.setupProxy(client, imageInfo);
                                    int infoStatus = client.executeMethod(imageInfo);
                                    if (infoStatus == HttpStatus.SC_OK) {
                                        String imageInfoString = imageInfo.getResponseBodyAsString();
                                        imageInfo.releaseConnection();
                                        JSONObject infoObject = new JSONObject(imageInfoString);
                                        imageData.setShortLink(infoObject.getString("short_url"));
                                        imageData.setServer(infoObject.getString("server"));
                                        synchronized (sdf) {
                                            imageData.setUploadDate(sdf.parse(infoObject.getString("date")).getTime());
                                        }
                                        imageData.setImageFormat(Utils.getFileExt(infoObject.getString("image_path"), true));
                                        imageData.setPrivateImage(Boolean.parseBoolean(infoObject.getString("private")));
                                        imageData.setDeleteProtect(Boolean.parseBoolean(infoObject.getString("protected")));
                                    } else {
                                        // A failed details request still counts as an upload: the
                                        // id is returned, the short link and server stay unset,
                                        // the date becomes now, and the format becomes ".jpg" when
                                        // conversion or resizing was requested.
                                        imageInfo.releaseConnection();
                                        ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось получить информацию о картинке:<br>"
                                                + HttpStatus.getStatusText(infoStatus) + "</html>");

                                        if(SettingsDialog.getInstance().shouldConvertToJpeg() || SettingsDialog.getInstance().shouldResizeImage()) {
                                             imageData.setImageFormat(".jpg");
                                        }
                                        imageData.setUploadDate(System.currentTimeMillis());
                                    }
                                    source.clearCache();
                                    // The history entry is keyed by the current time in
                                    // milliseconds, with the id as its value.
                                    SettingsDialog.getInstance().getApplicationSettings().getUploadHistory().put(System.currentTimeMillis(), id);
                                    // Only a panel already cached for this image is refreshed; a
                                    // null lookup is skipped.
                                    SingleImagePanel sip = ImageUploader.getCachedImagePanel(imageData);
                                    if(sip != null) {
                                        sip.updateImageData(imageData);
                                    }
                                    return id;
                                }
                            } else if (divClass.equals("message error")) {
                                Element error = source.getNextElement(element.getStartTag().getEnd(), "span");
                                if (error != null) {
                                    // Strips the "Ошибка: " prefix and breaks lines after each
                                    // sentence. Example: "Ошибка: A. B" becomes
                                    // "<html>A.<br>B</html>". The replacements are regular
                                    // expressions, and only a period followed by a space is split.
                                    ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>"
                                            + error.getContent().toString().replaceAll("Ошибка: ", "").replaceAll("\\. ", ".<br>") + "</html>");
                                    return null;
                                }
                            }
                        }
                    }
                    // A reply with neither a usable "thumb" nor an error span falls through to
                    // null without any dialog.
                    source.clearCache();
                } else {
                    ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось загрузить картинку:<br>"
                            + HttpStatus.getStatusText(status) + "</html>");
                }
            } catch (Throwable ex) {
                ImageUploader.showErrorDialog(UPLOAD_ERROR, "<html>Не удалось загрузить картинку:<br>"
                        + ex.getMessage() + "</html>");
            } finally {
                imagesPost.releaseConnection();
            }
        }
        return null;
    }

    public static List<String> loadSimilar(String tag) {
        // The tag and the ruid are parameters of the query, each encoded whole as UTF-8, so a '&',
        // '=' or '#' in the tag stays part of the tag.
        GetMethod similarRequest = new GetMethod(encodeUrl(AddressUtils.actionsURL));
        similarRequest.setQueryString(new NameValuePair[] {new NameValuePair("query", tag),
                new NameValuePair(KEY_RUID, SettingsDialog.getInstance().getApplicationSettings().getRuid())});
        try {
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, similarRequest);
            int status = client.executeMethod(similarRequest);
            if (status != HttpStatus.SC_OK) {
                LoggingUtils.message("Не удалось получить список схожих тегов: "
                        + HttpStatus.getStatusText(status));
            } else {
                String resultPage = similarRequest.getResponseBodyAsString();
                similarRequest.releaseConnection();
                if (resultPage != null && !resultPage.trim().equals("") && !resultPage.trim().equals("null")) {
                    JSONObject response = new JSONObject(resultPage);
                    // The reply must be a JSON object holding a "suggestions" array; a missing key
                    // throws, which is only logged, and an empty list is returned. Every failure
                    // here goes to the log, never to a dialog.
                    JSONArray suggestions = response.getJSONArray("suggestions");
                    List<String> similar = new ArrayList<String>();
                    for (int i = 0; i < suggestions.length(); i++) {
                        similar.add(suggestions.getString(i));
                    }
                    return similar;
                }
            }
        } catch (Throwable ex) {
            LoggingUtils.message("Не удалось получить список схожих тегов: " + ex.getMessage());
        } finally {
            similarRequest.releaseConnection();
        }
        return new ArrayList<String>();
    }

    public static String encodeUrl(String url) {
        try {
            URL u = new URL(url);
            URI uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null);
            return uri.toASCIIString();
        } catch (Throwable e) {
            return url;
        }
    }

    /**
     * True only when the server answers 200. The image itself is not removed from DataManager's
     * image list here. After a successful delete, each user tag that no other image still carries
     * is removed from the tag list, and the tag view is refreshed only if something was removed.
     */
    public static boolean deleteImage(final SingleImageData imageData) {
        LoggingUtils.message("Удаляем картинку с сервера (" + imageData.getUploadedImageId() + ")");
        MultipartPostMethod imagesPost = new MultipartPostMethod(AddressUtils.actionsURL);
        try {
            imagesPost.addParameter("ajax", "1");
            imagesPost.addParameter("do", "delete");
            imagesPost.addParameter(KEY_RUID, SettingsDialog.getInstance().getApplicationSettings().getRuid());
            imagesPost.addParameter("ids", imageData.getUploadedImageId());
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, imagesPost);
            int status = client.executeMethod(imagesPost);
            if (status == HttpStatus.SC_OK) {
                List<Tag> tags = DataManager.getUserTags();
                List<Tag> toDelete = new ArrayList<Tag>();
                List<SingleImageData> imagesData = DataManager.getImagesData().getImagesData();
                for (Tag tag : tags) {
                    boolean exist = false;
                    for (SingleImageData sid : imagesData) {
                        // The deleted image is skipped through SingleImageData.equals. Example:
                        // with tags [a, b], the deleted image holding both and one other image
                        // holding b, only a is removed.
                        if(!sid.equals(imageData) && sid.getTags().contains(tag)) {
                            exist = true;
                            break;
                        }
                    }
                    if(!exist) {
                        toDelete.add(tag);
                    }
                }
                if(toDelete.size() > 0) {
                    tags.removeAll(toDelete);
                    ImageUploader.updateTagsView();
                }
                return true;
            } else {
                LoggingUtils.message("Не удалось удалить картинку с сервера: " + HttpStatus.getStatusText(status));
            }
        } catch (Throwable ex) {
            LoggingUtils.message("Не удалось удалить картинку с сервера: " + ex.getMessage());
        } finally {
            imagesPost.releaseConnection();
        }
        return false;
    }

    /**
     * Wraps the single image in a list for the batch version below.
     */
    public static boolean toggleDeleteProtection(SingleImageData imageData, boolean protect) {
        List<SingleImageData> imagesData = new ArrayList<SingleImageData>();
        imagesData.add(imageData);
        return toggleDeleteProtection(imagesData, protect);
    }

    /**
     * All images go in one request, their ids joined by Utils.getImageIds. The local flags change
     * only after a 200 reply; other statuses and exceptions are logged and leave every flag as it
     * was, and the method returns false.
     */
    public static boolean toggleDeleteProtection(List<SingleImageData> imagesData, boolean protect) {
        String ids = Utils.getImageIds(imagesData);
        LoggingUtils.message("Изменяем состояние защиты картинок от удаления (" + ids + ")");
        MultipartPostMethod imagesPost = new MultipartPostMethod(AddressUtils.actionsURL);
        try {
            imagesPost.addParameter("ajax", "1");
            imagesPost.addParameter("do", "protection");
            imagesPost.addParameter("to", protect ? "protected" : "unprotected");
            imagesPost.addParameter(KEY_RUID, SettingsDialog.getInstance().getApplicationSettings().getRuid());
            imagesPost.addParameter("ids", ids);
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, imagesPost);
            int status = client.executeMethod(imagesPost);
            if (status == HttpStatus.SC_OK) {
                for(SingleImageData imageData : imagesData) {
                    imageData.setDeleteProtect(protect);
                }
                return true;
            } else {
                LoggingUtils.message("Не удалось изменить защиту картинок от удаления: " + HttpStatus.getStatusText(status));
            }
        } catch (Throwable ex) {
            LoggingUtils.message("Не удалось изменить защиту картинок от удаления: " + ex.getMessage());
        } finally {
            imagesPost.releaseConnection();
        }
        return false;
    }

    /**
     * Wraps the single image in a list for the batch version below.
     */
    public static boolean togglePrivacy(SingleImageData imageData, boolean makePrivate) {
        List<SingleImageData> imagesData = new ArrayList<SingleImageData>();
        imagesData.add(imageData);
        return togglePrivacy(imagesData, makePrivate);
    }

    /**
     * Same request shape as toggleDeleteProtection with do=privacy and "private" or "public";
     * local privacy flags are set only after a 200 reply, and failures are only logged.
     */
    public static boolean togglePrivacy(List<SingleImageData> imagesData, boolean makePrivate) {
        String ids = Utils.getImageIds(imagesData);
        LoggingUtils.message("Изменяем состояние приватности картинки (" + ids + ")");
        MultipartPostMethod imagesPost = new MultipartPostMethod(AddressUtils.actionsURL);
        try {
            imagesPost.addParameter("ajax", "1");
            imagesPost.addParameter("do", "privacy");
            imagesPost.addParameter("to", makePrivate ? "private" : "public");
            imagesPost.addParameter(KEY_RUID, SettingsDialog.getInstance().getApplicationSettings().getRuid());
            imagesPost.addParameter("ids", ids);
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, imagesPost);
            int status = client.executeMethod(imagesPost);
            if (status == HttpStatus.SC_OK) {
                for(SingleImageData imageData : imagesData) {
                    imageData.setPrivateImage(makePrivate);
                }
                return true;
            } else {
                LoggingUtils.message("Не удалось изменить приватность картинки: " + HttpStatus.getStatusText(status));
            }
        } catch (Throwable ex) {
            LoggingUtils.message("Не удалось изменить приватность картинки: " + ex.getMessage());
        } finally {
            imagesPost.releaseConnection();
        }
        return false;
    }

    /**
     * Returns null on every path, so the outcome shows only in local data. After a 200 reply the
     * tag is removed from every image's tag list and from DataManager's user tags, both relying on
     * Tag equality, and the tag view is refreshed. Any other status or an exception is logged and
     * changes nothing locally.
     */
    public static String deleteTag(Tag tag) {
        LoggingUtils.message("Удаление тега (" + tag.getTag() + " (id:" + tag.getId() + "))");
        MultipartPostMethod imagesPost = new MultipartPostMethod(AddressUtils.actionsURL);
        try {
            imagesPost.addParameter("ajax", "1");
            imagesPost.addParameter("do", "tags");
            imagesPost.addParameter("to", "delete");
            imagesPost.addParameter(KEY_RUID, SettingsDialog.getInstance().getApplicationSettings().getRuid());
            imagesPost.addParameter("id", tag.getId() + "");
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, imagesPost);
            int status = client.executeMethod(imagesPost);
            if (status != HttpStatus.SC_OK) {
                LoggingUtils.message("Не удалось удалить тег: " + HttpStatus.getStatusText(status));
            } else {
                for(SingleImageData sid : DataManager.getImagesData().getImagesData()) {
                    sid.getTags().remove(tag);
                }
                DataManager.getUserTags().remove(tag);
                ImageUploader.updateTagsView();
            }
        } catch (Throwable ex) {
            LoggingUtils.message("Не удалось удалить тег: " + ex.getMessage());
            return null;
        } finally {
            imagesPost.releaseConnection();
        }
        return null;
    }

    /**
     * Wraps the single image in a list for the batch version below.
     */
    public static void editTags(SingleImageData imageData, String tags, List<Tag> deletedTags) {
        List<SingleImageData> imagesData = new ArrayList<SingleImageData>();
        imagesData.add(imageData);
        editTags(imagesData, tags, deletedTags);
    }

    /**
     * Saves one tags string for every listed image and rebuilds the local tag state from the
     * reply. The reply's user tags replace DataManager's list, and each listed image named in the
     * reply's items gets the matching Tag objects, found by trimmed name as in getImagesList. The
     * ids of removed tags are taken out of the selected tags, and the view is refreshed. An empty
     * or "null" reply changes nothing locally.
     */
    public static void editTags(List<SingleImageData> imagesData, String tags, List<Tag> deletedTags) {
        String deleted = Utils.getTagIds(deletedTags);
        String ids = Utils.getImageIds(imagesData);
        LoggingUtils.message("Изменяем теги картинок (" + ids + ")");
        MultipartPostMethod imagesPost = new MultipartPostMethod(AddressUtils.actionsURL);
        try {
            imagesPost.addParameter("ajax", "1");
            imagesPost.addParameter("do", "tags");
            imagesPost.addParameter("to", "save");
            imagesPost.addParameter(KEY_RUID, SettingsDialog.getInstance().getApplicationSettings().getRuid());
            imagesPost.addParameter("ids", ids);
            // The tags go in a StringPart with UTF-8 stated explicitly, so non-ASCII tag names are
            // sent intact; the other fields use addParameter's default encoding.
            imagesPost.addPart(new StringPart("tags", tags, "UTF-8"));
            // The "deleted" field is sent only when there is at least one deleted tag id.
            if(deleted != null && !deleted.trim().equals("")) {
                imagesPost.addParameter("deleted", deleted);
            }
            HttpClient client = getHttpClient();
            ProxyUtils.setupProxy(client, imagesPost);
            int status = client.executeMethod(imagesPost);
            if (status == HttpStatus.SC_OK) {
                String resultPage = imagesPost.getResponseBodyAsString();
                imagesPost.releaseConnection();
                if (resultPage != null && !resultPage.trim().equals("") && !resultPage.trim().equals("null")) {
                    JSONObject object = new JSONObject(resultPage);
                    List<Tag> changedTags = new ArrayList<Tag>();
                    // get throws if the key is missing; a JSON null prints as "null", and in that
                    // case changedTags stays empty, so the user's tag list is cleared.
                    if(!object.get("user_tags").toString().equals("null")) {
                        parseTags(changedTags, object.getJSONArray("user_tags"));
                    }
                    DataManager.setUserTags(changedTags);
                    Map<String, List<String>> imageTags = new HashMap<String, List<String>>();
                    // Rows here use the keys "id" and "tags", hence the empty prefix; a missing
                    // "items" array throws and the failure is only logged.
                    parseImageTags(imageTags, object.getJSONArray("items"), "");
                    for(SingleImageData image : imagesData) {
                        if(imageTags.containsKey(image.getUploadedImageId())) {
                            List<Tag> matchedTags = new ArrayList<Tag>();
                            for (String t : imageTags.get(image.getUploadedImageId())) {
                                for (Tag tag : changedTags) {
                                    if(tag.getTag().trim().equals(t.trim())) {
                                        matchedTags.add(tag);
                                        break;
                                    }
                                }
                            }
                            image.setTags(matchedTags);
                        }
                    }
                    for (Tag tag : deletedTags) {
                        DataManager.getImagesData().getSelectedTags().remove(tag.getId());
                    }
                    ImageUploader.updateTagsView();
                }
            } else {
                LoggingUtils.message("Не удалось изменить теги картинок: " + HttpStatus.getStatusText(status));
            }
        } catch (Throwable ex) {
            LoggingUtils.message("Не удалось изменить теги картинок: " + ex.getMessage());
            return;
        } finally {
            imagesPost.releaseConnection();
        }
    }

    /**
     * Each call makes a new client, so cookies never pass between the public methods; that is why
     * every listing and upload call signs in again first. The connection timeout is 10 000 ms, and
     * the starting cookie policy is compatibility.
     */
    public static HttpClient getHttpClient() {
        HttpClient client = new HttpClient();
        client.setConnectionTimeout(10000);
        client.getParams().setCookiePolicy("compatibility");
        return client;
    }
}
