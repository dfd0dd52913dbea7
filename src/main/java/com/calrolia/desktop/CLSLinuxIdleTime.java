/*
 * Returns how long the X display has had no user input. Each call opens a display connection,
 * queries the screen saver extension for the root window and reads the idle field. A fresh
 * connection and info block are made and released on every call, so nothing is kept between polls.
 * Failures are thrown for the caller to log.
 */
package com.calrolia.desktop;

import com.calrolia.logging.CLSLog;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.platform.unix.X11;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the user idle time through the X11 screen saver extension.
 */
public class CLSLinuxIdleTime {

	/**
	 * JNA binding to the X screen saver library, loaded when the interface is first initialized.
	 */
	private interface Xss extends Library {
		Xss INSTANCE = Native.loadLibrary("Xss", Xss.class);

		public int XScreenSaverQueryInfo(X11.Display dpy, X11.Drawable draw, XScreenSaverInfo saverInfo);
		public XScreenSaverInfo XScreenSaverAllocInfo();

		public static class XScreenSaverInfo extends Structure {
			public X11.Window window; /* screen saver window */
			public int state; /* ScreenSaverOff, ScreenSaverOn, ScreenSaverDisabled */
			public int kind; /* ScreenSaverBlanked, ScreenSaverInternal, ScreenSaverExternal */
			public NativeLong til_or_since; /* milliseconds */
			public NativeLong idle; /* milliseconds */
			public NativeLong event_mask; /* events */

			@SuppressWarnings("rawtypes")
			protected List getFieldOrder() {
				// JNA lays out fields in this order, which must match the native struct exactly or
				// idle is read from the wrong offset.
				return Arrays.asList(new String[] { "window", "state", "kind", "til_or_since", "idle", "event_mask" });
			}
		}
	}

    public long getIdleTimeMillis(CLSLog log) throws Exception {
        Xss.XScreenSaverInfo info = null;
        X11.Display display = null;
        X11 x11 = X11.INSTANCE;
        Xss xss = Xss.INSTANCE;

        long idleMillis = 0;
        try {
            // A null name uses the DISPLAY environment variable; if that fails, the local display
            // :0.0 is tried.
            display = x11.XOpenDisplay(null);
            if (display == null)
                display = x11.XOpenDisplay(":0.0");
            if (display == null)
                throw new Exception("Could not find a display, please setup your DISPLAY environment variable");

            X11.Window win = x11.XDefaultRootWindow(display);
            info = xss.XScreenSaverAllocInfo();
            if (info == null)
                throw new Exception("Could not allocate XScreenSaverInfo structure");

            // A zero status means the query failed, which is reported as the extension being
            // unsupported.
            if (xss.XScreenSaverQueryInfo(display, win, info) == 0)
                throw new Exception("XScreenSaver extension is not supported");

            idleMillis = info.idle.longValue();

        } finally {

            // Runs on success and on every thrown failure, freeing the info block with XFree and
            // closing the connection.
            if (info != null) {
                x11.XFree(info.getPointer());
                info = null;
            }

            if (display != null) {
                x11.XCloseDisplay(display);
                display = null;
            }
        }

        return idleMillis;
    }

}
