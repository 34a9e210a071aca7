/*
 * Writes exception reports to files in a private app directory and uploads them later. report()
 * first checks the SDK state. It then builds a pipe-delimited key:value string of device, SDK,
 * campaign and exception details, URL-encodes it and writes it to a new file named by timestamp.
 * The constructor snapshots the files already in that directory into pendingFiles.
 * sendPendingReports() posts each of those on its own thread and deletes it after the request.
 * Files written by report() are not added to the list, so only a later instance picks them up.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CrashReporter {
    //******************************************************************************
    // CONSTANT
    //******************************************************************************
    private static final String TAG = "ExceptionReporter";

    //******************************************************************************
    // VARIABLE
    //******************************************************************************
    private static CrashReporter instance = null;
    /**
     * May be null; then there is no report directory, no pending files and no orientation.
     */
    private Context context;
    /**
     * Snapshot of the report directory taken once, at construction.
     */
    private ArrayList<File> pendingFiles;

    //******************************************************************************
    // STATIC PUBLIC METHOD
    //******************************************************************************
    public static CrashReporter getInstance(Context context) {
        // Not synchronized; the context of the first call is kept, and later arguments are
        // ignored.
        if (instance != null) {
            return instance;
        } else {
            instance = new CrashReporter(context);
            return instance;
        }
    }

    //******************************************************************************
    // PRIVATE CONSTRUCTOR
    //******************************************************************************
    private CrashReporter(Context context) {
        this.context = context;
        this.pendingFiles = new ArrayList<>();

        if (context != null) {
            File dir = getReportDir();
            // listFiles() returns null when the directory can't be read, which this check guards
            // against.
            if (dir != null && dir.exists() && dir.listFiles() != null) {
                for (File f : dir.listFiles()) {
                    pendingFiles.add(f);
                }
            }
        }
    }

    //******************************************************************************
    // PUBLIC METHODS
    //******************************************************************************
    public boolean report(final Exception e, StackTraceElement[] stacktrace, Campaign campaign) {
        // Reports are only written when the SDK is initialized, reporting is enabled and not offline.
        if (BridaNoManagerBase.getInstance() == null || BridaNoManagerBase.getInstance().getSdkSession() == null
                || BridaNoManagerBase.getInstance().getSdkSession().getDisableReporting() == 1
                || BridaNoManagerBase.getInstance().config == null
                || CoreUtils.isOfflineMode(BridaNoManagerBase.getInstance().config)) {
            // false means no file was written.
            return false;
        }

        String logContent;
        File logFile;
        // Index 2 of the given trace is treated as the frame that called into the SDK.
        int lineNumber = getCallerLineNumber(stacktrace);
        String methodName = getCallerMethodName(stacktrace);

        logContent = "gl_os:Android|";

        BridaNoManagerBase bridano = BridaNoManagerBase.getInstance();
        if (bridano != null) {
            logContent += "gl_uuid:" + bridano.getSdkSession().getUuid();
            logContent += "|";

            // "1" when the session settings are locked, otherwise "0".
            String lmt = bridano.getSdkSession().isSettingsLocked() ? "1" : "0";
            logContent += "gl_lmt:" + lmt;
            logContent += "|";

            logContent += "gl_locale:" + Locale.getDefault().toString();
            logContent += "|";

            logContent += "gl_language:" + Locale.getDefault().getLanguage();
            logContent += "|";

            logContent += "gl_date:" + CoreUtils.formatUtcTimestamp(Locale.ENGLISH);
            logContent += "|";

            logContent += "gl_device_version:" + Build.VERSION.SDK_INT;
            logContent += "|";

            logContent += "gl_device_model:" + Build.MODEL;
            logContent += "|";

            if (context != null) {
                // Any orientation other than portrait, including undefined, is recorded as
                // landscape.
                String orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                                        "portrait" : "landscape";
                logContent += "gl_device_orientation:" + orientation;
                logContent += "|";
            }
            else {
                logContent += "gl_device_orientation:Unknown";
                logContent += "|";
            }

            logContent += "gl_device_connectivity:" + bridano.getNetworkType();
            logContent += "|";

            String bridanoVersion = "1.3.8";
            logContent += "vc_version:" + bridanoVersion;
            logContent += "|";

            // vc_app_name is filled from the user info's user name, and vc_app_code from the app
            // id.
            logContent += "vc_app_name:" + bridano.getUserInfo().getUserName();
            logContent += "|";

            logContent += "vc_app_code:" + bridano.getAppId();
            logContent += "|";
        }

        if (campaign != null) {
            logContent += "vc_app_placement:" + campaign.getPlacementCode();
            logContent += "|";

            logContent += "vc_campaign:" + campaign.toString();
            logContent += "|";
        }
        else {
            logContent += "vc_app_placement:" + "Unknown";
            logContent += "|";

            logContent += "vc_campaign:" + "Unknown";
            logContent += "|";
        }

        logContent += "e_method:" + methodName;
        logContent += "|";

        logContent += "e_line:" + lineNumber;
        logContent += "|";

        logContent += "e_name:" + e.getClass().getName();
        logContent += "|";

        logContent += "e_reason:" + e.getMessage();
        logContent += "|";

        // The stack trace has line breaks. Encoding below turns them into %0A, so the file holds
        // one line, which is all sendReport reads.
        logContent += "e_stacktrace:" + Log.getStackTraceString(e);

        try{
            // Encodes the separators too, so "|" becomes %7C, ":" becomes %3A and spaces become
            // "+".
            logContent = URLEncoder.encode(logContent, "utf-8");
        }
        catch (Exception ex){
            // An encoding failure is tracked through ErrorReporter only when the session's log
            // code and the user name are present, and no file is written.
            if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSdkSession() != null && BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null &&
                    BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null){
                ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error,
                        BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "2000 : WS error",
                        TAG + " - " + Endpoints.ERROR_REPORT_URL + " - " + BridaNoManagerBase.getInstance().currentCampaign.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserName());
            }
            return false;
        }

        // The name is the current epoch milliseconds plus "f.txt". A second report in the same
        // millisecond makes createNewFile return false, so report returns false.
        logFile = new File(getReportDir(), new Date().getTime() + "f.txt");

        try {
            if (logFile.createNewFile()) {
                // try-with-resources closes the writer before true is returned.
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8")) {
                    writer.append(logContent);
                }
                return true;
            }
            else return false;
        } catch (Exception ex) {
            Logger.log(false, TAG, "Exception - " + Log.getStackTraceString(ex), Logger.LogLevel.LOG_DEV);
            return false;
        }
    }

    private String getCallerMethodName(StackTraceElement[] stacktrace) {
        // Needs at least three elements; null gives the fallback value.
        if (stacktrace != null && stacktrace[2] != null) {
            return stacktrace[2].getMethodName();
        } else {
            return "unknown";
        }
    }

    private int getCallerLineNumber(StackTraceElement[] stacktrace) {
        if (stacktrace != null && stacktrace[2] != null) {
            return stacktrace[2].getLineNumber();
        } else {
            return -1;
        }
    }

    /**
     * Unlike report(), this skips the config and offline checks and looks only at the session and
     * its reporting flag.
     */
    public void sendPendingReports() {
        if (BridaNoManagerBase.getInstance() == null || BridaNoManagerBase.getInstance().getSdkSession() == null
                || BridaNoManagerBase.getInstance().getSdkSession().getDisableReporting() == 1) {
            return;
        }

        if (pendingFiles.size() == 0) {
            Logger.log(false, "Stacktraces", "No stacktraces to send", Logger.LogLevel.LOG_INFO);
            return;
        }
        else if (context != null && CoreUtils.isNetworkAvailable(context)) {
            // Each file gets its own thread, so the uploads run in parallel and in no set order.
            for (File f : pendingFiles) {
                sendReport(f);
            }
        }
    }

    //******************************************************************************
    // PRIVATE METHODS
    //******************************************************************************
    private void sendReport(final File f) {
        if (f == null) return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    String content;
                    // Only the first line is read, which holds the whole encoded report.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
                        content = reader.readLine();
                    }

                    // An empty file gives null; it is not posted but is still deleted below.
                    if (content != null) {
                        URL url = new URL(Endpoints.ERROR_REPORT_URL);
                        urlConnection = (HttpURLConnection) url.openConnection();

                        urlConnection.setDoOutput(true);
                        // A chunk length of 0 selects the default chunk size, so the body is
                        // streamed without a Content-Length.
                        urlConnection.setChunkedStreamingMode(0);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "text/plain");

                        urlConnection.getOutputStream().write(content.getBytes("UTF-8"));

                        // Reading the response code sends the request. The file is then deleted
                        // whatever the code was.
                        int responseCode = urlConnection.getResponseCode();
                        Logger.log(false, TAG, String.valueOf(responseCode) + " - " + f.toString(), Logger.LogLevel.LOG_DEV);
                    }
                    // Kept for the next start unless it was sent or is empty.
                    deleteFile(f);
                } catch(RuntimeException exc){
                    // Both catch branches track the same error. The file is kept, because
                    // deleteFile is skipped, and a later instance sends it again.
                    if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSdkSession() != null && BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null &&
                            BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null){
                        ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error,
                                BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "2000 : WS error",
                                TAG +" - " + Endpoints.ERROR_REPORT_URL + " - " + ((BridaNoManagerBase.getInstance().currentCampaign != null)
                                                                            ? BridaNoManagerBase.getInstance().currentCampaign.toString() : "null") + " - " + "", BridaNoManagerBase.getInstance().getUserInfo().getUserName());
                    }
                } catch (Exception ex) {
                    if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSdkSession() != null && BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null &&
                            BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null){
                        ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error,
                                BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "2000 : WS error",
                                TAG +" - " + Endpoints.ERROR_REPORT_URL + " - " + ((BridaNoManagerBase.getInstance().currentCampaign != null)
                                        ? BridaNoManagerBase.getInstance().currentCampaign.toString() : "null") + " - " + "", BridaNoManagerBase.getInstance().getUserInfo().getUserName());
                    }
                } finally {
                    // Runs on success and on failure, so the connection is released either way.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    private void deleteFile(File f) {
        if (f.exists()) {
            // A failed delete is only logged, so the file is sent again by a later instance.
            if (!f.delete()) {
                Logger.log(false, "VC_STACKTRACE", String.format("Error removing stacktrace file %s.", f.getName()), Logger.LogLevel.LOG_ERROR);
            }
        }
    }

    private File getReportDir() {
        // Context.getDir creates the directory when it is missing; it is named after the
        // vc_reports storage enum value.
        return context != null ? context.getDir(MediaFileManager.StorageDir.vc_reports.toString(), Context.MODE_PRIVATE) : null;
    }
}
