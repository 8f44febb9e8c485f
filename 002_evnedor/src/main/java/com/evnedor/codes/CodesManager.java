/*
 * Expands text templates into the codes offered for an uploaded image. getSystemVariables maps
 * placeholder regexes such as {imageId} to values taken from the image data, the PatternInfo and
 * the upload date. getCode first expands each variable pattern with those values and adds the
 * result as another placeholder. It then expands the code pattern for the requested CodeType.
 * getPatternVariable expands one variable pattern with system values only.
 */
package com.evnedor.codes;

import com.evnedor.data.SingleImageData;
import com.evnedor.settings.CodeType;
import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class CodesManager {
	
	public static boolean needsLineBreak(CodeType codeType) {
		PatternInfo patternInfo = PatternManager.getPatternInfo();
		return patternInfo.getCodePattern(codeType).getNeedsLineBreak();
	}

	public static String getPatternVariable(String patternVariable,
			SingleImageData imageData) {
		PatternInfo patternInfo = PatternManager.getPatternInfo();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(imageData.getUploadDate()));
		
		Map<String, String> replaceMap = getSystemVariables(imageData, patternInfo, calendar);
		
		// Other variable patterns are not substituted here, so a variable that refers to another
		// variable keeps that placeholder unexpanded.
		Pattern variablePattern = patternInfo.getVariablePatterns().get(patternVariable); 
		
		return replaceAllOccurences(variablePattern.getPattern(), replaceMap);
	}
	
	public static String getCode(CodeType codeType, SingleImageData imageData) {
		PatternInfo patternInfo = PatternManager.getPatternInfo();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(imageData.getUploadDate()));
		
		Map<String, String> replaceMap = getSystemVariables(imageData, patternInfo, calendar);
		
		// Each variable sees the system values plus the variables added earlier in this loop; that
		// order follows the HashMap, so one variable cannot count on another being expanded first.
		for (String key : patternInfo.getVariablePatterns().keySet()) {
			Pattern variablePattern = patternInfo.getVariablePatterns().get(key); 
			String patternValue = replaceAllOccurences(variablePattern.getPattern(), replaceMap);
			replaceMap.put("\\{" + key + "\\}", patternValue);
		}
		
		Pattern codePattern = patternInfo.getCodePattern(codeType); 
		
		return replaceAllOccurences(codePattern.getPattern(), replaceMap);
	}

	private static Map<String, String> getSystemVariables(
			SingleImageData imageData, PatternInfo patternInfo,
			Calendar calendar) {
		// LinkedHashMap keeps insertion order, so replacements run in the order the entries are
		// put.
		Map<String, String> replaceMap = new LinkedHashMap<String, String>();

		replaceMap.put("\\{shortUrl\\}", imageData.getShortLink());
		replaceMap.put("\\{siteUrl\\}", patternInfo.getSiteUrl());
		replaceMap.put("\\{imageId\\}", imageData.getUploadedImageId());
		replaceMap.put("\\{server\\}", imageData.getServer());
		replaceMap.put("\\{year\\}", AddressUtils.getYear(calendar));
		replaceMap.put("\\{month\\}", AddressUtils.getMonth(calendar));
		replaceMap.put("\\{date\\}", AddressUtils.getDate(calendar));
		replaceMap.put("\\{format\\}", imageData.getImageFormat());
		replaceMap.put("\\{tags\\}", Utils.getTagNames(imageData.getTags()));
		return replaceMap;
	}

	private static String replaceAllOccurences(String code,
			Map<String, String> replaceMap) {
		for (String key : replaceMap.keySet()) {
			// Keys are regexes, hence the escaped braces, and quoteReplacement keeps $ and
			// backslashes in values literal; with siteUrl "S/" and imageId "42",
			// "{siteUrl}v?id={imageId}" becomes "S/v?id=42".
			code = code.replaceAll(key,
					Matcher.quoteReplacement(replaceMap.get(key)));
		}
		return code;
	}

}
