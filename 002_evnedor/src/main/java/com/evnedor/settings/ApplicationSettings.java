/*
 * Holds the user's preferences as one serializable bean: window geometry, login data, tray and
 * dropbox behaviour, hotkeys, upload and image-processing options, proxy settings and which code
 * to copy. Most getters for object-typed fields check for null and, if they find it, store and
 * return a default, so those reads never yield null and a later serialization writes the default
 * back. Setters store values exactly as given, with no checks. Maps, arrays and the Dimension are
 * returned by reference, so callers that change them edit the stored settings in place.
 */
package com.evnedor.settings;

import com.evnedor.banner.CachedBannerInfo;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Field initializers give the defaults for a new instance. Java deserialization of a Serializable
 * class does not run these initializers, so a field missing from the stream comes back null (or 0
 * for primitives). That is why the getters supply their own defaults.
 */
public class ApplicationSettings implements Serializable {
    /**
     * Null until set, and its getter has no fallback, so callers must handle null.
     */
    private String lastOpenedFolder = null;
    /**
     * Per-key confirmation flags. As a HashMap, its iteration order is unspecified.
     */
    private Map<String, Boolean> shouldAskConfirmation = new HashMap<String, Boolean>();
    /**
     * A LinkedHashMap iterates in insertion order, so entries come back in the order they were
     * first put. Putting an existing key again does not move it.
     */
    private Map<Long, String>  uploadHistory     = new LinkedHashMap<Long, String>();
    private String email = null;
    /**
     * Boxed so that a missing value can be detected, although the accessors expose a primitive
     * boolean.
     */
    private Boolean autologin = false;
    private String ruid = null;
    private String  password = null;
    /**
     * Kept exactly as given; this class does no encoding or decoding of the array.
     */
    private int[] encodedPassword = null;
    private CachedBannerInfo cachedBannerInfo = null;
    /**
     * Left null here so that the getter builds the default Dimension on first read.
     */
    private Dimension windowSize = null;
    private Integer extendedState    = null;
    private Integer dividerLocation  = null;
    /**
     * Starts at 0. Callers add to it through the getter and setter; this class never updates it
     * itself.
     */
    private Long totalUptime = 0L;
    private Boolean hideOnStart      = true;
    private Boolean animate          = true;
    private Boolean alwaysOnTop      = false;
    private Boolean shouldHideToTrayOnMinimize = true;
    private Boolean shouldHideToTrayOnClose    = true;
    private TagsFilterLogic tagsFilterLogic = TagsFilterLogic.and;
    private Boolean shouldShowTools = true;
    private Boolean shouldShowZoom = false;
    private Boolean shouldSearchFoldersRecursively = true;
    private Boolean shouldActivateDropbox = true;
    private Boolean shouldCloseDropboxOnFirstImages = false;
    private Boolean shouldOpenDropboxOnTrayClick = false;
    private Boolean shouldUseOpenHideHotkey = true;
    /**
     * Hotkey fields have no initializer; each getter creates its default the first time it is
     * read.
     */
    private HotkeyData openHideHotkey;
    private Boolean shouldUseDropboxHotkey = true;
    private HotkeyData dropboxHotkey;
    private Boolean shouldUsePasteHotkey = true;
    private HotkeyData pasteHotkey;
    private Boolean shouldUseScreenshotHotkey = true;
    private HotkeyData screenshotHotkey;
    private Boolean shouldUsePartScreenshotHotkey = true;
    private HotkeyData partScreenshotHotkey;
    private Boolean shouldAutoUploadImages = true;
    private Boolean shouldAutoDeleteImages = false;
    private String defaultTags = "";
    private Boolean shouldMakePrivate = false;
    private Boolean shouldMakeProtected = false;
    private Boolean shouldAddWatermark = false;
    private Boolean shouldConvertToJpeg = false;
    /**
     * Primitive, so there is no null fallback; the setter stores any int without a range check.
     */
    private int jpegQuality = 70;
    private Boolean shouldResizeImage = false;
    /**
     * Primitive default of 500, stored without checks.
     */
    private int newImageSize = 500;
    private Boolean shouldUseProxy = false;
    private String proxyHost = "";
    /**
     * Primitive default port of 80.
     */
    private int proxyPort = 80;
    private String nonProxyHosts = "";
    private Boolean shouldUseProxyAuth = false;
    private String proxyLogin = "";
    private String proxyPassword = "";
    private int[] encodedProxyPassword = null;
    private Boolean shouldCopySelectedCodes = true;
    private Boolean shouldCopyUploadedImageCodes = true;
    private CodeType uploadedImageCodesType = CodeType.pagePreview;
    private Boolean shouldCopyCodeOnPreviewDoubleClick = true;
    private CodeType doubleClickCopyCodeType = CodeType.pagePreview;
    /**
     * Defaults to shortLink, unlike the two fields above, which default to pagePreview.
     */
    private CodeType sharedCodeType = CodeType.shortLink;
    
    
    public String getRuid() {
        return ruid;
    }

