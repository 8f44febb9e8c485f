/*
 * Action listener that asks the desktop to browse the parent folder of the stored file. The call
 * runs on a fresh thread, and any Throwable there, including a file with no parent, ends that
 * thread silently.
 */
package com.evnedor;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class OpenFolderAction implements ActionListener {

	final File file;
	
	OpenFolderAction(final File file) {
		this.file = file;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Desktop.getDesktop().browse(file.getParentFile().toURI());
				} catch (Throwable t) {
					return;
				}
			}
		}).start();
	}
}
