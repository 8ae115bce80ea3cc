package com.elmeto.autosender;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 *     Read a {@link Reader} and  write into a {@link Writer}. 
 *     This class provides one-char and buffered copy actions.
 *
 *    Also this class can read data from {@link InputStream} and convert to {@link String}   
 *
 */
public class StreamUtil {
   
    /**
     * Buffer length, in chars or bytes, for the bufferedCopy methods; 18 elements per read.
     */
    private static final int BUFFERED_COPY_LENGTH = 18;
    
    /**
     * CRLF is used on every platform, whatever the local line separator.
     */
    private static String LINE_DELIMETER ="\r\n";
    
    /**
     * Transfer data from source {@link Reader} to destination {@link Writer}.
     * The called thread is blocked until reading and writing are done. 
     * 
     * @throws IOException
     */
    public static void copy(Reader source, Writer dest)
    throws IOException { 
        // One call per char; neither stream is closed or flushed.
        int c;
        while ((c = source.read()) != -1) {
            dest.write(c);
        }
    }
    
    /**
     * The same as {@link #copy(Reader, Writer)} but operates with a char buffer.
     * 
     * @throws IOException
     */
    public static void bufferedCopy(Reader source, Writer dest)
    throws IOException { 
        int size = 0;
        char[] array = new char[BUFFERED_COPY_LENGTH];
        while ((size = source.read(array, 0, BUFFERED_COPY_LENGTH)) != -1) {
            // Writes only the size read, since the last read may fill less than the whole array.
            dest.write(array, 0, size);
        }
    }
    
    /**
     * Transfer data from source {@link InputStream} to destination {@link OutputStream}.
     * The called thread is blocked until reading and writing are done. 
     * 
     * @throws IOException
     */
    public static void copy(InputStream source, OutputStream dest)
    throws IOException { 
        int c;
        while ((c = source.read()) != -1) {
            dest.write(c);
        }
    }
    
    /**
     * The same as {@link #copy(InputStream, OutputStream)} but operates with a byte buffer.
     * 
     * @throws IOException
     */
    public static void bufferedCopy(InputStream source, OutputStream dest)
    throws IOException { 
        int size = 0;
        byte[] array = new byte[BUFFERED_COPY_LENGTH];
        while ((size = source.read(array, 0, BUFFERED_COPY_LENGTH)) != -1) {
            dest.write(array, 0, size);
        }
    }
    
    /**
     * Reads content of {@link InputStream} and returns as {@link String}.
     * The stream is closed afterwards.
     * 
     * @param stream
     * @return content of the stream converted to String
     * @throws IOException
     */
    public static String streamToString(InputStream stream) throws IOException {
    	// The whole stream is held in memory before it is converted.
    	ByteArrayOutputStream ar = new ByteArrayOutputStream();
        try {
            bufferedCopy(stream, ar);
        } finally {
            stream.close();
        }
        final byte[] bytes = ar.toByteArray();
        // Decoded with the platform default charset, so non-ASCII bytes depend on the host.
        return new String(bytes);
    }
    
    /**
     * Writes the given {@link String} into the given {@link File}.
     * 
     * @throws IOException
     */
    public static void stringToFile(String s, File file) throws IOException {
        readerToFile(new StringReader(s), file);
    }
    
    /**
     * Creates {@link File} at the specified path and writes all available data from {@link InputStream}.
     * If file already exists then it will be overwritten.
     * 
     * @throws IOException
     */
    public static void streamToFile(InputStream source, File file) throws IOException {
    	FileOutputStream fos = null;
        try {
        	// If opening the file fails, the finally block still closes the source.
        	fos = new FileOutputStream(file);
            byte[] buf = new byte[BUF_SIZE];
            int i = 0;
            while ((i = source.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        }
        finally {
            // Both streams are closed whether or not the copy succeeded; errors on close are
            // ignored.
            if (source != null) {
                try {
                    source.close();
                }
                catch (IOException e) {}
            }
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) { }
            }
        }
    }
    
    /**
     * Creates {@link File} at the specified path and writes all available data from {@link Reader}.
     * If file already exists then it will be overwritten.
     * 
     * @throws IOException
     */
    public static void readerToFile(Reader source, File file) throws IOException {
    	FileWriter fw = null;				
        try {
            // FileWriter uses the platform default charset.
            fw = new FileWriter(file);
            char[] buf = new char[BUF_SIZE];
	        int i = 0;          
	        while ((i = source.read(buf)) != -1) {
	                 fw.write(buf, 0, i);
	         }
        }
        finally {
            if (source != null) {
                try {
                    source.close();
                }
                catch (IOException e) { }
            }
            if (fw != null) {
                try {
                	fw.close();
                }
                catch (IOException e) { }
            }
        }
    }
    
    /**
     * Read all available lines from the given BufferedReader and return it as one String.
     * 
     * @param reader
     * @return the lines joined with CRLF, or null if there is no line
     * @throws IOException
     */
  
    public static String readAllAvaillableLines(BufferedReader reader) throws IOException {
    
        StringBuffer sb = new StringBuffer();
        String line = reader.readLine();
        
        // An empty reader gives null, not "".
        if (line == null)
        	return null;
        
        sb.append(line);
        
        while ((line = reader.readLine()) != null)
            sb.append(LINE_DELIMETER + line);
        // The result always ends with CRLF, e.g. lines "a","b" give "a\r\nb\r\n".
        sb.append(LINE_DELIMETER);
        return sb.toString();
    }
    
    /**  Size of ASCII code stream buffer */
    private static final int BUF_SIZE = 4096;
}
