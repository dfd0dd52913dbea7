/*
 * Replaces the X11 reader on macOS. It asks the system for the seconds since the last input event
 * of any type in the combined session state and converts them to milliseconds. A second reader
 * runs ioreg and parses the HID idle time from its output.
 */
package com.calrolia.desktop;

import com.calrolia.CLSProcess;
import com.calrolia.logging.CLSLog;
import com.calrolia.util.CLSStringUtils;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the user idle time on macOS through the ApplicationServices framework.
 */
public class CLSMacOSIdleTime extends CLSLinuxIdleTime {

    private interface ApplicationServices extends Library {
        ApplicationServices INSTANCE = Native.loadLibrary("ApplicationServices", ApplicationServices.class);

        /**
         * All bits set, so every input event type counts.
         */
        public static int kCGAnyInputEventType = ~0;
        public static int kCGEventSourceStatePrivate = -1;
        public static int kCGEventSourceStateCombinedSessionState = 0;
        public static int kCGEventSourceStateHIDSystemState = 1;

        public double CGEventSourceSecondsSinceLastEventType(int stateId, int eventType);
    }

    @Override
    public long getIdleTimeMillis(CLSLog log) throws Exception {
        // A null binding reports 0, which the idle task reads as an active user.
        if (ApplicationServices.INSTANCE == null) return 0;

        double idleTimeSeconds = ApplicationServices.INSTANCE.CGEventSourceSecondsSinceLastEventType(ApplicationServices.kCGEventSourceStateCombinedSessionState, ApplicationServices.kCGAnyInputEventType);

        // Seconds to milliseconds, truncated: 12.3456 s gives 12345 ms.
        return (long) (idleTimeSeconds * 1000);
    }

    public long getIdleTimeMillisByIoreg(CLSLog log) throws Exception {
        List<String> output = new ArrayList<String>();
        // Passes HIDIdleTime to the process helper along with the command, and parses the first
        // output line returned.
        int errorCode = CLSProcess.tryExecAndWait(new String [] { "ioreg", "-c", "IOHIDSystem", "-r" }, "HIDIdleTime", output);
        if (errorCode == 0 && output.size() >= 1) {

            // Takes the first run of digits in that line as the value.
            String stringTimeout = CLSStringUtils.substringByRegexp(output.get(0), "\\d+");
            if (stringTimeout.isEmpty())
                throw new Exception("Failed 'ioreg', invalid value: " + output.get(0));

            // HIDIdleTime is reported in nanoseconds; for example, 2500000000 gives 2500 ms.
            return Long.parseLong(stringTimeout) / 1000000;
        }

        // Reached on a nonzero exit code or empty output.
        throw new Exception("Failed 'ioreg', error_code: " + errorCode + ", output: " + output);
    }

}
