/*
 * Keeps local copies of up to four CIDR blocklists in a "firehol" folder under the plugin's data
 * directory, and fetches each one over HTTP only when its config switch is on. updateIfNeeded
 * compares each cached file's modification time with an age limit before calling download, while
 * forceUpdate calls download directly. Both share the same download path: stream the body to a
 * ".tmp" file, move it over the destination, then write a timestamped backup copy. The getters
 * return File handles that other code reads, whether or not the file exists yet.
 */
package com.renrofen.velocity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Downloads firehol_level1.netset, firehol_anonymous.netset,
 * x4bnet_vpn.netset, and x4bnet_datacenter.netset from their respective GitHub URLs.
 * Stores them in a "firehol" sub-folder of the Velocity data directory.
 */
public class VelocityFireholUpdater {

    /**
     * LEVEL1_FILENAME and ANON_FILENAME are appended to this base, so those names are both the
     * remote path and the local file name; the X4BNet lists use fixed URLs because their remote
     * name differs from the local one.
     */
    private static final String FIREHOL_BASE =
            "https://raw.githubusercontent.com/firehol/blocklist-ipsets/master/";

    // X4BNet VPN & Datacenter lists
    private static final String X4BNET_VPN_URL =
            "https://raw.githubusercontent.com/X4BNet/lists_vpn/main/output/vpn/ipv4.txt";
    private static final String X4BNET_DC_URL =
            "https://raw.githubusercontent.com/X4BNet/lists_vpn/main/output/datacenter/ipv4.txt";

    /**
     * Local names inside fireholFolder; the getters at the bottom rebuild paths from these same
     * constants.
     */
    public static final String LEVEL1_FILENAME = "firehol_level1.netset";
    public static final String ANON_FILENAME   = "firehol_anonymous.netset";
    public static final String X4BNET_VPN_FILENAME   = "x4bnet_vpn.netset";
    public static final String X4BNET_DC_FILENAME    = "x4bnet_datacenter.netset";

    private final RenroFenVelocity plugin;
    private final File fireholFolder;

    public VelocityFireholUpdater(RenroFenVelocity plugin) {
        this.plugin = plugin;
        fireholFolder = plugin.getDataDirectory().resolve("firehol").toFile();
        // Creates the folder and any missing parents before any ".tmp" file is written; it is a
        // no-op when the folder already exists.
        fireholFolder.mkdirs();
    }

    /**
     * Downloads any enabled CIDR lists that haven't been updated recently.
     *
     * @param maxAgeHours re-download if the cached file is older than this
     * @return true if any file was freshly downloaded
     */
    public boolean updateIfNeeded(int maxAgeHours) {
        VelocityConfigManager cfg = plugin.getConfigManager();
        // The |= compound assignment always evaluates its right side, so every enabled list is
        // checked even after an earlier one downloaded; the result is false when no list is
        // enabled.
        boolean changed = false;
        if (cfg.isListEnabled("firehol-level1"))
            changed |= maybeDownload(LEVEL1_FILENAME, FIREHOL_BASE + LEVEL1_FILENAME, maxAgeHours);
        if (cfg.isListEnabled("firehol-anonymous"))
            changed |= maybeDownload(ANON_FILENAME, FIREHOL_BASE + ANON_FILENAME, maxAgeHours);
        if (cfg.isListEnabled("x4bnet-vpn"))
            changed |= maybeDownload(X4BNET_VPN_FILENAME, X4BNET_VPN_URL, maxAgeHours);
        if (cfg.isListEnabled("x4bnet-datacenter"))
            changed |= maybeDownload(X4BNET_DC_FILENAME, X4BNET_DC_URL, maxAgeHours);
        return changed;
    }

    /** Forces download of all enabled CIDR lists regardless of age. */
    public boolean forceUpdate() {
        VelocityConfigManager cfg = plugin.getConfigManager();
        // Starts true and combines with &=, so all enabled lists are attempted; it stays true when
        // nothing is enabled and becomes false if any enabled download fails.
        boolean ok = true;
        if (cfg.isListEnabled("firehol-level1"))
            ok &= download(LEVEL1_FILENAME, FIREHOL_BASE + LEVEL1_FILENAME);
        if (cfg.isListEnabled("firehol-anonymous"))
            ok &= download(ANON_FILENAME, FIREHOL_BASE + ANON_FILENAME);
        if (cfg.isListEnabled("x4bnet-vpn"))
            ok &= download(X4BNET_VPN_FILENAME, X4BNET_VPN_URL);
        if (cfg.isListEnabled("x4bnet-datacenter"))
            ok &= download(X4BNET_DC_FILENAME, X4BNET_DC_URL);
        return ok;
    }

