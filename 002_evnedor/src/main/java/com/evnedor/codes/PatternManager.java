/*
 * Supplies the PatternInfo that CodesManager expands. getPatternInfo keeps the last loaded copy in
 * a static field for an hour. loadPatternInfo downloads the XML and stores a copy in the settings
 * directory. On a non-200 status or any error it falls back to that stored copy, which
 * loadCachedPatternInfo reads once and keeps in memory.
 */
package com.evnedor.codes;

import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.LoggingUtils;
import com.evnedor.utils.NhkUtils;
import com.evnedor.utils.ProxyUtils;
import com.evnedor.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.Timer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class PatternManager {
	
	private static PatternInfo patternInfo = null;
	
	public static PatternInfo getPatternInfo() {
		if (patternInfo == null) {
			// When loading yields null the field stays null, so the next call tries again and
			// starts another timer.
			patternInfo = loadPatternInfo();
			// через час сбросим кеш
			Timer reset = new Timer(3600000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					patternInfo = null;
				}
			});
			reset.setRepeats(false);
			reset.start();
		}
		return patternInfo;
	}
	
	private static PatternInfo loadPatternInfo() {
		// запросить информацию о паттернах
		LoggingUtils.message("Загружаем информацию о паттернах...");
		GetMethod getInfoMethod = new GetMethod(AddressUtils.filesSiteURL + AddressUtils.patternInfo);
		getInfoMethod.addRequestHeader("Content-Type", "text/html; charset=UTF-8");

		HttpClient client = NhkUtils.getHttpClient();

		ProxyUtils.setupProxy(client, getInfoMethod);

		try {
			int statusCode = client.executeMethod(getInfoMethod);

			if (statusCode != HttpStatus.SC_OK)
				return loadCachedPatternInfo();
			
			PatternInfo patternInfo = (PatternInfo) Utils.getXStream().fromXML(getInfoMethod.getResponseBodyAsStream());
			saveCachedPatternInfo(patternInfo);
			return patternInfo;
		} catch (Throwable e) {
			// не смогли получить инфу о паттернах - используем кешированную
			return loadCachedPatternInfo();
		} finally {
			getInfoMethod.releaseConnection();
		}
	}

	private static PatternInfo cachedPatternInfo = null;
	
	private static void saveCachedPatternInfo(PatternInfo patternInfo) {
		File settingsDir = Utils.getSettingsDir();
		if (!settingsDir.exists()) {
			settingsDir.mkdirs();
		}
		File settingsFile = new File(settingsDir, AddressUtils.patternInfo);
		try (FileOutputStream out = new FileOutputStream(settingsFile)) {
			Utils.getXStream().toXML(patternInfo, out);
			
			// Clears the in-memory copy so a later fallback rereads the file just written; if
			// writing fails, the old copy is kept.
			cachedPatternInfo = null;
		} catch (IOException e) {
		}		
	}

	private static PatternInfo loadCachedPatternInfo() {
		if (cachedPatternInfo == null) {
			try {
				File settingsFile = new File(Utils.getSettingsDir(), AddressUtils.patternInfo);
		
				cachedPatternInfo = (PatternInfo) Utils.getXStream().fromXML(settingsFile);
				
				return cachedPatternInfo;
			} catch (Throwable e) {
				return null;
			}
		} else {
			return cachedPatternInfo;
		}
	}

}
