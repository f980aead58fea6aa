/*
 * Sets up ACRA crash reporting so that crashes are collected silently and written to a local error
 * file instead of going through ACRA's own senders. init builds the configuration, starts ACRA and
 * then swaps in CrashReportSender. CrashReportSender turns the collected CrashReportData into a
 * text with one section per field and hands it to FileUtils.writeErrorFile.
 */
package com.ZaldaTo.core;

import android.app.Application;
import android.content.Context;

import com.ZaldaTo.common.utils.FileUtils;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class ACRAUtil {

    /**
     * Fields ACRA collects for each report; send writes out only the stack trace, dropbox, meminfo
     * and logcat ones.
     */
    private static ReportField[] rfs = new ReportField[] { ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
            ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.BRAND, ReportField.STACK_TRACE,
            ReportField.LOGCAT, ReportField.DROPBOX, ReportField.DUMPSYS_MEMINFO };

    public static void init(Application application) {
        ACRAConfiguration config = new ACRAConfiguration();
        try {
            config.setMode(ReportingInteractionMode.SILENT);
        } catch (ACRAConfigurationException e1) {
            e1.printStackTrace();
        }
        config.setCustomReportContent(rfs);
        // Limits the captured logcat to the latest 500 lines, each prefixed with its time.
        config.setLogcatArguments(new String[] { "-t", "500", "-v", "time" });
        ACRA.init(application, config, true);
        ErrorReporter er = ACRA.getErrorReporter();
        // This runs after ACRA.init so it acts on the reporter that init set up; removing all
        // senders first leaves CrashReportSender as the only one.
        er.removeAllReportSenders();
        er.setReportSender(new CrashReportSender(application.getApplicationContext()));
    }

    static class CrashReportSender implements ReportSender {

        private final Context mContext;

        public CrashReportSender(Context context) {
            mContext = context;
        }

        @Override
        public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
            try {
                StringBuffer sb = new StringBuffer();
                // Each collected field becomes a header line followed by its value; absent fields
                // are skipped, so a report without logcat simply ends after the last present
                // section.
                if (errorContent.get(ReportField.STACK_TRACE) != null) {
                    sb.append("STACK_TRACE\n");
                    sb.append(errorContent.get(ReportField.STACK_TRACE) + "\n");
                }
                if (errorContent.get(ReportField.DROPBOX) != null) {
                    sb.append("DROPBOX\n");
                    sb.append(errorContent.get(ReportField.DROPBOX) + "\n");
                }
                if (errorContent.get(ReportField.DUMPSYS_MEMINFO) != null) {
                    sb.append("DUMPSYS_MEMINFO\n");
                    sb.append(errorContent.get(ReportField.DUMPSYS_MEMINFO) + "\n");
                }
                if (errorContent.get(ReportField.LOGCAT) != null) {
                    sb.append("LOGCAT\n");
                    sb.append(errorContent.get(ReportField.LOGCAT));
                }
                FileUtils.writeErrorFile(sb);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}
