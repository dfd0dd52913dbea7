/*
 * Starts the desktop application after checking, in order, for a graphical environment, a Java
 * runtime of at least 1.7, a non-root user and no other running instance. Each failed check logs
 * through CLSDesktop.log and exits the process, and only the already-running case exits with
 * status 0. If all checks pass, the CLSDesktop singleton is fetched and started; any exception
 * thrown along the way is logged and main returns.
 */
package com.calrolia.desktop;

import com.calrolia.CLSDefines;
import com.calrolia.util.CLSRuntimeInstance;

import java.awt.GraphicsEnvironment;

/**
 * Application entry point
 */
public class Main {
    
    /**
     * Kept in a static field rather than a local, so the instance object stays reachable after
     * main returns.
     */
    private static CLSRuntimeInstance runtimeInstance = null;
    
    public static void main(String[] args) {
        try {
            if(GraphicsEnvironment.isHeadless()) {
                String error = "Calrolia Desktop requires a graphical environment run";
                CLSDesktop.log.logError(error);
                System.err.println(error + ".");
                System.exit(1);
                return;
            }
            
            // A compareTo result below zero means the running version orders before 1.7.
            if(0 > CLSDefines.JAVA_VERSION.compareTo(CLSDefines.JAVA_VERSION_1_7)) {
                String error = "Unsupported JRE, version(" + CLSDefines.JAVA_VERSION + "), upgrade to JRE version 1.7 or higher";
                CLSDesktop.log.logError(error);
                System.err.println(error + ".");
                System.exit(1);
                return;
            }   // if
            
            // Do not run as root
            if(CLSDesktop.USERNAME.contentEquals("root")) {
                // Unlike the other failed checks, the root case logs only at trace level and
                // writes nothing to stderr.
                CLSDesktop.log.logTrace("Calrolia Desktop does not support root user, exiting");
                System.exit(1);
                return;
            }   // if
            
            // check for application instance
            runtimeInstance = new CLSRuntimeInstance(CLSDesktop.fileManager.getUserDirectory(), CLSDesktop.USERNAME, CLSDesktop.APPLICATION_NAME);
            if(runtimeInstance.isRunning()) {
                CLSDesktop.log.logInfo("Calrolia Desktop is already running, exiting");
                // Exit status 0 because finding an instance already running is not treated as an
                // error.
                System.exit(0);
                return;
            }   // if
            
            // Instantiate Desktop context
            CLSDesktop desktop = CLSDesktop.getInstance();
            desktop.start();
        }
        catch(Exception ex) {
            CLSDesktop.log.logError(ex, "Runtime exception in main thread: " + ex.getMessage());
        }
    }
    
}
