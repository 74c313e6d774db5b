/*
 * Sends an integer analytic code to a collector over HTTP on a background thread, with the
 * collector's address and service id taken from a properties file in a given directory. The
 * caller's thread only hands a task to a single-worker executor; the worker reads the
 * configuration and then issues one GET request. The parsed configuration is kept in static fields
 * shared by all calls and reused while the file's modification time is unchanged. Every failure,
 * including a full queue, is dropped silently.
 */
package com.welbezo.bugtale.agent.report;

import com.welbezo.bugtale.agent.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends an analytic code to the collector configured in the given directory, asynchronously.
 */
public class ReportSender {
    /**
     * Cache of the last parsed file: the timestamp is written after the config array, so a reader
     * that matches the new timestamp also sees the matching array.
     */
    private static volatile long cachedModified = 0;
    private static volatile String[] cachedConfig = null;

    /**
     * Read and incremented by ReportThreadFactory to number the threads it creates.
     */
    protected static volatile int threadCounter = 1;

    private static final ThreadPoolExecutor executor;

    static {
        // Core size 0 and maximum 1 mean at most one sending thread exists; it is created on
        // demand and ends after 5 idle seconds. At most 20 tasks wait in the queue, and further
        // submissions are rejected.
        executor = new ThreadPoolExecutor(0, 1,
                5L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(20),
                new ReportThreadFactory()
        );
    }

    public static void reportAsync(final String configDir, final int analyticCode) {
        try {
            // A rejection from a full queue is caught below, so that report is lost.
            executor.submit(new Runnable() {
                private String serviceId = configDir;
                private int analyticCodeValue = analyticCode;

                @Override
                public final void run() {
                    // Errors are discarded, and the boolean result of sendReport is never seen by
                    // anyone.
                    try { ReportSender.sendReport(serviceId, analyticCodeValue); } catch (Throwable t) {}
                }
            });
        } catch (Throwable t) {}
    }

    protected static boolean sendReport(String configDir, int analyticCode) throws IOException {
        String[] config = readConfig(configDir);
        // A null result means no readable or complete configuration, so no request is made.
        if (config == null || config.length < 2) return false;

        String serviceId = config[0].trim();
        String collectorUrl = config[1].trim();
        URL url = new URL(collectorUrl + "agent/report");

        HttpURLConnection con = null;
        InputStream is = null;

        try {
            URLConnection urlConnection = url.openConnection();
            if (urlConnection == null) return false;
            // URLs that do not use HTTP, such as file URLs, yield a non-HTTP connection and are
            // skipped.
            if (!(urlConnection instanceof HttpURLConnection)) return false;
            con = (HttpURLConnection)urlConnection;

            con.addRequestProperty("serviceId", serviceId);
            con.addRequestProperty("analyticCode", Integer.toString(analyticCode));

            con.setDoInput(true);
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            is = con.getInputStream();
        } finally {
            // The response body is never read; opening the stream sends the request, and an error
            // status throws IOException before true is returned.
            if (is != null) is.close();
            if (con != null) con.disconnect();
        }

        return true;
    }

    private static String[] readConfig(String configDir) {
        String[] config = null;
        File configFile = new File(configDir, "collector.properties");
        // collector.properties takes precedence, and takipi.properties is only a fallback.
        if (!configFile.canRead()) {
            configFile = new File(configDir, "takipi.properties");
            if (!configFile.canRead()) {
                return null;
            }
        }

        long modified = configFile.lastModified();
        // A matching timestamp reuses the cache without checking which directory produced it.
        if (modified == cachedModified) {
            config = cachedConfig;
            return config;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
            Properties properties = new Properties();
            properties.load(fis);
            if (properties.containsKey("serviceId") && properties.containsKey("baseUrl")) {
                String serviceId = properties.getProperty("serviceId");
                String collectorUrl = properties.getProperty("baseUrl");
                config = new String[2];
                config[0] = serviceId;
                config[1] = collectorUrl;
                // A null or empty value rejects the whole file without caching it, so the file is
                // read again on the next call.
                for (int i = 0; i < config.length; ++i) {
                    if (config[i] == null) {
                        return null;
                    } else if (config[i].isEmpty()) {
                        return null;
                    }
                }

                cachedConfig = config;
                cachedModified = modified;
            }
        } catch (Exception e) {
            // An unreadable configuration is treated as missing
        } finally {
            IOUtil.closeQuietly(fis);
        }

        return config;
    }
}
