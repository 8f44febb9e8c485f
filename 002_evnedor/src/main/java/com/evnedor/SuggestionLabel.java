/*
 * Label for suggestion text, drawn bold with a 4-pixel left inset in the tags foreground colour
 * from SingleImagePanel.
 */
package com.evnedor;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

final class SuggestionLabel extends JLabel {

		SuggestionLabel(String text) {
			super(text);
			this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			this.setFont(getFont().deriveFont(Font.BOLD));
			this.setForeground(SingleImagePanel.tagsForeground);
		}
	}
