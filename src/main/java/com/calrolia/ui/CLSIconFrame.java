/*
 * Application frame: closing the window closes the application, and the icon that the subclass
 * gives becomes the frame's icon.
 */
package com.calrolia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public abstract class CLSIconFrame extends JFrame {

	public CLSIconFrame(String title) {
		super(title);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeApplication();
			}
		});
		ImageIcon icon = getIcon();
		if (icon != null)
			setIconImage(icon.getImage());
	}

	public abstract void closeApplication();

	public abstract void showActiveDialog();

	public abstract ImageIcon getIcon();

}
