/*
 * Supplies a new output file for each AudioRecorder attempt; a throw counts as a failed start.
 */
package com.sellerio.lib.activity.chat.audio;

import java.io.File;

public interface FileFactory {
    File createFile() throws Exception;
}
