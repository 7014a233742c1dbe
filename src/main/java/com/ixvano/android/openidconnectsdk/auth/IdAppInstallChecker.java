/*
 * Determines whether one fixed companion package is present, which kind of build it is, and
 * whether its version code is new enough. getPackageSignatures reads the package's signers from
 * PackageManager, and getAppSignatureHash turns them into an uppercase hex SHA-256 hash.
 * getInstallType matches that hash against three fixed values to choose PRE_INSTALLED, CF or
 * NOT_INSTALLED; for the shared certificate it uses the third segment of the version name instead.
 * Each public or package-private check then compares getPackageVersionCode against a threshold for
 * that type, returning INSTALLED, NEEDUPDATE or NOT_INSTALLED. No state is kept, so every check
 * queries the package manager again.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * IDアプリのインストール状態を判定するクラスです。
 */
public class IdAppInstallChecker {
    private static final String TAG = "p";

    /**
     * IDアプリのインストール状態を示すEnumです。
     */
    public enum InstallState {
        /**
         * インストールされている。
         */
        INSTALLED,
        /**
         * インストールされていない。
         */
        NOT_INSTALLED,
        /**
         * 対象のバージョンではない為更新・アップデートが必要な状態。
         */
        NEEDUPDATE
    }

    /**
     * Internal classification derived only from the signing certificate hash; the check methods
     * combine it with the version code to produce an InstallState.
     */
    private enum InstallType {
        PRE_INSTALLED,
        CF,
        NOT_INSTALLED
    }

