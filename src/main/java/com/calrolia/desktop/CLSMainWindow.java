/*
 * Window frame that stays hidden and serves as the parent for message dialogs. Closing it shuts
 * the application down with unregistration and exits the process.
 */
package com.calrolia.desktop;

import com.calrolia.ui.CLSIconFrame;

import javax.swing.ImageIcon;

/**
 * Hidden main application window.
 */
public class CLSMainWindow extends CLSIconFrame {

	public CLSMainWindow(String title) {
		super(title);
		setVisible(false);
	}

	/**
	 * Close the application
	 */
	public void closeApplication() {
		// Initiate graceful shutdown
		CLSDesktop.getInstance().shutdownApplication(true);
		// Exiting after shutdown means the shutdown hook finds exiting already set and does
		// nothing more.
		System.exit(0);
	}

	/**
	 * Shows the active dialog; does nothing.
	 */
	public void showActiveDialog() {
	}

	/**
	 * Get the application icon.
	 * @return the icon image, always null
	 */
	public ImageIcon getIcon() {
		return null;
	}

}
