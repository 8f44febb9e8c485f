package com.evnedor;

import java.awt.Window;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JWindow;

/**
 * Подсказки тегов при их вводе.
 */
class TagSuggester {

	Window suggestionPopup = new JWindow();
	JList suggestionList = new JList();
	JTextField addedTagsField = new JTextField();

	void acceptSuggestion(String suggestion) {
	}
}
