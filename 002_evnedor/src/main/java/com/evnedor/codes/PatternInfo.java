/*
 * Serializable set of templates used by CodesManager: site and bug-tracker addresses, variable
 * patterns keyed by name, and one code pattern per CodeType. PatternManager downloads it and
 * caches it as XML.
 */
package com.evnedor.codes;

import com.evnedor.settings.CodeType;
import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.Utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PatternInfo implements Serializable {

	private String siteUrl = "";
	private String bugtrackerUrl = "";

	/**
	 * Keys are bare names such as previewUrl; CodesManager wraps them in braces so code patterns
	 * can use {previewUrl}.
	 */
	private Map<String, Pattern> variablePatterns = new HashMap<String, Pattern>();
	private Map<CodeType, Pattern> codePatterns = new HashMap<CodeType, Pattern>();
	
	public String getSiteUrl() {
		return siteUrl;
	}
	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}
	public String getBugtrackerUrl() {
		return bugtrackerUrl;
	}
	public void setBugtrackerUrl(String bugtrackerUrl) {
		this.bugtrackerUrl = bugtrackerUrl;
	}
	public Pattern getVariablePattern(String key) {
		return variablePatterns.get(key);
	}
	public void addVariablePattern(String key, Pattern variablePattern) {
		this.variablePatterns.put(key, variablePattern);
	}
	/**
	 * Returns the field itself, so changes made through the map change this object and are seen by
	 * CodesManager.
	 */
	public Map<String, Pattern> getVariablePatterns() {
		return variablePatterns;
	}
	public void setVariablePatterns(Map<String, Pattern> variablePatterns) {
		this.variablePatterns = variablePatterns;
	}
	public Pattern getCodePattern(CodeType key) {
		return codePatterns.get(key);
	}
	public void addCodePattern(CodeType key, Pattern codePattern) {
		this.codePatterns.put(key, codePattern);
	}
	public Map<CodeType, Pattern> getCodePatterns() {
		return codePatterns;
	}
	public void setCodePatterns(Map<CodeType, Pattern> codePatterns) {
		this.codePatterns = codePatterns;
	}
	
	/**
	 * Builds a default pattern set and writes it as XML to a file named by
	 * AddressUtils.patternInfo, the name PatternManager requests.
	 */
	public static void main(String[] args) {
		PatternInfo patternInfo = new PatternInfo();
		patternInfo.setSiteUrl("http://imagesite.example/");
		patternInfo.setBugtrackerUrl("http://forum.imagesite.example/forum/6654-obschij/");
		
		// These variable patterns use only system placeholders (siteUrl, imageId, server, year,
		// month, format), which getCode fills in before it expands the codes.
		patternInfo.addVariablePattern("previewUrl", new Pattern("{siteUrl}show-image.php?id={imageId}"));
		patternInfo.addVariablePattern("thumbUrl", new Pattern("{siteUrl}thumb/{server}{year}{month}/{imageId}.png"));
		patternInfo.addVariablePattern("imageUrl", new Pattern("{siteUrl}image/{server}{year}{month}/{imageId}{format}"));
		
		// Code patterns combine variables with system placeholders; shortLink, pagePreview and
		// directLink are marked as needing a line break, the HTML and BBCode forms are not.
		patternInfo.addCodePattern(CodeType.shortLink, new Pattern("{shortUrl}", true));
		patternInfo.addCodePattern(CodeType.pagePreview, new Pattern("{previewUrl}", true));
		patternInfo.addCodePattern(CodeType.htmlPreview, new Pattern("<a href='{previewUrl}' title='Пример Сайта' ><img src='{thumbUrl}' /></a>", false));
		patternInfo.addCodePattern(CodeType.bbcodePreview, new Pattern("[URL={previewUrl}][IMG]{thumbUrl}[/IMG][/URL]", false));
		patternInfo.addCodePattern(CodeType.htmlImage, new Pattern("<a href='{siteUrl}' title='Пример Сайта' ><img src='{imageUrl}' /></a>", false));
		patternInfo.addCodePattern(CodeType.bbcodeImage, new Pattern("[URL={siteUrl}][IMG]{imageUrl}[/IMG][/URL]", false));
		patternInfo.addCodePattern(CodeType.directLink, new Pattern("{imageUrl}", true));
		
		try (FileWriter writer = new FileWriter("C:\\ExampleVendor\\Image Upload\\" + AddressUtils.patternInfo)) {
			Utils.getXStream().toXML(patternInfo, writer);
		} catch (IOException e) {
		}
	}
}
