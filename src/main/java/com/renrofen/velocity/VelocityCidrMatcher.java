/*
 * Holds parsed CIDR blocklists in memory and answers whether an address falls inside any of them.
 * load reads each given file line by line. It parses IPv4 ranges into a network and mask int pair,
 * and IPv6 ranges into two 64-bit halves plus a prefix length. It then swaps in a new Snapshot in
 * one atomic set. matches and the count getters read whichever Snapshot is current, so a lookup
 * during a reload sees either the whole old list or the whole new one.
 */
package com.renrofen.velocity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class VelocityCidrMatcher {

    private final RenroFenVelocity plugin;
    /**
     * Starts empty, so matches returns false and both counts are zero before the first load.
     */
    private final AtomicReference<Snapshot> snap = new AtomicReference<>(new Snapshot());

    public VelocityCidrMatcher(RenroFenVelocity plugin) { this.plugin = plugin; }

    public void load(File... files) {
        List<int[]> v4 = new ArrayList<>();
        List<long[]> v6 = new ArrayList<>();
        int skipped = 0;

        for (File f : files) {
            // Null or absent files are passed over without a message; if no file is readable, an
            // empty snapshot is installed.
            if (f == null || !f.exists()) continue;
            plugin.getLogger().info("[RenroFen] Loading CIDR list: firehol/" + f.getName());
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // A bad line, such as a non-numeric prefix or unparseable address text, is
                    // only counted as skipped, and the rest of the file keeps loading.
                    try { parseCidr(line, v4, v6); }
                    catch (Exception e) { skipped++; }
                }
            } catch (IOException e) {
                // A read error keeps the lines already parsed from that file and moves on to the
                // next file.
                plugin.getLogger().warn("[RenroFen] Could not read " + f.getName() + ": " + e.getMessage());
            }
        }

        if (skipped > 0) plugin.getLogger().warn("[RenroFen] Skipped " + skipped + " unparseable entries.");
        snap.set(new Snapshot(v4, v6));
    }

    public boolean matches(String ip) {
        // Text that cannot be turned into an address yields false instead of an exception.
        try { return snap.get().matches(InetAddress.getByName(ip)); }
        catch (UnknownHostException e) { return false; }
    }

    public int getV4Count() { return snap.get().v4Count; }
    public int getV6Count() { return snap.get().v6Count; }

    private static void parseCidr(String cidr, List<int[]> v4, List<long[]> v6) throws Exception {
        int slash = cidr.indexOf('/');
        String addrStr   = slash >= 0 ? cidr.substring(0, slash) : cidr;
        // No slash means a single host; the -1 is replaced below by the full length, 32 or 128.
        int prefixLen    = slash >= 0 ? Integer.parseInt(cidr.substring(slash + 1)) : -1;
        byte[] bytes     = InetAddress.getByName(addrStr).getAddress();

        if (bytes.length == 4) {
            int pl   = prefixLen >= 0 ? prefixLen : 32;
            int mask = (pl == 0) ? 0 : (0xFFFFFFFF << (32 - pl));
            v4.add(new int[]{ toInt(bytes) & mask, mask });
        } else {
            int pl    = prefixLen >= 0 ? prefixLen : 128;
            long high = toLong(bytes, 0);
            long low  = toLong(bytes, 8);
            long mh, ml;
            // Same guard for 64-bit shifts: /0 needs both halves zero. For "2001:db8::/32", the
            // high mask is -1L << 32, which keeps the top 32 bits, and the low mask is 0.
            if      (pl == 0)   { mh = 0L; ml = 0L; }
            else if (pl <= 64)  { mh = (pl == 64) ? -1L : (-1L << (64 - pl)); ml = 0L; }
            else                { mh = -1L; ml = -1L << (128 - pl); }
            // The network halves are stored already masked, so matches compares them directly; the
            // prefix rides along as a third long so the masks can be rebuilt.
            v6.add(new long[]{ high & mh, low & ml, pl });
        }
    }

    private static int toInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    private static long toLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (b[off + i] & 0xFFL);
        return v;
    }

    private static final class Snapshot {
        final int[]  v4Net, v4Mask;
        final long[] v6High, v6Low;
        final int[]  v6Prefix;
        final int    v4Count, v6Count;

        Snapshot() {
            v4Net = new int[0]; v4Mask = new int[0];
            v6High = new long[0]; v6Low = new long[0]; v6Prefix = new int[0];
            v4Count = 0; v6Count = 0;
        }

        Snapshot(List<int[]> v4List, List<long[]> v6List) {
            v4Count = v4List.size();
            v6Count = v6List.size();
            v4Net  = new int[v4Count];
            v4Mask = new int[v4Count];
            for (int i = 0; i < v4Count; i++) {
                v4Net[i]  = v4List.get(i)[0];
                v4Mask[i] = v4List.get(i)[1];
            }
            v6High   = new long[v6Count];
            v6Low    = new long[v6Count];
            v6Prefix = new int[v6Count];
            for (int i = 0; i < v6Count; i++) {
                v6High[i]   = v6List.get(i)[0];
                v6Low[i]    = v6List.get(i)[1];
                v6Prefix[i] = (int) v6List.get(i)[2];
            }
        }

        boolean matches(InetAddress addr) {
            byte[] b = addr.getAddress();
            // The address's byte length picks the branch, so IPv4 addresses are tested only
            // against IPv4 entries and IPv6 only against IPv6 entries.
            if (b.length == 4) {
                int ip = toInt(b);
                for (int i = 0; i < v4Count; i++)
                    if ((ip & v4Mask[i]) == v4Net[i]) return true;
            } else {
                long ipH = toLong(b, 0);
                long ipL = toLong(b, 8);
                for (int i = 0; i < v6Count; i++) {
                    int pl = v6Prefix[i];
                    long mh, ml;
                    // Masks are recomputed from the stored prefix with the same rules as
                    // parseCidr, so the two must stay in step.
                    if      (pl == 0)  { mh = 0L; ml = 0L; }
                    else if (pl <= 64) { mh = (pl == 64) ? -1L : (-1L << (64 - pl)); ml = 0L; }
                    else               { mh = -1L; ml = -1L << (128 - pl); }
                    if ((ipH & mh) == v6High[i] && (ipL & ml) == v6Low[i]) return true;
                }
            }
            return false;
        }

        private static int toInt(byte[] b) {
            return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        }
        private static long toLong(byte[] b, int off) {
            long v = 0;
            for (int i = 0; i < 8; i++) v = (v << 8) | (b[off + i] & 0xFFL);
            return v;
        }
    }
}
