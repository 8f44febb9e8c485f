package com.evnedor.utils;

import java.util.Calendar;

/**
 * Адреса сайта и файлов с информацией о паттернах, баннере и версиях.
 * Все адреса строятся от одного базового адреса, который можно задать системным свойством
 * evnedor.site (например, -Devnedor.site=http://localhost:8080/).
 */
public class AddressUtils {

    public static String siteURL = System.getProperty("evnedor.site", "http://imagesite.example/");

    public static String filesSiteURL = siteURL + "files/";
    public static String downloadURL = siteURL + "download/";

    public static String loginURL = siteURL + "login";
    public static String registerURL = siteURL + "register";
    public static String restoreURL = siteURL + "restore";

    public static String listURL = siteURL + "ajax/list";
    public static String userTagsURL = siteURL + "ajax/user_tags";
    public static String imageTagsURL = siteURL + "ajax/image_tags";
    public static String uploadURL = siteURL + "upload";
    public static String imageInfo = siteURL + "ajax/info?id=";
    public static String actionsURL = siteURL + "ajax/actions";

    /**
     * Начало ссылки на страницу картинки в ответе на загрузку, за ним следует её идентификатор.
     */
    public static String previewPart = siteURL + "show-image.php?id=";

    public static String bannerInfo = "banner.xml";
    public static String patternInfo = "patterns.xml";
    public static String versionInfo = "version.xml";

    public static String getYear(Calendar calendar) {
        return "" + calendar.get(Calendar.YEAR);
    }

    public static String getMonth(Calendar calendar) {
        return twoDigits(calendar.get(Calendar.MONTH) + 1);
    }

    public static String getDate(Calendar calendar) {
        return twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : "" + value;
    }
}
