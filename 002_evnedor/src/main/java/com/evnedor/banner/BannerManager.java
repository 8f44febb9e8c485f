/*
 * Builds the banner shown in the uploader window. getBannerInfo fetches a BannerInfo as XML over
 * HTTP and returns null on a non-200 status or any error. getBannerComponent compares that result
 * with the CachedBannerInfo kept in the application settings and downloads the image to a temp
 * file only when needed. It then wraps the info and image path in a clickable LinkLabel through
 * createBannerComponent. When nothing usable is found, a dashed BannerPlaceholder is returned
 * instead.
 */
package com.evnedor.banner;

import com.evnedor.ImageUploader;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.tooltip.TooltipManager;
import com.evnedor.tooltip.TooltipWay;
import com.evnedor.ui.LinkLabel;
import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.LoggingUtils;
import com.evnedor.utils.NhkUtils;
import com.evnedor.utils.ProxyUtils;
import com.evnedor.utils.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class BannerManager {
	
	public static JComponent getBannerComponent() {
		BannerInfo bi = getBannerInfo();
		CachedBannerInfo cachedBi = SettingsDialog.getInstance().getApplicationSettings().getCachedBannerInfo();
		String imgAddr = null;
		if (bi != null) {
			// The cached file's existence is checked as well, so a temp file removed since it was
			// recorded is downloaded again.
			if (cachedBi == null || !bi.equals(cachedBi.getBannerInfo()) || !new File(cachedBi.getCachedImage()).exists()) {
				// если информация о кешированном баннере не установлена или она не совпадает со скаченной или кешированный файл с баннером не существует
				// скачиваем баннер
				File bannerFile = Utils.copyUrlToTemp(bi.getImageAddress());
				if (bannerFile != null) {
					imgAddr = bannerFile.getAbsolutePath();
				}
			} else {
				// баннер уже сохранен во временном файле, используем его
				imgAddr = cachedBi.getCachedImage();
			}
			
			// A null imgAddr means the download produced no file; the placeholder is returned and
			// the stored cache is left as it was.
			if (imgAddr != null) {
				LinkLabel banner = createBannerComponent(bi, imgAddr);
				
				// кешируем все данные о баннере
				SettingsDialog.getInstance().getApplicationSettings().setCachedBannerInfo(new CachedBannerInfo(bi, imgAddr));
				// Settings are rewritten and saved on every successful call, even when the cached
				// image was reused.
				SettingsDialog.getInstance().saveSettings();
				
				return banner;
			}
			
			return new BannerPlaceholder();
		} else if (SettingsDialog.getInstance().getApplicationSettings().getCachedBannerInfo() != null) {
			// не смогли получить инфу о баннере - используем кешированную
			bi = cachedBi.getBannerInfo();
			imgAddr = cachedBi.getCachedImage();
		
			return createBannerComponent(bi, imgAddr);
		}
		return new BannerPlaceholder();
	}
	
	private static LinkLabel createBannerComponent(BannerInfo bannerInfo, String imageSrc) {
		LinkLabel banner = new LinkLabel(new ImageIcon(imageSrc));
		banner.setLink(bannerInfo.getLinkAddress());
		
		String tooltip = "<html><center>";
		// Blank descriptions are skipped; for description "D" and link "L" the tooltip becomes
		// <html><center>D<br><font color='gray'>L</font></center></html>.
		if (bannerInfo.getLinkDescription() != null && !bannerInfo.getLinkDescription().trim().equals("")) {
			tooltip += bannerInfo.getLinkDescription() + "<br>";
		}
		tooltip += "<font color='gray'>" + bannerInfo.getLinkAddress() + "</font></center></html>";

		TooltipManager.setTooltip(ImageUploader.getUploaderFrame(), banner, tooltip, TooltipWay.down);

		return banner;
	}

	private static BannerInfo getBannerInfo() {

		// запросить информацию о баннере
		LoggingUtils.message("Загружаем информацию о баннере...");
		GetMethod getMethod = new GetMethod(AddressUtils.filesSiteURL + AddressUtils.bannerInfo);
		getMethod.addRequestHeader("Content-Type", "text/html; charset=UTF-8");

		HttpClient client = NhkUtils.getHttpClient();

		ProxyUtils.setupProxy(client, getMethod);

		try {
			int statusCode = client.executeMethod(getMethod);

			if (statusCode != HttpStatus.SC_OK)
				return null;

			return (BannerInfo) Utils.getXStream().fromXML(
					getMethod.getResponseBodyAsStream());
		} catch (Throwable e) {
			return null;
		} finally {
			// Runs on every path, including the early return on a bad status, so the connection is
			// always released.
			getMethod.releaseConnection();
		}
	}
	
	/**
	 * Empty banner area drawn when no banner image is available: a dashed outline with the word
	 * BANNER in the middle.
	 */
	private static class BannerPlaceholder extends JComponent {
		
		private final String banner = "BANNER";
		
		private BannerPlaceholder() {
			setOpaque(false);
			// Asks for 100 pixels of width and 1 of height, with a one-pixel solid light-gray
			// border.
			setPreferredSize(new Dimension(100, 1));
			setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			Graphics2D g2d = (Graphics2D) g;
			
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			Stroke dashed = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1,  new float[] {5, 5}, 0);

			g2d.setStroke(dashed);
			
			Color borderColor = Color.LIGHT_GRAY;
			
			g2d.setPaint(borderColor);
			// Width and height minus one keep the right and bottom edges of the dashed outline (5
			// pixels on, 5 off) inside the component.
			g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

			// Centres the text: for width 100 and text width 40, x = 50 - 20 = 30; the baseline
			// sits half an ascent below the middle so the letters land roughly centred vertically.
			g2d.drawString(banner, getWidth() / 2 - g2d.getFontMetrics().stringWidth(banner) / 2, getHeight() / 2 + g2d.getFontMetrics().getAscent() / 2);
			
		}
		
	}

}