    private boolean maybeDownload(String filename, String url, int maxAgeHours) {
        File f = new File(fireholFolder, filename);
        if (f.exists()) {
            long ageMs = System.currentTimeMillis() - f.lastModified();
            // The long literal makes the multiplication 64-bit, so large hour values cannot
            // overflow int. Example: 24 hours gives 86,400,000 ms, and a file written 10 hours ago
            // (36,000,000 ms) is skipped. A missing file always falls through to download.
            if (ageMs < maxAgeHours * 3600_000L) {
                plugin.getLogger().info("[RenroFen] firehol/" + filename + " up-to-date. Skipping.");
                return false;
            }
        }
        return download(filename, url);
    }

    /**
     * Writing to a ".tmp" sibling first means dest is replaced only by a complete, non-empty body,
     * and any earlier failure leaves the previous list in place.
     */
    private boolean download(String filename, String url) {
        File dest = new File(fireholFolder, filename);
        File tmp  = new File(fireholFolder, filename + ".tmp");

        plugin.getLogger().info("[RenroFen] Downloading firehol/" + filename + " ...");
        long start = System.currentTimeMillis();

        try {
            URL u = URI.create(url).toURL();
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            // A 15 s limit applies to connecting, and 60 s to each wait for data while reading,
            // not to the whole transfer.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setRequestProperty("User-Agent", "RenroFen-Velocity/3.1");

            // Only an exact 200 is accepted; any other status returns false before tmp is created,
            // so dest keeps its old content.
            if (conn.getResponseCode() != 200) {
                plugin.getLogger().warn("[RenroFen] HTTP " + conn.getResponseCode()
                        + " for " + filename);
                conn.disconnect();
                return false;
            }

            // Stream to temp file
            try (InputStream  in  = new BufferedInputStream(conn.getInputStream());
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                byte[] buf = new byte[16_384];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }

            // An empty body would yield an empty blocklist, so tmp is discarded and the old file
            // is kept.
            if (tmp.length() == 0) { tmp.delete(); return false; }

            // Counted before the move because tmp no longer exists afterwards; a value of -1 means
            // the count failed and is logged as is.
            long entries = countEntries(tmp);
            // ATOMIC_MOVE lets readers of dest see either the old or the new file, never a partial
            // one; a filesystem that cannot move atomically throws, and the catch below handles
            // it.
            Files.move(tmp.toPath(), dest.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            // Backup
            String ts = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
            // The timestamp has minute resolution, so two downloads of the same list within one
            // minute produce the same backup name, and the later copy overwrites the earlier one.
            Files.copy(dest.toPath(),
                    new File(fireholFolder, filename + "." + ts + ".bak").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            long ms = System.currentTimeMillis() - start;
            plugin.getLogger().info("[RenroFen] Saved firehol/" + filename
                    + " (" + entries + " CIDRs, " + ms + "ms)");
            return true;

        } catch (Exception e) {
            plugin.getLogger().warn("[RenroFen] Failed to download "
                    + filename + ": " + e.getMessage());
            tmp.delete();
            return false;
        }
    }

    private long countEntries(File f) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            return r.lines().filter(l -> !l.isBlank() && !l.startsWith("#")).count();
        } catch (IOException e) { return -1; }
    }

    /**
     * Each call builds a fresh File for the fixed path; it does not check that the file exists.
     */
    public File getLevel1File()      { return new File(fireholFolder, LEVEL1_FILENAME); }
    public File getAnonFile()        { return new File(fireholFolder, ANON_FILENAME); }
    public File getX4BNetVpnFile()   { return new File(fireholFolder, X4BNET_VPN_FILENAME); }
    public File getX4BNetDcFile()    { return new File(fireholFolder, X4BNET_DC_FILENAME); }
    public File getFireholFolder()   { return fireholFolder; }
}
