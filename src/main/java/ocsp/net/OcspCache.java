/*
 * Caches OCSP results as empty marker files whose names carry everything: cache key, status,
 * thisUpdate and capped nextUpdate in milliseconds, plus a .ocsp suffix. createCacheFile removes
 * older entries for the key, creates the new file and trims the directory; getCacheStatus finds
 * the entry for a key and returns its status while it is inside its validity window, deleting it
 * once expired. setCacheDir must be called first, because every directory listing goes through the
 * static cacheDir. One shared lock serializes these create, look-up and delete sequences.
 */
package ocsp.net;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import org.bouncycastle.util.encoders.Hex;

/**
 * このクラスはOCSPのレスポンスに対するキャッシングを司ります。
 * 
 */
class OcspCache {

    /**
     * Set by setCacheDir; null until then, in which case isCacheDirReady reports false.
     */
    private static File cacheDir;
    /**
     * Held across the delete-create-trim and find-check-delete sequences so readers and writers of
     * one key don't interleave.
     */
    private static final Object lock = new Object();
    /**
     * Matches every cache entry whatever its key; used only for trimming.
     */
    private static final FilenameFilter cacheFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".ocsp");
        }
    };

    /**
     * キャッシュファイルを作成します。
     * 
     * @param cacheKey
     * @param status
     * @param thisUpdate
     * @param nextUpdate
     */
    static void createCacheFile(String cacheKey, int status, Date thisUpdate, Date nextUpdate) {
        // Without a key there is no file name to build, e.g. when buildCacheKey has returned null.
        if (cacheKey == null) {
            Logger.log("Cachekey is null. No cache file created.");
            return;
        }

        long now = System.currentTimeMillis();
        // Only responses whose window contains now are stored; thisUpdate must be non-null here.
        if (now < thisUpdate.getTime() || (nextUpdate != null && now > nextUpdate.getTime())) {
            Logger.log("Current time is out of range of validation period. No cache file created.");
            return;
        }
        // An open-ended response has no expiry to encode in the file name, so it is not cached.
        if (nextUpdate == null) {
            Logger.log("nextUpdate not set. No cache file created.");
            return;
        }

        // 最後のnextUpdateが今から1週間よりも大きい場合、強制的に1週間に設定します。
        long nextUpdateTo;
        // One week is 604800000 ms, which still fits an int before widening; e.g. a nextUpdate 10
        // days away is stored as now plus 7 days, so the entry expires early and is fetched again.
        long oneWeekFuture = now + (86400000 * 7);
        if (oneWeekFuture < nextUpdate.getTime()) {
            nextUpdateTo = oneWeekFuture;
        } else {
            nextUpdateTo = nextUpdate.getTime();
        }

        // E.g. key "ab12_1f", status 0, thisUpdate 1000 and nextUpdateTo 5000 give
        // "ab12_1f_0_1000_5000.ocsp", which CacheFileName splits back apart.
        String fileName = cacheKey + "_" + status + "_" + thisUpdate.getTime() + "_" + nextUpdateTo + ".ocsp";
        Logger.log("Cache file name : " + fileName);

        synchronized (lock) {
        	// Removing the old entries first keeps at most one file per key once this block ends.
        	deleteCacheFiles(cacheKey);
        	
            try {
                File cacheFile = new File(cacheDir.getPath() + "/" + fileName);
                // The file's content is never written; only its name carries data.
                cacheFile.createNewFile();
                Logger.log("Cache file created. " + fileName);
            } catch (IOException e) {
                Logger.log("Failed to create cache file. " + e.getMessage());
            } catch (NullPointerException e) {
                Logger.log("Failed to create cache file. " + e.getMessage());
            }

            // Delete deprecate cache files.
            trimCacheFiles();
        }
    }
    
    /**
     * Removes every entry of cacheKey; the caller holds lock.
     */
    private static void deleteCacheFiles(String cacheKey) {
        // Delete same certificate's cache file first.
        File[] cacheFiles = listCacheFiles(cacheKey);
        // listFiles returns null when the directory is missing or cannot be read, and then nothing
        // is deleted.
        if (cacheFiles != null) {
            for (File cacheFile : cacheFiles) {
            	Logger.log("Delete cache file. " + cacheFile.getName());
            	cacheFile.delete();
            }
        }
    }

    /**
     * 証明書からキャッシュファイル用のキーを作成します。
     * 
     * @param subjectCert 証明書
     * @return
     */
    static String buildCacheKey(X509Certificate subjectCert) {
        // The key is the SHA-256 of the issuer's RFC 2253 name in lowercase hex, an underscore,
        // then the serial in lowercase hex (serial 255 gives "ff"), so issuer and serial together
        // pick one certificate.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(subjectCert.getIssuerX500Principal().getName().getBytes("UTF-8"));

            String hash = Hex.toHexString(md.digest());

            BigInteger serialNumber = subjectCert.getSerialNumber();
            String serialHex = serialNumber.toString(16);

            Logger.log("CacheKey : " + hash + "_" + serialHex);

            return hash + "_" + serialHex;
        } catch (NoSuchAlgorithmException e) {
            Logger.log("Internal error : SHA-256 algorithm not found. " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Logger.log("Internal error : Failed  to UTF-8 encoded. " + e.getMessage());
        }

        // Reached only after a logged failure; createCacheFile then stores nothing for this null
        // key.
        return null;
    }

    /**
     * Returns the single entry for a key; when several exist, the one with the latest nextUpdate
     * is kept and the others are deleted. null means none was found or the directory could not be
     * listed.
     */
    private static File findCacheFile(String cacheKey) {
        // List all cache file which matched cache key.
        File[] cacheFiles = listCacheFiles(cacheKey);

        if (cacheFiles == null) {
            Logger.log("Failed to get cache file. Please initialize library again.");
        } else {
            if (cacheFiles.length == 0) {
                // No cache found.
                return null;
            } else if (cacheFiles.length == 1) {
                // Cache found.
                return cacheFiles[0];
            } else {
                Logger.log("Deprecate cache files found.");
                // Cache found but there are multiple deprecate cache files.
                List<File> cacheFileList = Arrays.asList(cacheFiles);
                // Sorting through the list view reorders the array in place; descending order puts
                // the latest nextUpdate at index 0.
                Collections.sort(cacheFileList, new ByNextUpdateComparator());
                for (int i = 1; i < cacheFileList.size(); i++) {
                	Logger.log("Delete old cache. " + cacheFileList.get(i).getName());
                    cacheFileList.get(i).delete();
                }
                return cacheFileList.get(0);
            }
        }
        return null;
    }

    /**
     * キャッシュファイルの一覧をFileの配列として返します。
     * 
     * @param prefix ファイル名の先頭文字列
     * @return キャッシュファイルの配列
     */
    private static File[] listCacheFiles(final String prefix) {
        // The key followed by its "_", so a serial whose hex starts another's matches only its own.
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix + "_");
            }
        };
        // File.listFiles gives null if cacheDir is not a directory or an I/O error occurs.
        return cacheDir.listFiles(filter);
    }

    static void setCacheDir(File cacheDir) {
        OcspCache.cacheDir = cacheDir;
    }

    /**
     * Checks only that the path exists, not that it is a writable directory.
     */
    static boolean isCacheDirReady() {
        return cacheDir != null && cacheDir.exists();
    }

    /**
     * 古いキャッシュファイルを削除します。
     */
    private static void trimCacheFiles() {
        // If the number of cache file stored exeeded a threashold. Deletes old cache files.
        File[] cacheFiles = cacheDir.listFiles(cacheFilter);
        if (cacheFiles == null) {
            return;
        }

        // Once more than 100 entries exist only the 50 most recently used are kept, e.g. 101 files
        // lose their 51 oldest by lastModified.
        int threshold = 100;
        int saveCaches = 50;

        if (cacheFiles.length > threshold) {
        	Logger.log("The number of cache files exceeded a threshold.");
            List<File> cacheFileList = Arrays.asList(cacheFiles);
            // getCacheStatus refreshes lastModified on each hit, so recently read entries survive
            // trimming.
            Collections.sort(cacheFileList, new ByLastModifiedComparator());
            for (int i = saveCaches; i < cacheFileList.size(); i++) {
            	Logger.log("Delete cache file. " + cacheFileList.get(i).getName());
                cacheFileList.get(i).delete();
            }
        }
    }

    /**
     * Returns the stored status while the entry is valid, and 2 whenever no usable entry exists,
     * including right after an expired one is deleted.
     */
    static int getCacheStatus(String cacheKey) {
        synchronized (lock) {
            File cachedFile = findCacheFile(cacheKey);
            if (cachedFile == null) {
                Logger.log("No cache found.");
                return 2;
            } else {
                Logger.log("Cache found. " + cachedFile.getName());
                CacheFileName cacheFileName = new CacheFileName(cachedFile.getName());

                long now = System.currentTimeMillis();
                // Both bounds are exclusive: at exactly thisUpdate or nextUpdate the entry counts
                // as expired and is deleted.
                if (now > cacheFileName.getThisUpdate() && now < cacheFileName.getNextUpdate()) {
                    // Cache valid.
                    cachedFile.setLastModified(now);
                    Logger.log("Cache is valid. status : " + cacheFileName.getStatus());
                    return cacheFileName.getStatus();
                } else {
                    Logger.log("Cache is expired. (delete) " + cachedFile.getName());
                    cachedFile.delete();
                    return 2;
                }
            }
        }
    }

    /**
     * キャッシュファイル名をフィールド別にアクセスするためのクラス
     * 
     */
    private static class CacheFileName {

        private final int status;
        private final long thisUpdate;
        private final long nextUpdate;

        public CacheFileName(String fileName) {
            // Splitting on dots and underscores gives hash, serial, status, thisUpdate, nextUpdate
            // and suffix, so indices 2 to 4 hold the numbers; a name of another shape throws while
            // parsing.
            String[] elem = fileName.split("[\\._]");
            status = Integer.parseInt(elem[2]);
            thisUpdate = Long.parseLong(elem[3]);
            nextUpdate = Long.parseLong(elem[4]);
        }

        public long getNextUpdate() {
            return nextUpdate;
        }

        public int getStatus() {
            return status;
        }

        public long getThisUpdate() {
            return thisUpdate;
        }
    }

    /**
     * キャッシュファイルをnextUpdateで降順ソートするためのクラス.
     * 
     */
    private static class ByNextUpdateComparator implements Comparator<File>, Serializable {

        @Override
        public int compare(File lhs, File rhs) {
            // A null on either side compares as equal.
            if (lhs == null || rhs == null) {
                return 0;
            }

            CacheFileName file1 = new CacheFileName(lhs.getName());
            CacheFileName file2 = new CacheFileName(rhs.getName());

            // signum keeps the sign of a long difference that a plain int cast could lose, e.g.
            // 4294967296 would cast to 0 but yields 1 here; file2 minus file1 gives descending
            // order.
            return (int) Math.signum(file2.getNextUpdate() - file1.getNextUpdate());
        }
    }

    /**
     * キャッシュファイルをlastModifiedで降順にソートするためのクラス
     * 
     */
    private static class ByLastModifiedComparator implements Comparator<File>, Serializable {

        @Override
        public int compare(File lhs, File rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            // Newest lastModified first, using the same signum guard against the cast losing the
            // sign.
            return (int) Math.signum(rhs.lastModified() - lhs.lastModified());
        }
    }
}
