/*
 * Localization lookup used for the window title, with nothing beyond its base class.
 */
package com.calrolia.desktop;

import com.calrolia.CLSLocalization;

public class CLSDesktopLocalization extends CLSLocalization {

}
