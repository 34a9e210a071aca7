package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The aim of this class is to hold, create, delete and validate the movies and the thumbnails
  */
public final class MediaFileManager {

    /**
     * The different directories where the SDK data are stored
     */
    public enum StorageDir {
        // The directory name where the thumbnails are stored
        vc_thumbnails,
        // The directory name where the movies are downloaded
        vc_videos,
        /**
         * These constant names are also the directory names, through toString(). Renaming a
         * constant leaves files already stored under the old name out of reach.
         */
        vc_reports,
        vc_tmp
    }

    /** Separator used between the parts of the report messages */
    private static final String SEPARATOR = " - ";
    /** The class name used for logging */
    private static final String LOG_TAG = "ManageFile";

    /**
     * Utility class. Does not need inheritance
     */
    private MediaFileManager() {

    }

    /**
     * Save a bitmap thumbnail associated to a campaign. The file is stored in one of the StorageDir
     * subdirectories
     * @param context               Current SDK context
     * @param bitmap                The Bitmap to be stored
     * @param dir                   The directory name, a StorageDir enum value converted to String
     * @param campaign              The campaign associated to the bitmap
     */
    public static void saveThumbnail(Context context, Bitmap bitmap, String dir, Campaign campaign) {

        FileOutputStream fileOutputStream = null;

        try {

            // getDir creates the private directory when needed. FileOutputStream then creates the
            // image file, or truncates an existing one.
            File directory = context.getDir(dir, Context.MODE_PRIVATE);
            File fileImage = new File(directory, campaign .getImageFileName());
            // If the file does not exist, create it
            fileOutputStream = new FileOutputStream(fileImage);

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

        } catch (Exception ex) {
            // A null campaign fails before the stream opens and lands here. It is then only
            // logged, as is any failure while the analytics error code or user name is unavailable.
            if (campaign != null &&
                    BridaNoManagerBase.getInstance() != null &&
                    BridaNoManagerBase.getInstance().getSdkSession() != null &&
                    BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null &&
                    BridaNoManagerBase.getInstance().getUserInfo() != null &&
                    BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null)
                ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "3504 : Thumbnail file save failed", LOG_TAG + SEPARATOR + campaign.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserName());

            Logger.log(false, LOG_TAG, Log.getStackTraceString(ex), Logger.LogLevel.LOG_ERROR);
        } finally {
            // Closing in finally also covers a compress failure after the stream was opened.
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                Logger.log(false, LOG_TAG, Log.getStackTraceString(e), Logger.LogLevel.LOG_ERROR);
            }
        }
    }

    /**
     * Returns a frame taken near the end of the campaign's downloaded video. It returns null if
     * the file can't be read or no frame comes back. Failures are reported, never thrown.
     */
    public static Bitmap extractVideoFrame(Context context, Campaign campaign) {

        Bitmap result = null;

        try {

            File directory = context.getDir(StorageDir.vc_videos.toString(), Context.MODE_PRIVATE);

            File fileImage = new File(directory, campaign .getVideoFileName());

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(fileImage.getAbsolutePath());

                // A missing duration makes parseInt throw. That ends in the catch below with a null
                // result.
                int videoDurationMS = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                // Extract the next sync frame from 1s. before the end of the video (the time is in microseconds)
                result = retriever.getFrameAtTime( (videoDurationMS - 1000) * 1000L, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            } finally {
                retriever.release();
            }

            if ( result == null) {

                if (BridaNoManagerBase.getInstance() != null &&
                        BridaNoManagerBase.getInstance().getSdkSession() != null &&
                        BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null &&
                        BridaNoManagerBase.getInstance().getUserInfo() != null &&
                        BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null)
                    ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "3505 : Local thumbnail request failed", LOG_TAG + SEPARATOR + campaign.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserName());

                result = null;
            }

        } catch (Exception ex) {
            // Unlike the null-frame branch above, this path can be reached with a null campaign,
            // so the report is guarded on it.
            if (campaign != null) {

                if (BridaNoManagerBase.getInstance() != null &&
                        BridaNoManagerBase.getInstance().getSdkSession() != null &&
                        BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null &&
                        BridaNoManagerBase.getInstance().getUserInfo() != null &&
                        BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null)
                    ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "3505 : Local thumbnail request failed", LOG_TAG + SEPARATOR + campaign.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserName());
            }

            result = null;
        }

        return result;
    }

    /**
     * Get a thumbnail from the local storage. If found, return the Bitmap file found. If not found in the
     * thumbnails directory, take a frame of the movie instead.
     * @param context               Current SDK context
     * @param campaign              The campaign associated to the bitmap
     * @param dir                   The directory name, a StorageDir enum value converted to String
     * @return                      Return a Bitmap from the local storage. Return null if the file is not found.
     */
    public static Bitmap loadThumbnail(Context context, Campaign campaign, String dir) {
        Bitmap result = null;

        try {
            // With a null context nothing is read and null is returned.
            if(context != null) {
                File chemin = context.getDir(dir, Context.MODE_PRIVATE);
                File fichier = new File(chemin, campaign.getImageFileName());
                try (FileInputStream fileInputStream = new FileInputStream(fichier)) {
                    // decodeStream returns null for image data it can't decode. That case does not
                    // trigger the video-frame fallback below.
                    result = BitmapFactory.decodeStream(fileInputStream);
                }
            }
        } catch (FileNotFoundException ex) {
           // If the file is not found and the user wanted thumbnail take it from the downloaded movie
            if (dir.equals(StorageDir.vc_thumbnails.toString())) {
                // Only a missing file in the thumbnails directory falls back to a video frame. For
                // any other directory a missing file just yields null.
                result = extractVideoFrame(context, campaign);
                Logger.log(false, "com.bridano.sdkandroid", "No thumbnails taking screenshot of the movie instead", Logger.LogLevel.LOG_DEV);
            }
        } catch (Exception ex) {
            // Other failures, including a null campaign, are only logged, and null is returned.
            Logger.log(false, "com.bridano.sdkandroid", "Exception getThumbnailFromStorage - " + ex.getMessage(), Logger.LogLevel.LOG_DEV);
        }
        return result;
    }

    /**
     * Verify the checksum of the file downloaded. If there are errors, send a report.
     * @param context               The current SDK context
     * @param campaign              The campaign associated to this video file
     * @return ChecksumResult       Return a CheckSum Enum with the result
     *                              - ESAVE (The video file could not be checked)
     *                              - ECHECKSUM (The checksum of the file does not correspond to the checksum of the server)
     *                              - SDOWNLOAD otherwise
     */
    public static Campaign.DownloadState verifyChecksum(Context context, Campaign campaign) {

        // ESAVE is returned only when this block throws, for example on a null context or
        // campaign.
        try {
            File fileImage = new File(context.getDir(StorageDir.vc_videos.toString(), Context.MODE_PRIVATE) + "/" + campaign .getVideoFileName());

            // checksum files are not mandatory
            if (campaign.getChecksum() != null) {
                String calculatedChecksum = computeMd5(fileImage.getAbsolutePath());

                // A null digest means the file could not be read: ESAVE. The comparison is
                // case-sensitive, so the campaign checksum must be lowercase hex like computeMd5's output.
                if (calculatedChecksum == null) {
                    return Campaign.DownloadState.ESAVE;
                }
                if (calculatedChecksum.compareTo(campaign.getChecksum()) != 0) {

                    if (BridaNoManagerBase.getInstance() != null &&
                            BridaNoManagerBase.getInstance().getSdkSession() != null &&
                            BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null &&
                            BridaNoManagerBase.getInstance().getUserInfo() != null &&
                            BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null)
                        ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "3502 : Checksum inconsistency", LOG_TAG + SEPARATOR + campaign.toString() + SEPARATOR + calculatedChecksum, BridaNoManagerBase.getInstance().getUserInfo().getUserName());

                    Logger.log(false, "com.bridano.sdkandroid", "The campaign video could not be saved due to a bad checksum. Sending report to ExampleAds...", Logger.LogLevel.LOG_ERROR);
                    return Campaign.DownloadState.ECHECKSUM;

                }
            } else {
                if (BridaNoManagerBase.getInstance() != null &&
                        BridaNoManagerBase.getInstance().getSdkSession() != null &&
                        BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null &&
                        BridaNoManagerBase.getInstance().getUserInfo() != null &&
                        BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null)
                    ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "3501 : Missing checksum in campaign", LOG_TAG + SEPARATOR + campaign.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserName());
                // A missing checksum is reported but does not reject the video: the result is
                // still SDOWNLOAD.
                Logger.log(false, "com.bridano.sdkandroid", "The campaign has no checksum. Sending report to ExampleAds...", Logger.LogLevel.LOG_INFO);
            }
            return Campaign.DownloadState.SDOWNLOAD;
        }
        catch (Exception ex) {
            Logger.log(false, "com.bridano.sdkandroid", ex.getMessage(), Logger.LogLevel.LOG_ERROR);
        }

        return Campaign.DownloadState.ESAVE;
    }

    /**
     * Compute the checksum of a file
     * @param filename   The name of the file
     * @return           The checksum value
     */

    public static String computeMd5(String filename) {
        // Returns 32 lowercase hex digits, or null when the file can't be opened or read. Failures
        // go to the crash reporter instead of the caller.
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filename);
            byte[] buffer = new byte[1024];
            MessageDigest algorithm = MessageDigest.getInstance("MD5");

            int read = 0;

            // read returns -1 at end of stream. The read > 0 check keeps that value out of the
            // digest.
            while (read != -1) {
                read = inputStream.read(buffer);
                if (read > 0) {
                    algorithm.update(buffer, 0, read);
                }
            }

            return toHex(algorithm.digest());
        } catch (Exception ex) {
            if(BridaNoManagerBase.getInstance() != null &&
                    BridaNoManagerBase.getInstance().getContext() != null)
                CrashReporter.getInstance(BridaNoManagerBase.getInstance().getContext()).report(ex, Thread.currentThread().getStackTrace(), BridaNoManagerBase.getInstance().currentCampaign);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex) {
                    Logger.log(false, "com.bridano.sdkandroid", ex.getMessage(), Logger.LogLevel.LOG_ERROR);
                }
            }
        }
        return null;
    }

    /**
     * Writes each byte as exactly two lowercase hex digits. Adding 0x100 forces a leading 1 that
     * substring(1) drops. For example, 0x0A gives 266, "10a", then "0a", and byte -1 gives 255 +
     * 256 = 511, "1ff", then "ff".
     */
    private static String toHex(byte[] input) {

        StringBuilder result = new StringBuilder();

        for (byte anInput : input) {
            result.append(Integer.toString((anInput & 0xFF) + 0x100, 16).substring(1));
        }

        return result.toString();
    }

    /**
     * Send back a list of the video files in a JSONArray
     * @param context       The current SDK context
     * @return JSONArray    The result of the list
     */

    public static JSONArray listVideoMetadata(Context context) {

        JSONArray result = new JSONArray();
        // Get the directory where the movies are stored
        File videoDir = context.getDir(StorageDir.vc_videos.toString(), Context.MODE_PRIVATE);
        // Return an array with the files in the directory
        File[] listing = videoDir.listFiles();

        // listFiles returns null when the directory can't be listed; the result is then an empty
        // array.
        if (listing != null) {
            for (File videoFile : listing) {

                JSONObject jsonVideo= new JSONObject();

                try {
                    // Names are split as "<advertCode>-<videoId>-<digits>p.mp4". For example,
                    // "abc-42-720p.mp4" yields advertCode "abc" and videoId "42". \w excludes '-',
                    // so advertCode stops at the first dash.
                    jsonVideo.put("advertCode", videoFile.getName().replaceAll("-\\w*-[0-9]{1,}p.mp4",""));
                    jsonVideo.put("videoId", videoFile.getName().replaceAll("^\\w*-","").replaceAll("-[0-9]{1,}p.mp4",""));
                }
                catch (Exception ex) {
                    Logger.log(false, "com.bridano.sdkandroid", ex.getMessage(), Logger.LogLevel.LOG_ERROR);
                }

                // An object is added for every file, even if filling it failed part way.
                result.put(jsonVideo);
            }
        }

        return result;
    }

    /**
     * Delete all the files from the storage except the files passed onto the string list filesToKeep
     * @param context      The current specific SDK context
     * @param filesToKeep  A string list with names of files to keep in the storage
     * @return             True if everything went fine
     */

    public static boolean deleteVideosExcept(Context context, final List<String> filesToKeep) {

        // && short-circuits, so the thumbnail pass runs only when the video pass returns true.
        return deleteVideoFilesExcept(context, filesToKeep) && deleteThumbnailsExcept(context, filesToKeep);
    }

    private static boolean deleteVideoFilesExcept(Context context, final List<String> filesToKeep) {

        boolean result = true;
        // Get the directory where the movies are stored
        File videoDir = context.getDir(StorageDir.vc_videos.toString(), Context.MODE_PRIVATE);
        // Return an array with the files in the directory
        File listing[] = videoDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                boolean result = true;

                // A file is kept when some entry equals its name with the trailing
                // "-<digits>p.mp4" removed. For example, "abc-42-720p.mp4" is kept by the entry
                // "abc-42". Matching is exact and case-sensitive. Every file no entry matches is
                // deleted.
                for (String fileToKeep : filesToKeep) {

                    // Ignore the "-<digits>p.mp4" suffix of the name when comparing
                    if (fileToKeep.compareTo(name.replaceAll("-[0-9]{1,}p.mp4$", "")) == 0)
                        result = false;

                }

            return result;
            }
        });

        if ((listing != null ) && (listing.length > 0)) {

            // Remove all the file specified in the array of files listing
            for (File videoFile : listing) {
                if (!videoFile.delete()) {
                    Logger.log(false, "com.bridano.sdkandroid", "Can not remove the movie from the disk", Logger.LogLevel.LOG_DEV);
                    result = false;
                }
                else {
                    Logger.log(false, "com.bridano.sdkandroid", "Successly remove the movie from the disk", Logger.LogLevel.LOG_DEV);
                }
            }
        }

        return result;
    }

    private static boolean deleteThumbnailsExcept(Context context, final List<String> filesToKeep) {

        boolean result = true;
        // Get the directory where the thumbnails are stored
        File videoDir = context.getDir(StorageDir.vc_thumbnails.toString(), Context.MODE_PRIVATE);
        // Return an array with the files in the directory
        File listing[] = videoDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {

                boolean result = true;

                for (String fileToKeep : filesToKeep) {

                    // The thumbnail's ".png" is stripped before comparing, so a thumbnail is kept only
                    // when an entry equals its name after that removal.
                    if (fileToKeep.compareTo(name.replaceAll("\\.png$", "")) == 0)
                        result = false;
                }

                return result;
            }
        });

        if ((listing != null) && (listing.length > 0)) {

        // Remove all the thumbnails specified in the array of thumbnails listing
            for (File videoFile : listing) {
                if (!videoFile.delete()) {
                    Logger.log(false, "com.bridano.sdkandroid", "Can not remove the thumbnail associated to the movie from the disk", Logger.LogLevel.LOG_DEV);
                    result = false;
                } else {
                    Logger.log(false, "com.bridano.sdkandroid", "Successly remove the thumbnails associated to the movie from the disk", Logger.LogLevel.LOG_DEV);
                }
            }
        }

        return result;
    }

    /**
     * If the movie downloaded is truncated the file must be deleted
     * @param context      The current specific SDK context
     * @param campaign     The campaign associated to this video
     */

    public static void deleteTruncatedVideo(Context context, Campaign campaign) {

        // Get the directory where the movies are stored
        File videoFile = new File(context.getDir(StorageDir.vc_videos.toString(), Context.MODE_PRIVATE) + "/" + campaign.getVideoFileName() );

        // The existence check keeps an absent file from being logged as a failed delete.
        if (videoFile.exists()) {

            if (!videoFile.delete())
                Logger.log(false, "com.bridano.sdkandroid", "Can not remove the truncated video", Logger.LogLevel.LOG_DEV);
            else
                Logger.log(false, "com.bridano.sdkandroid", "Successly remove the truncated video", Logger.LogLevel.LOG_DEV);
        }
    }

    /**
     * Delete a video file
     * @param context           The current specific SDK context
     * @param videoFileName     The name of the movie file
     */

    public static void deleteVideo(Context context, String videoFileName) {

        // Get the directory where the movies are stored
        File videoFile = new File(context.getDir(StorageDir.vc_videos.toString(), Context.MODE_PRIVATE) + "/" + videoFileName );

        // videoFileName is resolved inside the videos directory exactly as given, with no suffix
        // added.
        if (videoFile.exists()) {

            if (!videoFile.delete())
                Logger.log(false, "com.bridano.sdkandroid", "Can not remove the video", Logger.LogLevel.LOG_DEV);
            else
                Logger.log(false, "com.bridano.sdkandroid", "Successly remove the video", Logger.LogLevel.LOG_DEV);
        }
    }

    /**
     * Extract a raw asset from the app to the app's private storage
     * @param rawVideoFileName  The name of the movie file
     * @param rawImageFileName  The name of the image file
     * @param campaign          The campaign to associate to the asset
     * @param sdk               The SDK from where this method is called
     */

    static void copyRawAssets(String rawVideoFileName, String rawImageFileName, Campaign campaign, BridaNoManagerBase sdk) {

        // Copy the video into the videos directory
        try {

            byte buf[] = new byte[512];

            // getResourceAsStream returns null for a missing resource. The read below then throws
            // and is caught, and no video is copied.
            try (InputStream videoInputStream = sdk.getClass().getClassLoader().getResourceAsStream("res/raw/" + rawVideoFileName);
                 // Overwrites any existing video file stored for this campaign.
                 OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(BridaNoManagerBase.getInstance().getContext().getDir(MediaFileManager.StorageDir.vc_videos.toString(), Context.MODE_PRIVATE) + "/" + campaign.getVideoFileName()))) {
                int len;

                while ((len = videoInputStream.read(buf, 0, buf.length)) != -1) {
                    outputStream.write(buf, 0, len);
                }

                outputStream.flush();
            }
        }
        catch (IOException ex) {
            Logger.log(false, "com.bridano.sdkandroid", ex.getMessage(), Logger.LogLevel.LOG_ERROR);
        }
        catch (Exception ex) {
            Logger.log(false, "com.bridano.sdkandroid", ex.getMessage(), Logger.LogLevel.LOG_ERROR);
        }

        // The thumbnail is still attempted when the video copy failed.
        if (rawImageFileName != null) {
            // Save the image as the thumbnail of the campaign
            InputStream inputStream = sdk.getClass().getClassLoader().getResourceAsStream("res/raw/" + rawImageFileName);

            // decodeStream yields null for a missing resource or undecodable data, and then no
            // thumbnail is saved.
            Bitmap raw_image = BitmapFactory.decodeStream(inputStream);

            if (raw_image != null)
                MediaFileManager.saveThumbnail(sdk.getContext(), raw_image, MediaFileManager.StorageDir.vc_thumbnails.toString(), campaign);
        }
    }
}
