/*
 * Finds a driver jar on disk next to the running application's jar, and loads classes whose names
 * start with "com.filemaker." straight from that jar's bytes. All other names go to the parent
 * loader. findJarFile is static and returns a File or null. The path string given to the
 * constructor is the only link between the two, since it is used to build jar: URLs for each
 * class.
 */
package com.elmeto.autosender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;

public class FMJDBCClassLoader extends URLClassLoader {
    private String jarPath_;

    public FMJDBCClassLoader(String jarPath) {
        // The URL list is empty, so URLClassLoader's own search finds nothing. Non-FileMaker names
        // resolve only through parent delegation.
        super(new URL[]{});

        jarPath_ = jarPath;
    }

    /**
     * Tries two places in turn. With the application jar in /opt/as, subfolder "fm" and jar
     * "fmjdbc.jar", it first tries /opt/as/libraries/fm/fmjdbc.jar, then /opt/as/fm/fmjdbc.jar. It
     * returns null if neither exists or is a regular file.
     */
    public static File findJarFile(String fileMakerSubfolder, String fileMakerDriverJar) {
        File jarFile = null;
        try {
            String rawPath = AutoSender.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The code-source path is URL-encoded, so it is decoded before use as a file path. For
            // example, "/My%20App/app.jar" becomes "/My App/app.jar".
            String baseJarPath = URLDecoder.decode(rawPath, "UTF-8");

            File baseJarFile = new File(baseJarPath);

            Log.main.info("FMJDBCClassLoader.findJarFile: baseJarPath = " + baseJarPath);
    
            File baseFolder = baseJarFile.getParentFile();
            if ((baseFolder == null) || (!baseFolder.exists()) || (!baseFolder.isDirectory())) {
                Log.main.info("FMJDBCClassLoader.findJarFile(dbg): baseJarFile parent does not exist");
            }
            else {
                baseFolder = new File(baseFolder, "libraries");
                if ((baseFolder == null) || (!baseFolder.exists()) || (!baseFolder.isDirectory())) {
                    Log.main.info("FMJDBCClassLoader.findJarFile(dbg): 'libraries' does not exist");
                }
                else {
                    baseFolder = new File(baseFolder, fileMakerSubfolder);
                    if ((baseFolder == null) || (!baseFolder.exists()) || (!baseFolder.isDirectory())) {
                        Log.main.info("FMJDBCClassLoader.findJarFile(dbg): '" + fileMakerSubfolder + "' does not exist");
                    }
                    else {
                        jarFile = new File(baseFolder, fileMakerDriverJar);
                        if ((jarFile == null) || (!jarFile.exists()) || (jarFile.isDirectory())) {
                            Log.main.info("FMJDBCClassLoader.findJarFile(dbg): jarFile does not exist");
                            // Resetting to null lets the second location below be tried.
                            jarFile = null;
                        }
                    }
                }
            }
            // The second candidate skips the "libraries" level and looks for the subfolder
            // directly beside the application jar.
            if (jarFile == null) {
                // maybe we are in dist subfolder
                File baseFolder2 = baseJarFile.getParentFile();
                if ((baseFolder2 == null) || (!baseFolder2.exists()) || (!baseFolder2.isDirectory())) {
                    Log.main.info("FMJDBCClassLoader.findJarFile(dist): baseJarFile parent does not exist");
                }
                else {
                    baseFolder2 = new File(baseFolder2, fileMakerSubfolder);
                    if ((baseFolder2 == null) || (!baseFolder2.exists()) || (!baseFolder2.isDirectory())) {
                        Log.main.info("FMJDBCClassLoader.findJarFile(dist): '" + fileMakerSubfolder + "' does not exist");
                    }
                    else {
                        jarFile = new File(baseFolder2, fileMakerDriverJar);
                        if ((jarFile == null) || (!jarFile.exists()) || (jarFile.isDirectory())) {
                        	Log.main.info("FMJDBCClassLoader.findJarFile(dist): jarFile does not exist");
                            jarFile = null;
                        }
                    }
                }
            }
            if (jarFile == null) {
            	Log.main.severe("FMJDBCClassLoader.findJarFile: cannot find jar file");
            }
        }
        catch (Exception e) {
        	Log.main.severe("FMJDBCClassLoader.findJarFile: throws Exception \"" + e.getMessage() + "\"");
        }
        return jarFile;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        Class<?> retVal = findLoadedClass(name);
        try
        {
            // Only this prefix is defined here, once per name; a name already defined is returned
            // as it is.
            if (retVal == null && name.startsWith("com.filemaker.")) {
                String classPath = name.replace(".", "/");
                // For jarPath_ "/opt/as/fm/fmjdbc.jar" and name "com.filemaker.jdbc.Driver", this
                // gives "jar:file:/opt/as/fm/fmjdbc.jar!/com/filemaker/jdbc/Driver.class".
                String classUrlString = "jar:file:" + jarPath_ + "!/" + classPath + ".class";
                URL classUrl = new URL(classUrlString);
                URLConnection classUrlConnection = classUrl.openConnection();
                InputStream classInputStream = classUrlConnection.getInputStream();
                final ByteArrayOutputStream classBuffer = new ByteArrayOutputStream();
                // Reads one byte at a time until read returns -1 at end of stream, which collects
                // the whole class file.
                int readByte = classInputStream.read();
                while (readByte != -1) {
                    classBuffer.write(readByte);
                    readByte = classInputStream.read();
                }
                classInputStream.close();
                byte[] classData = classBuffer.toByteArray();
                // This loader becomes the defining loader, so classes the driver class refers to
                // are resolved back through this loadClass. Errors thrown by defineClass are not
                // caught here and propagate to the caller.
                retVal = defineClass(name, classData, 0, classData.length);
            }
            else if (retVal == null) {
                // Found Class was not a FileMaker Class
                retVal = super.loadClass(name);
            }
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
            // Any failure to open or read the entry, including a class missing from the jar, is
            // reported as a ClassNotFoundException with no message, after the stack trace is
            // printed.
            throw new ClassNotFoundException();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            throw new ClassNotFoundException();
        }
        return retVal;
    }
}
