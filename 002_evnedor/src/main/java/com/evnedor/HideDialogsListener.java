/*
 * Action listener that hides all inner dialogs through ImageUploader on any action event.
 */
package com.evnedor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideDialogsListener implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		ImageUploader.hideAllInnerDialogs();
	}
}
