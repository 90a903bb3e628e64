/*
 * Gives static access to a text log in the app's private files directory: read returns all of its
 * text, and clear deletes it.
 */
package com.prisafen.irrigationremote.storage;

import com.prisafen.irrigationremote.AppDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogFile {
    private static String fileName = "bplog.txt";

    public static void clear() {
        File p = AppDelegate.getContext().getFileStreamPath(fileName);
        // The result of delete is ignored, so clearing a log that does not exist does nothing.
        p.delete();
    }

    /**
     * Each line comes back followed by '\n'. A missing or unreadable file gives an empty string,
     * and an error partway through returns the text read so far.
     */
    public static String read() {
        StringBuilder text = new StringBuilder();
        try {
            File p = AppDelegate.getContext().getFileStreamPath(fileName);
            BufferedReader br = new BufferedReader(new FileReader(p));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
        }
        return text.toString();
    }
}
