/*
 * Turns a list of attachment entries into local files for a message: local paths are used as they
 * are, and http, https or ftp addresses are downloaded into a per-URL directory under the
 * attachment cache. All the work happens in the constructor, after which getAttachedFiles gives
 * the files found and getFilesToDeleteAfterUse the downloads that are not to stay in the cache.
 * While it runs, a JVM-wide default Authenticator supplies credentials taken from the URL or from
 * the source. A missing or failed attachment throws a MessagingException reading "attachment not
 * found" unless the configuration says to ignore attachment errors.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.General;
import com.handekyn.autosender.xmlbeans.Source;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.mail.MessagingException;

public class AutoSenderAttachmentFetcher
{
    /**
     * Shared with downloadAttachment, which sets the user info for each URL before its download.
     */
    AutoSenderHTTPAuthenticator authenticator;
    Source.Source2 source;
    General.General2 general;
    
    String cacheParentDirName;
    boolean cacheAttachments;
    
    /**
     * Both lists keep the order of the attachment entries; the getters return them as new arrays.
     */
    List<File> filesToDeleteAfterUse;
    List<File> attachedFiles;

    File[] getAttachedFiles() {
        return attachedFiles.toArray(new File[0]);
    }

    File[] getFilesToDeleteAfterUse() {
        return filesToDeleteAfterUse.toArray(new File[0]);
    }
    
    AutoSenderAttachmentFetcher(Source.Source2 source, String attachments[], boolean cacheAttachments)
    throws MessagingException
    {
        this.source = source;
        this.general = Preferences.getGeneral();
        this.cacheAttachments = cacheAttachments;

        authenticator = new AutoSenderHTTPAuthenticator();
        // Authenticator.setDefault is process-wide, so every URL connection made until the reset
        // at the end of the constructor gets these credentials.
        Authenticator.setDefault(authenticator);
        
        cacheParentDirName = general.getAttachmentsCachePath();
        // The trailing slash lets downloadAttachment append per-URL directory names directly.
        if (!cacheParentDirName.endsWith("/"))
            cacheParentDirName += "/";
        File cacheDir = new File(cacheParentDirName);
        // mkdir creates only the last directory; if the cache is still missing, downloadAttachment
        // falls back to the system temp directory.
        if (! cacheDir.exists()) {
            cacheDir.mkdir();

            // make sure it's writable
            Utilities.makeWritable(cacheDir);
        }

        filesToDeleteAfterUse = new LinkedList<File>();
        attachedFiles = new LinkedList<File>();

        for (int i = 0; i < attachments.length; ++i) {
            // Entries are trimmed, and blank ones are skipped without error.
            String attachmentVal = attachments[i].trim();
            if (!Utilities.isEmpty(attachmentVal)) {
                Log.main.fine("AutoSender::AutoSenderAttachmentFetcher." +
                        "addAttachments: " +
                        "looking for attachment: " + attachmentVal);
                // test if file isn't local but at a remote location
                File file;
                if (attachmentVal.startsWith("http://") || attachmentVal.startsWith("https://")
                        || attachmentVal.startsWith("ftp://")) {
                    // http, https or ftp address - download to cache
                    file = downloadAttachment(attachmentVal);
                } else {
                    // no http address - get from file system
                    file = new File(attachmentVal);
                }
                // A null file, from a failed download with errors ignored, ends up here along with
                // a path that is missing or names a directory.
                if (file != null && file.exists() && file.isFile()) {
                    Log.main.fine("AutoSender::AutoSenderAttachmentFetcher.addAttachments: " +
                            "attachment found: " + file.getAbsolutePath());
                    attachedFiles.add(file);
                } else {
                    Log.main.info("AutoSender::AutoSenderAttachmentFetcher.addAttachments: " +
                            "attachment not found: " + attachmentVal);
                    if (!general.getIgnoreAttachmentErrors()) {
                        throw new MessagingException("attachment not found: " + attachmentVal);
                    }
                }
            }
        }
        
        // remove the authenticator
        Authenticator.setDefault(null);
    }

    /**
     * Returns the file to attach, or null when something failed and attachment errors are ignored.
     * Otherwise every failure becomes a MessagingException reading "attachment not found: " plus
     * the URL, because the outer catch replaces the original exception.
     */
    private File downloadAttachment(String attachmentVal) throws MessagingException
    {
        File file = null;
        String attachmentDirName;
        try {
            // use system cache by default
            String workingCacheDirName = cacheParentDirName;
            // test if cache dir exists
            File workingCacheDir = new File(workingCacheDirName);
            // Falls back to java.io.tmpdir when the configured cache is unusable; if that is
            // missing too, the exception thrown is turned into the not-found message by the outer
            // catch.
            if (!workingCacheDir.exists() || !workingCacheDir.isDirectory()) {
                // system cache not available - try to use alternative system tmp directory
                workingCacheDirName = System.getProperty("java.io.tmpdir", "");
                if (!workingCacheDirName.endsWith("/"))
                    workingCacheDirName += "/";
                workingCacheDir = new File(workingCacheDirName);
                if (!workingCacheDir.exists() || !workingCacheDir.isDirectory()) {
                    // no cache directory available
                    throw new MessagingException("cannot locate a usable cache directory");
                }
            }
            // try to locate cached file
            // compute a hash of the http address for the attachment directory name, then fetch file in that directory
            attachmentDirName = workingCacheDirName + Utilities.HashString(attachmentVal) + "/";
            // The hash of the full URL names the directory, so the same address leads to the same
            // directory and a cached copy can be found again.
            File attachmentDir = new File(attachmentDirName);
            if (! attachmentDir.exists()) {
                attachmentDir.mkdir();

                // make sure it's writable
                Utilities.makeWritable(attachmentDir);
            }

            URL attachmentURL = new URL(attachmentVal);
            String userinfo = attachmentURL.getUserInfo();
            // Credentials in the URL itself take precedence over the source's user name and
            // password.
            if( userinfo != null ) {
                // use userinfo from URL
                authenticator.setUserInfo(attachmentURL.getUserInfo());
            } else {
                // else use database info
                authenticator.setUserInfo(source.getUsername() + ":" + source.getPassword());
            }

            boolean dynamicDownload = false;
            // Only plain http URLs with a query count as dynamic; https and ftp URLs take their
            // name from the path.
            if (attachmentVal.startsWith("http://") && attachmentURL.getQuery() != null) {
                // Query URLs are dynamic, so the filename is not known beforehand.
                // Retrieve it from the Content-Disposition header.

                String contentDisposition = "";
                try {
                    // The header is read on its own connection, closed before the download opens a
                    // stream; if this fails, contentDisposition stays empty and the name comes
                    // from the path.
                    HttpURLConnection attachmentURLConnection = (HttpURLConnection)attachmentURL.openConnection();
                    contentDisposition = attachmentURLConnection.getHeaderField("Content-Disposition");
                    attachmentURLConnection.disconnect();
                }
                catch (Exception e) {
                    Log.main.info("AutoSender::AutoSenderAttachmentFetcher.downloadAttachment: " +
                            "get header field for attachment: " + attachmentVal +
                            " throws exception \"" + e.getMessage() + "\"");
                }

                String downloadedFilename = "";

                // The text before filename= may hold only lower-case letters, spaces and
                // semicolons, so "attachment; filename=report.pdf" yields report.pdf, while a
                // header starting with Attachment falls back to the path.
                if (contentDisposition != null && contentDisposition.matches("[a-z ;]*filename=.*")) {
                    // get actual filename the webserver has given us
                    downloadedFilename = contentDisposition.replaceFirst("[a-z ;]*filename=", "");
                }
                else {
                    // if the webserver hasn't given us a filename, try to extract a filename from the PATH
                    downloadedFilename = Utilities.getFilenameFromURL(attachmentURL.getPath());
                }
                // fileInDirectory rejects a server-supplied name, such as ../other.pdf, whose
                // canonical path leaves attachmentDir.
                file = fileInDirectory(attachmentDir, attachmentDirName + downloadedFilename);
                dynamicDownload = true;
            }
            else {
                // take the filename from the URL path
                file = new File(attachmentDirName + Utilities.getFilenameFromURL(attachmentURL.getPath()));
            }

            boolean downloadIt = true;
            // Only a cached, non-dynamic download whose file already exists is reused; a dynamic
            // one is fetched every time, since its name depends on the server's reply.
            if (cacheAttachments && !dynamicDownload) {
                // test if file exists
                if (file.exists() && file.isFile()) {
                    // file exists - do not download
                    downloadIt = false;
                }
            }
            if (downloadIt) {
                // download if we need to
                Log.main.fine("AutoSender::AutoSenderAttachmentFetcher.downloadAttachment: " +
                        "downloading attachments");
                try {
                    StreamUtil.streamToFile(attachmentURL.openStream(), file);
                } catch (Exception e) {
                    file = null;
                    Log.main.info("AutoSender::AutoSenderAttachmentFetcher." +
                            "downloadAttachment: " +
                            "attachment: " + attachmentVal +
                            " throws exception \"" + e.getMessage() + "\"");
                    // The rethrown exception is caught by the outer catch below and reported as
                    // attachment not found.
                    if (!general.getIgnoreAttachmentErrors()) {
                        throw e;
                    }
                }

                // make sure it's writable; a failed dynamic download is skipped
                if (!dynamicDownload || file != null)
                    Utilities.makeWritable(file);


                // dynamic downloads are never kept in the cache
                if ((!cacheAttachments || dynamicDownload) && file != null)
                    filesToDeleteAfterUse.add(file);
            }
        } catch (Exception e2) {
            file = null;
            Log.main.info("AutoSender::AutoSenderAttachmentFetcher.downloadAttachment: " +
                    "attachment: " + attachmentVal +
                    " throws exception \"" + e2.getMessage() + "\"");
            if (!general.getIgnoreAttachmentErrors()) {
                throw new MessagingException("attachment not found: " + attachmentVal);
            }
        }
        return file;
    }

    /**
     * Returns the file for path only if its canonical form lies inside dir; the separator is
     * appended so that, for dir /cache/ab, a path in /cache/abc is not accepted.
     */
    private static File fileInDirectory(File dir, String path) throws IOException, MessagingException
    {
        File file = new File(path);
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator))
            dirPath += File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath))
            throw new MessagingException("invalid attachment file name: " + path);
        return file;
    }
}
