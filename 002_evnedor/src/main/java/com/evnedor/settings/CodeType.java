/*
 * Lists the kinds of image code or link that the settings can select, each with a display label
 * and an icon.
 */
package com.evnedor.settings;

import com.evnedor.ImageUploader;

import java.io.Serializable;

import javax.swing.ImageIcon;

public enum CodeType implements Serializable {
	shortLink,
	pagePreview,
	directLink,
	htmlPreview,
	bbcodePreview,
	htmlImage,
	bbcodeImage;
	
	public static String getName(CodeType codeType) {
		// Every constant has a case, so the default branch only runs for no value. A null argument
		// throws NullPointerException at the switch.
		switch (codeType) {
	        case shortLink:
	            return "Короткая ссылка";
	        case pagePreview:
	            return "Страница с preview";
	        case directLink:
	            return "Прямая ссылка";
	        case htmlPreview:
	            return "HTML preview";
	        case bbcodePreview:
	            return "BB Code preview";
	        case htmlImage:
	            return "HTML картинка";
	        case bbcodeImage:
	            return "BB Code картинка";
	        default:
	            return "";
	    }
	}
	
	public static ImageIcon getIcon(CodeType codeType) {
	    // The enum name forms the path: pagePreview gives icons/settings/code/pagePreview.png,
	    // resolved relative to ImageUploader's package.
	    return new ImageIcon(ImageUploader.class.getResource("icons/settings/code/" + codeType + ".png"));
	}
}