    /**
     * Returns null when the package has no readable signatures or hashing fails, which
     * getInstallType treats as NOT_INSTALLED.
     */
    private static String getAppSignatureHash(final Context context, final String packageName) {
        try {
            final Signature[] sigArray = getPackageSignatures(context, packageName);
            if (sigArray == null || sigArray.length == 0) {
                Logger.d("Failed to getAppSignature");
                return null;
            }
            // Signer encodings are concatenated in array order before hashing, so a package with
            // several signers yields one hash over all of them rather than one hash per signer.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (Signature sig : sigArray) {
                baos.write(sig.toByteArray());
            }
            final byte[] rawCertHash = baos.toByteArray();
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] digestSha256 = md.digest(rawCertHash);
            // Each digest byte becomes two uppercase hex digits, so the 32-byte digest gives 64
            // characters; for example byte 0x0a becomes "0A". getInstallType compares ignoring
            // case, so these uppercase digits match its lowercase constants.
            String sha256 = "";
            for (byte aDigestSha256 : digestSha256) {
                sha256 += String.format("%02X", aDigestSha256);
            }
            return sha256;
        } catch (NoSuchAlgorithmException | IOException e) {
            Logger.e(e, "Failed to getAppSignature");
        }
        return null;
    }

    /**
     * IDアプリが連携可能なバージョンかどうかをチェックします。
     * @param context アプリコンテキスト
     * @return 連携してよい結果
     */
    public static InstallState getLegacyInstallState(final Context context) {
        final InstallType type = getInstallType(context);
        if (type == InstallType.NOT_INSTALLED) {
            return InstallState.NOT_INSTALLED;
        }

        // Lookup failure yields -1, which is below every threshold here, so a classified but
        // unreadable package reports NEEDUPDATE.
        final long versionCode = getPackageVersionCode(context, "com.ixvano.android.idmanager");
        if (type == InstallType.PRE_INSTALLED) {
            // For example, a PRE_INSTALLED build with version code 48999 gets NEEDUPDATE, while
            // 49000 passes. A CF build is held to its own, larger threshold on the next branch.
            if (versionCode < 49000) {
                return InstallState.NEEDUPDATE;
            }
        } else if (type == InstallType.CF) {
            if (versionCode < 1055000) {
                return InstallState.NEEDUPDATE;
            }
        }

        // Reached only when the type met its threshold, because only PRE_INSTALLED and CF remain
        // after the NOT_INSTALLED return.
        return InstallState.INSTALLED;
    }

    /**
     * Dコネが必要なバージョン以上で連動できるかをチェック
     * @param context アプリコンテキスト
     * @return 連携可否
     */
    public static InstallState getInstallStateCheck57(final Context context) {
        final InstallType type = getInstallType(context);
        if (type == InstallType.NOT_INSTALLED) {
            return InstallState.NOT_INSTALLED;
        }

        // Same pattern as getLegacyInstallState with higher minimums: 57000 for PRE_INSTALLED,
        // 1063000 for CF.
        final long versionCode = getPackageVersionCode(context, "com.ixvano.android.idmanager");
        if (type == InstallType.PRE_INSTALLED) {
            if (versionCode < 57000) {
                return InstallState.NEEDUPDATE;
            }
        } else if (type == InstallType.CF) {
            if (versionCode < 1063000) {
                return InstallState.NEEDUPDATE;
            }
        }

        return InstallState.INSTALLED;
    }

    /**
     * Dコネが必要なバージョン以上で連動できるかをチェック
     * @param context アプリコンテキスト
     * @return 連携可否
     */
    public static InstallState getInstallStateCheck66(final Context context) {
        final InstallType type = getInstallType(context);
        if (type == InstallType.NOT_INSTALLED) {
            return InstallState.NOT_INSTALLED;
        }

        // Minimums are 66100 for PRE_INSTALLED and 1072100 for CF. For example, CF at 1072099 gets
        // NEEDUPDATE.
        final long versionCode = getPackageVersionCode(context, "com.ixvano.android.idmanager");
        if (type == InstallType.PRE_INSTALLED) {
            if (versionCode < 66100) {
                return InstallState.NEEDUPDATE;
            }
        } else if (type == InstallType.CF) {
            if (versionCode < 1072100) {
                return InstallState.NEEDUPDATE;
            }
        }

        return InstallState.INSTALLED;
    }

    /**
     * Dコネが必要なバージョン以上で連動できるかをチェック
     * @param context アプリコンテキスト
     * @return 連携可否
     */
    public static InstallState getInstallStateCheck76(final Context context) {
        final InstallType type = getInstallType(context);
        if (type == InstallType.NOT_INSTALLED) {
            return InstallState.NOT_INSTALLED;
        }

        // Minimums are 76100 for PRE_INSTALLED and 1082100 for CF.
        final long versionCode = getPackageVersionCode(context, "com.ixvano.android.idmanager");
        if (type == InstallType.PRE_INSTALLED) {
            if (versionCode < 76100) {
                return InstallState.NEEDUPDATE;
            }
        } else if (type == InstallType.CF) {
            if (versionCode < 1082100) {
                return InstallState.NEEDUPDATE;
            }
        }
        return InstallState.INSTALLED;
    }

    /**
     * Dコネが必要なバージョン以上で連動できるかをチェック
     * @param context アプリコンテキスト
     * @return 連携可否
     */
    static InstallState getIdAppInstallStateWithDontAskAgain(final Context context) {
        Logger.methodStart(TAG, "getIdAppInstallStateWithDontAskAgain", context);
        // The result is raised step by step: NOT_INSTALLED by default, then NEEDUPDATE once any
        // known signature matches, then INSTALLED only if the version clears 82100 for
        // PRE_INSTALLED or 1088100 for CF.
        InstallState result = InstallState.NOT_INSTALLED;
        final InstallType type = getInstallType(context);

        if (type != InstallType.NOT_INSTALLED) {
            result = InstallState.NEEDUPDATE;
            final long versionCode = getPackageVersionCode(context, "com.ixvano.android.idmanager");
            if ((type == InstallType.PRE_INSTALLED && versionCode >= 82100)
                    || (type == InstallType.CF && versionCode >= 1088100)) {
                result = InstallState.INSTALLED;
            }
        }
        Logger.methodEnd(TAG, "getIdAppInstallStateWithDontAskAgain", null, result);
        return result;
    }

    /**
     * Dコネが必要なバージョン以上で連動できるかをチェック
     * @param context アプリコンテキスト
     * @return 連携可否
     */
    static InstallState getVersionRpCookieIdSettingCheck(final Context context) {
        Logger.methodStartWithMessage(TAG, "getVersionRpCookieIdSettingCheck", null, context);

        InstallState result;
        final InstallType type = getInstallType(context);
        if (type == InstallType.NOT_INSTALLED) {
            result = InstallState.NOT_INSTALLED;
        } else {
            final long versionCode = getPackageVersionCode(context, "com.ixvano.android.idmanager");
            // Unlike the earlier checks, the condition is written as "at least" rather than
            // "below". For example, PRE_INSTALLED at 80100 gets INSTALLED and at 80099 gets
            // NEEDUPDATE.
            if ((type == InstallType.PRE_INSTALLED && versionCode >= 80100)
                    || (type == InstallType.CF && versionCode >= 1086100)) {
                result = InstallState.INSTALLED;
            } else {
                result = InstallState.NEEDUPDATE;
            }
        }
        Logger.methodEnd(TAG, "getVersionRpCookieIdSettingCheck", null, result);
        return result;
    }

    /**
     * Dコネのインストール状態を取得します。
     *
     * @param context コンテキスト
     * @return 連携してよい結果
     */
    public static InstallState getInstallState(final Context context) {
        // Looks only at the signature classification and ignores the version code, so this never
        // returns NEEDUPDATE.
        if (getInstallType(context) == InstallType.NOT_INSTALLED) {
            return InstallState.NOT_INSTALLED;
        }
        return InstallState.INSTALLED;
    }

    private static InstallType getInstallType(final Context context) {
        final String appHash = getAppSignatureHash(context, "com.ixvano.android.idmanager");
        if (appHash == null) {
            return InstallType.NOT_INSTALLED;
        }

        // Each known hash maps directly to a type, except the shared certificate in the last
        // branch, which needs the version name to decide.
        if (appHash.equalsIgnoreCase("32d11f653567d12134eff62dd584d0201531acd2ff56ebe42a4f814bbbe8b4d9")) {
            return InstallType.PRE_INSTALLED;
        } else if (appHash.equalsIgnoreCase("373725eda6c664b315d892faa35a26f38dd7e89d644775a1f7d4c96c51fbf60e")) {
            return InstallType.CF;
        } else if (appHash.equalsIgnoreCase("183ca68e27a2222fde2d463de7a16da3fcf1da808dfc42de1326c8f63f6194d3")) {
            // 共通の証明書の場合はバージョン名の3番目で判別する
            final String version = getPackageVersionName(context, "com.ixvano.android.idmanager");
            if (TextUtils.isEmpty(version)) {
                return InstallType.NOT_INSTALLED;
            }

            // The split is on a literal dot. For example, "1.2.3" gives third part "3", which
            // means CF, while "1.2.0" gives PRE_INSTALLED. A name such as "1.2" has too few parts
            // and counts as not installed.
            final String[] versionParts = version.split("\\.");
            // バージョンは3つあるはず
            if (versionParts.length < 3) {
                Logger.d("Failed to get versionparts");
                return InstallType.NOT_INSTALLED;
            }

            if (versionParts[2].startsWith("3")) {
                return InstallType.CF;
            } else {
                return InstallType.PRE_INSTALLED;
            }
        }
        // A package signed with any other certificate is reported as absent, even if it is
        // installed.
        return InstallType.NOT_INSTALLED;
    }

    /**
     * パッケージバージョン取得
     * @param context コンテキスト
     * @param pkgName パッケージ名
     * @return バージョンコード
     */
    public static long getPackageVersionCode(final Context context, final String pkgName) {
        // -1 is returned when the name is empty, the context is null, or the lookup throws.
        long versionCode = -1;
        if (!TextUtils.isEmpty(pkgName) && context != null) {
            try {
                final PackageInfo info;
                // From API 33 the PackageInfoFlags overload is used; older releases use the
                // int-flag overload.
                if (Build.VERSION.SDK_INT >= 33) {
                    info = context.getPackageManager().getPackageInfo(pkgName,
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
                } else {
                    info = context.getPackageManager().getPackageInfo(pkgName,
                            PackageManager.GET_META_DATA);
                }
                // From API 28 the long version code is read, which includes the major part;
                // earlier releases only have the int field.
                if (Build.VERSION.SDK_INT >= 28) {
                    versionCode = info.getLongVersionCode();
                } else {
                    versionCode = info.versionCode;
                }
            } catch (Exception e) {
                Logger.e(e, "Failed to getPackageVersionCode");
            }
        }
        return versionCode;
    }

    /**
     * パッケージバージョン取得
     * @param context コンテキスト
     * @param pkgName パッケージ名
     * @return バージョン
     */
    public static String getPackageVersionName(final Context context, final String pkgName) {
        // Null when the package is absent or the lookup fails; getInstallType treats a null or
        // empty name as NOT_INSTALLED.
        String versionName = null;
        if (!TextUtils.isEmpty(pkgName) && context != null) {
            try {
                final PackageInfo info;
                if (Build.VERSION.SDK_INT >= 33) {
                    info = context.getPackageManager().getPackageInfo(pkgName,
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
                } else {
                    info = context.getPackageManager().getPackageInfo(pkgName,
                            PackageManager.GET_META_DATA);
                }
                versionName = info.versionName;
            } catch (Exception e) {
                Logger.e(e, "Failed to getPackageVersionName");
            }
        }
        return versionName;
    }

    /**
     * パッケージの署名をSignatureの配列で取得
     *
     * @param context ApplicationContext
     * @param pkgName パッケージ名
     * @return 署名のリスト
     */
    private static Signature[] getPackageSignatures(final Context context, final String pkgName) {
        // On API 28 and later, signers come from GET_SIGNING_CERTIFICATES via
        // getApkContentsSigners; earlier releases use GET_SIGNATURES. Every failure path,
        // including a missing package or a null context throwing inside the try, ends in null.
        PackageInfo pkgInfo;
        Signature[] sigArray = null;
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                if (Build.VERSION.SDK_INT >= 33) {
                    pkgInfo = context.getPackageManager().getPackageInfo(pkgName,
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
                } else {
                    pkgInfo = context.getPackageManager().getPackageInfo(pkgName,
                            PackageManager.GET_SIGNING_CERTIFICATES);
                }
                if (pkgInfo == null) {
                    return sigArray;
                }
                final SigningInfo signInfo = pkgInfo.signingInfo;
                if (signInfo == null) {
                    return sigArray;
                }
                sigArray = signInfo.getApkContentsSigners();
                if (sigArray == null || sigArray.length <= 0) {
                    return null;
                }
            } else {
                pkgInfo = context.getPackageManager().getPackageInfo(pkgName,
                        PackageManager.GET_SIGNATURES);
                if (pkgInfo == null) {
                    return sigArray;
                }
                sigArray = pkgInfo.signatures;
                if (sigArray == null || sigArray.length <= 0) {
                    return null;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e, "Failed to getSignatures");
        } catch (Exception e) {
            Logger.e(e, "Failed to getSignatures");
        }
        return sigArray;
    }
}
