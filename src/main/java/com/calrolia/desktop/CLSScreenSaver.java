/*
 * Locks and unlocks the Linux desktop session by running external screen saver tools, trying
 * several back ends in turn. CLSScreenSaver keeps separate ordered lists for locking and
 * unlocking. The first back end whose command exits with code 0 is remembered and used alone on
 * later calls, so falling back to another back end happens only until one has worked. Each back
 * end checks that its tool file exists, runs it through CLSProcess.tryExecAndWait and treats any
 * nonzero exit code as failure, and the qdbus back end also remembers which D-Bus service name
 * succeeded.
 */
package com.calrolia.desktop;

import com.calrolia.CLSProcess;
import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CLSScreenSaver extends CLSLogHolder {

    /**
     * Candidate back ends for locking, tried in list order by lockDesktop; the constructor fills
     * it.
     */
    private List<GeneralLocker> lockers = new ArrayList<GeneralLocker>();
    /**
     * Back end that last locked successfully; null until the first success, after which
     * lockDesktop calls only this one.
     */
    private GeneralLocker locker = null;
    /**
     * Unlock candidates; this list has no xdg-utils entry, so unlocking uses only the gnome and
     * qdbus tools.
     */
    private List<GeneralLocker> unlockers = new ArrayList<GeneralLocker>();
    /**
     * Cached unlock back end, chosen independently of locker, so locking and unlocking may end up
     * using different tools.
     */
    private GeneralLocker unlocker = null;

    public CLSScreenSaver(CLSLog log) {
        super(log);
        
        // Order matters: xdg-utils is tried first, then gnome, then qdbus. The two lists hold
        // distinct instances, so the qdbus locker and the qdbus unlocker each cache their own
        // service name.
        lockers.add(new GeneralLocker());
        lockers.add(new GnomeLocker());
        lockers.add(new qdbusLocker());
        
        unlockers.add(new GnomeLocker());
        unlockers.add(new qdbusLocker());
    }

    /**
     * Returns true when a back end locked the desktop. Example: if xdg-screensaver is missing and
     * gnome-screensaver-command exits 0, gnome is cached and true is returned; if gnome later
     * fails, false is returned without trying qdbus.
     */
    public boolean lockDesktop() {
        if(null == this.locker) {
            for(GeneralLocker locker : lockers) {
                logTrace("Using '" + locker.getId() + "' to lock desktop");

                if(locker.lockDesktop()) {
                    this.locker = locker;
                    return true;
                }
            }   // for
            
            // Every candidate failed; nothing is cached, so the next call tries the whole list
            // again.
            return false;
        }   // if
        
        return locker.lockDesktop();
    }

    /**
     * Mirrors lockDesktop over the unlockers list, caching the first back end whose unlock command
     * exits 0.
     */
    public boolean unlockDesktop() {
        if(null == this.unlocker) {
            for(GeneralLocker unlocker : unlockers) {
                logTrace("Using '" + unlocker.getId() + "' to unlock desktop");

                if(unlocker.unlockDesktop()) {
                    this.unlocker = unlocker;
                    return true;
                }   // if
            }   // for

            return false;
        }   // if

        return unlocker.unlockDesktop();
    }

    /**
     * Common locking code found in most Linux systems
     */
    protected class GeneralLocker {
        /**
         * The locker classes are non-static inner classes, so their logDiag, logWarn and logError
         * calls go to the enclosing CLSScreenSaver's log.
         */
        private final String tool = "/usr/bin/xdg-screensaver";
        
        public String getId() {
            return "xdg-utils";
        }
        
        public boolean lockDesktop() {
            // A missing tool is only a diagnostic message, and the caller then moves on to the
            // next back end; a run that fails logs a warning instead.
            if(false == (new File(tool).exists())) {
                logDiag("Desktop locking tool(" + tool + ") not found");
                return false;
            }   // if

            List<String> output = new ArrayList<String>();
            
            // Output is collected but not inspected; success depends only on the exit code being
            // 0.
            int rc = CLSProcess.tryExecAndWait(new String[]{tool, "lock"}, output);
            if(rc != 0) {
                logWarn("Unable to execute '" + tool + "lock', exit code: " + rc);
                return false;
            }   // if

            return true;
        }
        
        public boolean unlockDesktop() {
            if(false == (new File(tool).exists())) {
                logDiag("Desktop locking tool(" + tool + ") not found");
                return false;
            }   // if

            List<String> output = new ArrayList<String>();
            
            int rc = CLSProcess.tryExecAndWait(new String[]{tool, "reset"}, output);
            if(rc != 0) {
                logWarn("Unable to execute '" + tool + "reset', exit code: " + rc);
                return false;
            }   // if

            return true;
        }
    }
    
    protected class GnomeLocker extends GeneralLocker {
        /**
         * Hides the parent's tool field; each overriding method in this class reads this gnome
         * path.
         */
        private final String tool = "/usr/bin/gnome-screensaver-command";
        
        @Override
        public String getId() {
            return "gnome";
        }

        @Override
        public boolean lockDesktop() {
            if(false == (new File(tool).exists())) {
                logDiag("Desktop locking tool(" + tool + ") not found");
                return false;
            }   // if

            List<String> output = new ArrayList<String>();
            
            // The --lock argument locks the screen; the --deactivate call below is what this back
            // end uses to unlock.
            int rc = CLSProcess.tryExecAndWait(new String[]{tool, "--lock"}, output);
            if(rc != 0) {
                logWarn("Unable to execute '" + tool + " --lock', exit code: " + rc);
                return false;
            }   // if

            return true;
        }

        @Override
        public boolean unlockDesktop() {
            if(false == (new File(tool).exists())) {
                logDiag("Desktop unlocking tool(" + tool + ") not found");
                return false;
            }   // if

            List<String> output = new ArrayList<String>();
            
            int rc = CLSProcess.tryExecAndWait(new String[]{tool, "--deactivate"}, output);
            if(rc != 0) {
                logWarn("Unable to execute '" + tool + " --deactivate', exit code: " + rc);
                return false;
            }   // if

            return true;
        }
    }   // GnomeLocker
    
    protected class qdbusLocker extends GeneralLocker {
        final String tool = "/usr/bin/qdbus";
        /**
         * D-Bus service names tried in this order; each is called on the /ScreenSaver object path.
         */
        final String [] screenSavers = {"org.freedesktop.ScreenSaver", "org.kde.ksmserver"};
        
        /**
         * Service name that last worked for this instance; null until a call succeeds, then reused
         * without trying the others.
         */
        private String screenSaver = null;
        
        @Override
        public String getId() {
            return "qdbus";
        }

        @Override
        public boolean lockDesktop() {
            // Example: if org.freedesktop.ScreenSaver fails and org.kde.ksmserver succeeds,
            // ksmserver is cached and later lock calls on this instance go only to it.
            if(null == screenSaver) {
                for(String screenSaver : screenSavers) {
                    if(lockDesktop(screenSaver)) {
                        this.screenSaver = screenSaver;
                        return true;
                    }   // if
                }   // for
                
                return false;
            }   // if

            return lockDesktop(screenSaver);
        }

        @Override
        public boolean unlockDesktop() {
            if(null == screenSaver) {
                for(String screenSaver : screenSavers) {
                    if(unlockDesktop(screenSaver)) {
                        this.screenSaver = screenSaver;
                        return true;
                    }   // if
                }   // for
                
                return false;
            }   // if
            
            return unlockDesktop(screenSaver);
        }

        private boolean lockDesktop(String screenSaver) {
            if(false == (new File(tool).exists())) {
                logDiag("Desktop locking tool(" + tool + ") not found");
                return false;
            }   // if

            // Runs 'qdbus <service> /ScreenSaver Lock'; unlike the other back ends, no output list
            // is passed.
            int rc = CLSProcess.tryExecAndWait(new String[]{tool, screenSaver, "/ScreenSaver", "Lock"}, null);
            if(rc != 0) {
                // Failures here log at error level, even when the caller then goes on to try the
                // next service name.
                logError("Unable to execute desktop lock(" + screenSaver + "), code: " + rc);
                return false;
            }   // if

            return true;
        }

        private boolean unlockDesktop(String screenSaver) {
            if(false == (new File(tool).exists())) {
                logDiag("Desktop unlocking tool(" + tool + ") not found");
                return false;
            }   // if

            // Unlocking calls SetActive with false on the same service and object path.
            int rc = CLSProcess.tryExecAndWait(new String[]{tool, screenSaver, "/ScreenSaver", "SetActive", "false"}, null);
            if(rc != 0) {
                logError("Unable to execute desktop unlock(" + screenSaver + "), code: " + rc);
                return false;
            }   // if

            return true;
        }
    }   // qdbusLocker
    
}   // CLSScreenSaver
