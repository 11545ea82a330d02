/*
 * Parses the backup format line by line. A line starting with "+" begins a command named by the
 * rest of the line, so "+manga" gives "manga". A "++name=value" line adds a parameter, and any
 * other line is ignored. A command's endCommand fires when the next command begins or, for the
 * last one, when readAll reaches the end of input. The parameters go through a single HashMap that
 * is cleared after each beginCommand, so a listener must copy what it keeps.
 */
package org.belbero.android.backup;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

public class BackUpCommandsReader extends BufferedReader {
    public static final String COMMAND_ADD_MANGA = "+manga\n";
    public static final String COMMAND_ADD_CHAPTER = "+chapter\n";
    public static final String COMMAND_ADD_PREF = "+pref\n";
    public static final String TAG = "BackUpCommandsReader";

    public BackUpCommandsReader(Reader in, ICommandReaderListener readerListener) {
        super(in);
        this.ReaderListener = readerListener;
    }

    private ICommandReaderListener ReaderListener = null;

    public String CurrentLine = null;
    public boolean isCurrentCommand = false;
    public boolean isCurrentParam = false;

    public String LastCommandName = "";
    public String LastParamName = "";
    public String LastParamValue = "";
    /**
     * Counts commands begun so far. While it is zero, no command is open and no endCommand is due.
     */
    public int CommanCount = 0;
    private HashMap<String, String> mParams = new HashMap<String, String>();


    public boolean readNext() throws IOException {

        boolean result = true;
        CurrentLine = readLine();
        isCurrentCommand = false;
        isCurrentParam = false;
        if (CurrentLine != null) {
            // Param
            if (CurrentLine.startsWith("++")) {
                isCurrentParam = true;
                int pos = CurrentLine.indexOf("=");
                // The name is the text between "++" and the first "=", and the value is everything
                // after it, so "++title=a=b" gives title and "a=b". A line without "=" makes
                // substring throw.
                LastParamName = CurrentLine.substring(2, pos);
                LastParamValue = CurrentLine.substring(pos + 1);
                // A repeated name within one command keeps only its last value.
                mParams.put(LastParamName, LastParamValue);
                Log.d(TAG, "++Param: " + LastParamName + " : " + LastParamValue);
            } else if (CurrentLine.startsWith("+")) {
                if (CommanCount > 0)
                    ReaderListener.endCommand(LastCommandName, mParams);
                isCurrentCommand = true;
                LastCommandName = CurrentLine.substring(1);
                ReaderListener.beginCommand(LastCommandName);
                mParams.clear();
                CommanCount++;
            }
        } else {
            result = false;
        }
        return result;
    }

    public void readAll() throws IOException {
        while (readNext()) {

        }
        // The last command has no following "+" line, so it is closed here once input ends.
        if (CommanCount > 0)
            ReaderListener.endCommand(LastCommandName, mParams);
    }

    public interface ICommandReaderListener {
        public void beginCommand(String commandName);

        public void endCommand(String commandName, HashMap<String, String> params);
    }

}
