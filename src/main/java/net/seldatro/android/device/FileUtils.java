/*
 * Reads and writes whole text files in one step through java.nio.file.Files, converting bytes with
 * the named character set; an unknown charset name makes both methods throw
 * UnsupportedEncodingException.
 */
package net.seldatro.android.device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * テキストファイルの読み書きを行います。
 */
public class FileUtils {

    /** ファイル全体を指定の文字コードで読み込みます。 */
    public static String readText(File file, String charsetName) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charsetName);
    }

    /** テキストを指定の文字コードでファイルに上書きします。 */
    public static void writeText(File file, String charsetName, String text) throws IOException {
        // Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), text.getBytes(charsetName));
    }
}