    public void setRuid(String ruid) {
        this.ruid = ruid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Deprecated
    public String getPassword() {
        return password;
    }

    @Deprecated
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the stored array itself, so changing its elements changes the saved value.
     */
    public int[] getEncodedPassword() {
        return encodedPassword;
    }

    public void setEncodedPassword(int[] encodedPassword) {
        this.encodedPassword = encodedPassword;
    }

    public Dimension getWindowSize() {
        // Creates the 654 x 633 default on first read and keeps it. The Dimension returned is the
        // stored one, so setting its width or height changes the saved size without calling the
        // setter.
        if (this.windowSize == null) {
            this.windowSize = new Dimension(654, 633);
        }
        return windowSize;
    }

    public void setWindowSize(Dimension windowSize) {
        this.windowSize = windowSize;
    }

    public Integer getExtendedState() {
        // JFrame.NORMAL (0) means neither iconified nor maximized. The value is a bit mask of
        // JFrame state flags.
        if (this.extendedState == null) {
            this.extendedState = JFrame.NORMAL;
        }
        return extendedState;
    }

    public void setExtendedState(Integer extendedState) {
        this.extendedState = extendedState;
    }

    public Integer getDividerLocation() {
        // Falls back to 150 and stores it, so every later read returns 150 until the setter
        // replaces it.
        if (this.dividerLocation == null) {
            this.dividerLocation = 150;
        }
        return dividerLocation;
    }

    public void setDividerLocation(Integer dividerLocation) {
        this.dividerLocation = dividerLocation;
    }

    public Long getTotalUptime() {
        // Replaces null with 0L so that callers unboxing or adding to the result cannot throw.
        if (this.totalUptime == null) {
            this.totalUptime = 0L;
        }
        return totalUptime;
    }

    public void setTotalUptime(Long totalUptime) {
        this.totalUptime = totalUptime;
    }

    /**
     * Null check, then store. A null passed to the setter becomes false on the next read:
     * setShouldMakeProtected(null) followed by shouldMakeProtected() returns false and keeps false
     * in the field.
     */
    public Boolean shouldMakeProtected() {
        if (this.shouldMakeProtected == null) {
            this.shouldMakeProtected = false;
        }
        return shouldMakeProtected;
    }

    public void setShouldMakeProtected(Boolean shouldMakeProtected) {
        this.shouldMakeProtected = shouldMakeProtected;
    }

    public Boolean shouldMakePrivate() {
        if (this.shouldMakePrivate == null) {
            this.shouldMakePrivate = false;
        }
        return shouldMakePrivate;
    }

    public void setShouldMakePrivate(Boolean shouldMakePrivate) {
        this.shouldMakePrivate = shouldMakePrivate;
    }

    public String getDefaultTags() {
        // Null is turned into the empty string, so callers can split or concatenate the result
        // without a null check.
        if (this.defaultTags == null) {
            this.defaultTags = "";
        }
        return defaultTags;
    }

    public void setDefaultTags(String defaultTags) {
        this.defaultTags = defaultTags;
    }

    public Boolean shouldHideOnStart() {
        if (this.hideOnStart == null) {
            this.hideOnStart = true;
        }
        return hideOnStart;
    }

    public void setShouldHideOnStart(Boolean hideOnStart) {
        this.hideOnStart = hideOnStart;
    }

    /**
     * Returns a primitive boolean. The null guard runs first, so unboxing cannot throw.
     */
    public boolean shouldAutologin() {
        if (this.autologin == null) {
            this.autologin = false;
        }
        return autologin;
    }

    /**
     * The primitive parameter is boxed on assignment, so this setter can never store null.
     */
    public void setAutologin(boolean autologin) {
        this.autologin = autologin;
    }

    /**
     * No default: this returns null until a value has been set.
     */
    public CachedBannerInfo getCachedBannerInfo() {
        return cachedBannerInfo;
    }

    public void setCachedBannerInfo(CachedBannerInfo cachedBannerInfo) {
        this.cachedBannerInfo = cachedBannerInfo;
    }

    public Boolean shouldAutoUploadImages() {
        if (this.shouldAutoUploadImages == null) {
            this.shouldAutoUploadImages = true;
        }
        return shouldAutoUploadImages;
    }

    public void setShouldAutoUploadImages(Boolean shouldAutoUploadImages) {
        this.shouldAutoUploadImages = shouldAutoUploadImages;
    }

    public Boolean shouldAutoDeleteImages() {
        if (this.shouldAutoDeleteImages == null) {
            this.shouldAutoDeleteImages = false;
        }
        return shouldAutoDeleteImages;
    }

    public void setShouldAutoDeleteImages(Boolean shouldAutoDeleteImages) {
        this.shouldAutoDeleteImages = shouldAutoDeleteImages;
    }

    public Boolean shouldHideToTrayOnMinimize() {
        if (this.shouldHideToTrayOnMinimize == null) {
            this.shouldHideToTrayOnMinimize = true;
        }
        return shouldHideToTrayOnMinimize;
    }

    public void setShouldHideToTrayOnMinimize(Boolean shouldHideToTrayOnMinimize) {
        this.shouldHideToTrayOnMinimize = shouldHideToTrayOnMinimize;
    }

    public Boolean shouldHideToTrayOnClose() {
        if (this.shouldHideToTrayOnClose == null) {
            this.shouldHideToTrayOnClose = false;
        }
        return shouldHideToTrayOnClose;
    }

    public void setShouldHideToTrayOnClose(Boolean shouldHideToTrayOnClose) {
        this.shouldHideToTrayOnClose = shouldHideToTrayOnClose;
    }

    public TagsFilterLogic getTagsFilterLogic() {
        // Falls back to the and logic, matching the field initializer.
        if (this.tagsFilterLogic == null) {
            this.tagsFilterLogic = TagsFilterLogic.and;
        }
        return tagsFilterLogic;
    }

    public void setTagsFilterLogic(TagsFilterLogic tagsFilterLogic) {
        this.tagsFilterLogic = tagsFilterLogic;
    }

    public Boolean shouldShowTools() {
        if (this.shouldShowTools == null) {
            this.shouldShowTools = true;
        }
        return shouldShowTools;
    }

    public void setShouldShowTools(Boolean shouldShowTools) {
        this.shouldShowTools = shouldShowTools;
    }

    public Boolean shouldShowZoom() {
        if (this.shouldShowZoom == null) {
            this.shouldShowZoom = false;
        }
        return shouldShowZoom;
    }

    public void setShouldShowZoom(Boolean shouldShowZoom) {
        this.shouldShowZoom = shouldShowZoom;
    }

    public Boolean shouldSearchFoldersRecursively() {
        if (this.shouldSearchFoldersRecursively == null) {
            this.shouldSearchFoldersRecursively = false;
        }
        return shouldSearchFoldersRecursively;
    }

    public void setShouldSearchFoldersRecursively(Boolean shouldSearchFoldersRecursively) {
        this.shouldSearchFoldersRecursively = shouldSearchFoldersRecursively;
    }

    public Boolean shouldAddWatermark() {
        if (this.shouldAddWatermark == null) {
            this.shouldAddWatermark = false;
        }
        return shouldAddWatermark;
    }

    public void setShouldAddWatermark(Boolean shouldAddWatermark) {
        this.shouldAddWatermark = shouldAddWatermark;
    }

    public Boolean shouldConvertToJpeg() {
        if (this.shouldConvertToJpeg == null) {
            this.shouldConvertToJpeg = false;
        }
        return shouldConvertToJpeg;
    }

    public void setShouldConvertToJpeg(Boolean shouldConvertToJpeg) {
        this.shouldConvertToJpeg = shouldConvertToJpeg;
    }

    /**
     * Returns the stored int unchanged; there is no clamping here.
     */
    public int getJpegQuality() {
        return jpegQuality;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public Boolean shouldResizeImage() {
        if (this.shouldResizeImage == null) {
            this.shouldResizeImage = false;
        }
        return shouldResizeImage;
    }

    public void setShouldResizeImage(Boolean shouldResizeImage) {
        this.shouldResizeImage = shouldResizeImage;
    }

    public int getNewImageSize() {
        return newImageSize;
    }

    public void setNewImageSize(int newImageSize) {
        this.newImageSize = newImageSize;
    }

    public Boolean shouldUseProxy() {
        if (this.shouldUseProxy == null) {
            this.shouldUseProxy = false;
        }
        return shouldUseProxy;
    }

    public void setShouldUseProxy(Boolean shouldUseProxy) {
        this.shouldUseProxy = shouldUseProxy;
    }

    /**
     * No null guard: the getter returns whatever was stored, including null if null was set.
     */
    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    public void setNonProxyHosts(String nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
    }

    public Boolean shouldUseProxyAuth() {
        if (this.shouldUseProxyAuth == null) {
            this.shouldUseProxyAuth = false;
        }
        return shouldUseProxyAuth;
    }

    public void setShouldUseProxyAuth(Boolean shouldUseProxyAuth) {
        this.shouldUseProxyAuth = shouldUseProxyAuth;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public void setProxyLogin(String proxyLogin) {
        this.proxyLogin = proxyLogin;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Returns the stored array by reference, like the encoded account password.
     */
    public int[] getEncodedProxyPassword() {
        return encodedProxyPassword;
    }

    public void setEncodedProxyPassword(int[] encodedProxyPassword) {
        this.encodedProxyPassword = encodedProxyPassword;
    }

    /**
     * Null until a folder has been recorded, and the getter does not replace it.
     */
    public String getLastOpenedFolder() {
        return lastOpenedFolder;
    }

    public void setLastOpenedFolder(String lastOpenedFolder) {
        this.lastOpenedFolder = lastOpenedFolder;
    }

    public Boolean shouldAnimate() {
        if (this.animate == null) {
            this.animate = true;
        }
        return animate;
    }

    public void setShouldAnimate(Boolean animate) {
        this.animate = animate;
    }

    public Boolean alwaysOnTop() {
        if (this.alwaysOnTop == null) {
            this.alwaysOnTop = false;
        }
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(Boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
    }

    public Boolean shouldActivateDropbox() {
        if (this.shouldActivateDropbox == null) {
            this.shouldActivateDropbox = true;
        }
        return shouldActivateDropbox;
    }

    public void setShouldActivateDropbox(Boolean shouldActivateDropbox) {
        this.shouldActivateDropbox = shouldActivateDropbox;
    }

    public Boolean shouldCloseDropboxOnFirstImages() {
        if (this.shouldCloseDropboxOnFirstImages == null) {
            this.shouldCloseDropboxOnFirstImages = false;
        }
        return shouldCloseDropboxOnFirstImages;
    }

    public void setShouldCloseDropboxOnFirstImages(Boolean shouldCloseDropboxOnFirstImages) {
        this.shouldCloseDropboxOnFirstImages = shouldCloseDropboxOnFirstImages;
    }

    public Boolean shouldOpenDropboxOnTrayClick() {
        if (this.shouldOpenDropboxOnTrayClick == null) {
            this.shouldOpenDropboxOnTrayClick = false;
        }
        return shouldOpenDropboxOnTrayClick;
    }

    public void setShouldOpenDropboxOnTrayClick(Boolean shouldOpenDropboxOnTrayClick) {
        this.shouldOpenDropboxOnTrayClick = shouldOpenDropboxOnTrayClick;
    }

    public Boolean shouldUseOpenHideHotkey() {
        if (this.shouldUseOpenHideHotkey == null) {
            this.shouldUseOpenHideHotkey = true;
        }
        return shouldUseOpenHideHotkey;
    }

    public void setShouldUseOpenHideHotkey(Boolean shouldUseOpenHideHotkey) {
        this.shouldUseOpenHideHotkey = shouldUseOpenHideHotkey;
    }

    /**
     * The default is built on first read and then kept, so later calls return the same HotkeyData
     * instance until the setter replaces it. Changes made to that instance therefore persist.
     */
    public HotkeyData getOpenHideHotkey() {
        if (this.openHideHotkey == null) {
            this.openHideHotkey = new HotkeyData(true, false, false, KeyEvent.VK_H);
        }
        return openHideHotkey;
    }

    public void setOpenHideHotkey(HotkeyData openHideHotkey) {
        this.openHideHotkey = openHideHotkey;
    }

    public Boolean shouldUsePasteHotkey() {
        if (this.shouldUsePasteHotkey == null) {
            this.shouldUsePasteHotkey = true;
        }
        return shouldUsePasteHotkey;
    }

    public void setShouldUsePasteHotkey(Boolean shouldUsePasteHotkey) {
        this.shouldUsePasteHotkey = shouldUsePasteHotkey;
    }

    public HotkeyData getPasteHotkey() {
        if (this.pasteHotkey == null) {
            this.pasteHotkey = new HotkeyData(true, false, false, KeyEvent.VK_U);
        }
        return pasteHotkey;
    }

    public void setPasteHotkey(HotkeyData pasteHotkey) {
        this.pasteHotkey = pasteHotkey;
    }

    public Boolean shouldUseScreenshotHotkey() {
        if (this.shouldUseScreenshotHotkey == null) {
            this.shouldUseScreenshotHotkey = true;
        }
        return shouldUseScreenshotHotkey;
    }

    public void setShouldUseScreenshotHotkey(Boolean shouldUseScreenshotHotkey) {
        this.shouldUseScreenshotHotkey = shouldUseScreenshotHotkey;
    }

    public HotkeyData getScreenshotHotkey() {
        if (this.screenshotHotkey == null) {
            this.screenshotHotkey = new HotkeyData(true, false, false, KeyEvent.VK_I);
        }
        return screenshotHotkey;
    }

    public void setScreenshotHotkey(HotkeyData screenshotHotkey) {
        this.screenshotHotkey = screenshotHotkey;
    }

    public Boolean shouldUsePartScreenshotHotkey() {
        if (this.shouldUsePartScreenshotHotkey == null) {
            this.shouldUsePartScreenshotHotkey = true;
        }
        return shouldUsePartScreenshotHotkey;
    }

    public void setShouldUsePartScreenshotHotkey(Boolean shouldUsePartScreenshotHotkey) {
        this.shouldUsePartScreenshotHotkey = shouldUsePartScreenshotHotkey;
    }

    public HotkeyData getPartScreenshotHotkey() {
        if (this.partScreenshotHotkey == null) {
            this.partScreenshotHotkey = new HotkeyData(true, false, false, KeyEvent.VK_P);
        }
        return partScreenshotHotkey;
    }

    public void setPartScreenshotHotkey(HotkeyData partScreenshotHotkey) {
        this.partScreenshotHotkey = partScreenshotHotkey;
    }

    public Boolean shouldUseDropboxHotkey() {
        if (this.shouldUseDropboxHotkey == null) {
            this.shouldUseDropboxHotkey = true;
        }
        return shouldUseDropboxHotkey;
    }

    public void setShouldUseDropboxHotkey(Boolean shouldUseDropboxHotkey) {
        this.shouldUseDropboxHotkey = shouldUseDropboxHotkey;
    }

    public HotkeyData getDropboxHotkey() {
        if (this.dropboxHotkey == null) {
            this.dropboxHotkey = new HotkeyData(true, false, false, KeyEvent.VK_B);
        }
        return dropboxHotkey;
    }

    public void setDropboxHotkey(HotkeyData dropboxHotkey) {
        this.dropboxHotkey = dropboxHotkey;
    }

    /**
     * Returns the live map, so puts and removes by callers change the saved settings directly.
     */
    public Map<String, Boolean> getShouldAskConfirmation() {
        if (this.shouldAskConfirmation == null) {
            this.shouldAskConfirmation = new HashMap<String, Boolean>();
        }
        return shouldAskConfirmation;
    }

    /**
     * Stores the passed map itself rather than a copy. If null is passed, the next get installs a
     * fresh empty HashMap.
     */
    public void setShouldAskConfirmation(Map<String, Boolean> shouldAskConfirmation) {
        this.shouldAskConfirmation = shouldAskConfirmation;
    }

    /**
     * Lazily creates an empty LinkedHashMap and returns the live map.
     */
    public Map<Long, String> getUploadHistory() {
        if (this.uploadHistory == null) {
            this.uploadHistory = new LinkedHashMap<Long, String>();
        }
        return uploadHistory;
    }

    /**
     * Accepts any Map. Insertion order is kept only if the map passed in keeps it.
     */
    public void setUploadHistory(Map<Long, String> uploadHistory) {
        this.uploadHistory = uploadHistory;
    }

    public Boolean shouldCopySelectedCodes() {
        if (this.shouldCopySelectedCodes == null) {
            this.shouldCopySelectedCodes = true;
        }
        return shouldCopySelectedCodes;
    }

    public void setShouldCopySelectedCodes(Boolean shouldCopySelectedCodes) {
        this.shouldCopySelectedCodes = shouldCopySelectedCodes;
    }

    public Boolean shouldCopyUploadedImageCodes() {
        if (this.shouldCopyUploadedImageCodes == null) {
            this.shouldCopyUploadedImageCodes = true;
        }
        return shouldCopyUploadedImageCodes;
    }

    public void setShouldCopyUploadedImageCodes(Boolean shouldCopyUploadedImageCodes) {
        this.shouldCopyUploadedImageCodes = shouldCopyUploadedImageCodes;
    }

    public CodeType getUploadedImageCodesType() {
        if (this.uploadedImageCodesType == null) {
            this.uploadedImageCodesType = CodeType.pagePreview;
        }
        return uploadedImageCodesType;
    }

    public void setUploadedImageCodesType(CodeType uploadedImageCodesType) {
        this.uploadedImageCodesType = uploadedImageCodesType;
    }

    public Boolean shouldCopyCodeOnPreviewDoubleClick() {
        if (this.shouldCopyCodeOnPreviewDoubleClick == null) {
            this.shouldCopyCodeOnPreviewDoubleClick = true;
        }
        return shouldCopyCodeOnPreviewDoubleClick;
    }

    public void setShouldCopyCodeOnPreviewDoubleClick(Boolean shouldCopyCodeOnPreviewDoubleClick) {
        this.shouldCopyCodeOnPreviewDoubleClick = shouldCopyCodeOnPreviewDoubleClick;
    }

    public CodeType getDoubleClickCopyCodeType() {
        if (this.doubleClickCopyCodeType == null) {
            this.doubleClickCopyCodeType = CodeType.pagePreview;
        }
        return doubleClickCopyCodeType;
    }

    public void setDoubleClickCopyCodeType(CodeType doubleClickCopyCodeType) {
        this.doubleClickCopyCodeType = doubleClickCopyCodeType;
    }

    /**
     * Falls back to shortLink, matching the field initializer.
     */
    public CodeType getSharedCodeType() {
        if (this.sharedCodeType == null) {
            this.sharedCodeType = CodeType.shortLink;
        }
        return sharedCodeType;
    }

    public void setSharedCodeType(CodeType sharedCodeType) {
        this.sharedCodeType = sharedCodeType;
    }
}
