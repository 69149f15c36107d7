package com.ralvavan.dp.kioskwidgets.monitoring.packet;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records what KioskKit reports (initialization, login, issue updates, errors) once it is ready,
 * and renders the record as the HTML report of an e-mail ({@link ReportEmailTemplatingHelper}).
 */
public class RequestMonitor {

    /**
     * Only the latest packets are kept.
     */
    private static final int MAX_PACKETS = 500;

    private static final List<String[]> sPackets = new ArrayList<>();
    private static KioskKitController sMonitoredController;

    private static final KioskKitControllerListener sListener = new KioskKitControllerListener() {
        @Override
        public void onLoginCompleted(KioskKitController controller) {
            record("login", null);
        }

        @Override
        public void onLoginFailed(KioskKitController controller, ConnectionError error) {
            record("login", error);
        }

        @Override
        public void onIssueListUpdated(KioskKitController controller) {
            record("issue list updated", null);
        }

        @Override
        public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
            record("issue " + (issue != null ? issue.getId() : "") + " updated", null);
        }

        @Override
        public void canRemoveDataForIssue(List<Issue> issues) {
            record("issues removable: " + (issues != null ? issues.size() : 0), null);
        }

        @Override
        public void onError(KioskKitController controller, ConnectionError error) {
            record("error", error);
        }
    };

    /**
     * Starts recording what the controller reports, once it is initialized. Recording starts once.
     *
     * @param kioskKitController the controller to follow
     */
    public static synchronized void initWhenKioskControllerIsReady(final KioskKitController kioskKitController) {
        if (kioskKitController == null || sMonitoredController != null) {
            return;
        }
        sMonitoredController = kioskKitController;
        kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean isInitialized) {
                record(isInitialized ? "initialized" : "initialization failed", null);
                kioskKitController.addKioskKitControllerListener(sListener);
            }
        });
    }

    private static void record(String event, ConnectionError error) {
        String result = error == null ? "" : error.getType() + (TextUtils.isEmpty(error.getMessage()) ? "" : ": " + error.getMessage());
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (sPackets) {
            sPackets.add(new String[]{time, event, result});
            if (sPackets.size() > MAX_PACKETS) {
                sPackets.remove(0);
            }
        }
    }

    /**
     * Renders the packets recorded so far into an HTML file of the cache folder, readable by a mail
     * application.
     *
     * @param context the context
     * @return the file, or null if it could not be written
     */
    public static File renderReport(Context context) {
        final List<String[]> packets;
        synchronized (sPackets) {
            packets = new ArrayList<>(sPackets);
        }
        return new ReportEmailTemplatingHelper() {
            @Override
            public String renderHeaders() {
                return open("th") + "Time" + close("th") + open("th") + "Event" + close("th") + open("th") + "Error" + close("th");
            }

            @Override
            public String renderRows() {
                StringBuilder rows = new StringBuilder();
                for (String[] packet : packets) {
                    rows.append(open("tr"));
                    for (String cell : packet) {
                        rows.append(open("td")).append(TextUtils.htmlEncode(cell)).append(close("td"));
                    }
                    rows.append(close("tr"));
                }
                return rows.toString();
            }
        }.render(context);
    }
}
