/*
 * Checks X.509 certificate revocation over OCSP on Android. A caller first runs init to give
 * OcspCache a directory, then calls verify with an https URL. verify fetches the server's
 * certificate chain and completes it with a matching root from the system trust store. Each
 * certificate is then checked against the next one as its issuer, using that certificate's own
 * OCSP responder. Requests go over HttpURLConnection, or over raw sockets raced from IPv4 and IPv6
 * threads that report into a PendingSession; answers are signature-checked, matched by serial and
 * written to the cache, with 0 meaning good or skipped, 1 revoked and 2 any other outcome.
 */
package ocsp.net;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

import org.bouncycastle.cert.X509CertificateHolder;

import digest.MessageDigestCalculator;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

import org.bouncycastle.operator.OperatorCreationException;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import errors.SslCheckException;
import errors.SslException;
import errors.SslRevokedException;
import errors.SslSuccessException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;

public class OcspVerifier {

    /**
     * Below API 28 every signature verifier is built on the provider named "BC"; from 28 on, null
     * makes verifierProviderBuilder leave the builder's default provider choice in place.
     */
    private static final String provider = (Build.VERSION.SDK_INT < 28) ? "BC" : null;

    /**
     * The socket path sends this as the User-Agent header; stripping turns every code point
     * outside 32..126 into '?', so no CR, LF or other control character can end up inside the
     * header line, and "ocsp client" is used when http.agent is unset.
     */
    private static final String userAgent = stripNonPrintable(System.getProperty("http.agent", "ocsp client"));

    /**
     * Connect and read timeouts in milliseconds, used by HttpURLConnection and also by the
     * selector wait in OcspRequestThread.connect.
     */
    private static int connectTimeout = 5000;
    private static int readTimeout = 5000;
    /**
     * Upper bound, in UTF-8 bytes, of the full GET URL (responder URL plus "/" plus encoded
     * request); anything longer is sent as POST instead.
     */
    private static int maxGetLength = 255;

    /**
     * Maps a normalized subject DN to its alias in trustStore; null means not yet loaded or the
     * last load failed, and either way loadRootCerts tries again on the next lookup.
     */
    private static HashMap<String, String> rootCertAliases = null;
    private static KeyStore trustStore = null;

    /**
     * verifyCert reads this after a failure to decide whether a GET should be retried as POST;
     * sendRequest resets it, and both sendHttpRequest and the socket threads' buildRequest set it,
     * all through this one static field.
     */
    private static int requestMethod = 0;   // 0=not sent request, 1=GET, 2=POST

    /**
     * Serializes the lazy load in loadRootCerts so only one thread fills rootCertAliases and
     * trustStore.
     */
    private static final Object rootLock = new Object();

    private static final Object sessionLock = new Object();
    /**
     * Gives each socket send a distinct id, starting at 1, which tags log lines and keys the
     * sessions map.
     */
    private static final AtomicInteger sessionCounter = new AtomicInteger();
    /**
     * Holds a PendingSession only while sendViaSockets is running for it, so completion callbacks
     * from worker threads can find the caller that is waiting; late callbacks find nothing and
     * return.
     */
    private static final ConcurrentHashMap<Integer, PendingSession> sessions = new ConcurrentHashMap<>();

    /**
     * Needs only a non-null Context, whose cache directory is handed to OcspCache; a repeated call
     * after the cache is ready returns at once, and a null context throws SslCheckException,
     * leaving the library unusable because every verify path checks isInitialized first.
     */
    public static void init(Context context) throws SslCheckException {
        Logger.log("init() start");
        if (isInitialized()) {
            Logger.log("Already initialized.");
            Logger.log("init() end");
            return;
        }
        if (context != null) {
            OcspCache.setCacheDir(context.getCacheDir());
        } else {
            Logger.log("Failed to initialize library.");
            throw new SslCheckException("Failed to initialize library.");
        }
        Logger.log("init() end");
    }

    /**
     * Initialization means exactly that OcspCache reports its cache directory as ready; no other
     * state is set up by init.
     */
    static boolean isInitialized() {
        return OcspCache.isCacheDirReady();
    }

    /**
     * The first attempt for a certificate lets sendHttpRequest or the socket threads pick GET when
     * the URL is short enough.
     */
    private static OCSPResp requestOcsp(OCSPReq ocspRequest, String targetUrl) throws SslSuccessException {
        return sendRequest(ocspRequest, targetUrl, false);
    }

    /**
     * Resetting requestMethod to 0 first keeps a failure that happens before anything is sent,
     * such as a malformed responder URL, from looking like a failed GET to verifyCert, which would
     * otherwise retry it as POST.
     */
    private static OCSPResp sendRequest(OCSPReq ocspRequest, String targetUrl, boolean postOnly) throws SslSuccessException {
        requestMethod = 0;
        URL url;
        try {
            url = new URL(targetUrl);
        } catch (MalformedURLException e) {
            Logger.log("Failed to send OCSP request. " + e.getMessage());
            throw new SslSuccessException("Failed to send OCSP request.", e);
        }
        // NetworkSecurityPolicy exists from API 23; when it forbids cleartext and the responder is
        // not https, HttpURLConnection applies that policy to plain http, so the request is
        // written by hand over sockets instead.
        if (Build.VERSION.SDK_INT > 22) { // API LEVEL 23 : M
            if (!NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() && !"https".equals(url.getProtocol())) {
                return sendViaSockets(ocspRequest, url, postOnly); // can send request by socket
            }
        }
        Logger.log("OCSP request send by HttpURLConnection");
        return sendHttpRequest(ocspRequest, targetUrl, postOnly);
    }

    /**
     * GET targets the responder URL plus "/" plus the URL-encoded Base64 of the DER request, and
     * POST sends the raw DER bytes to the bare responder URL; any status other than 200, an I/O
     * error, or a body that does not parse as an OCSP response becomes an SslSuccessException.
     */
    private static OCSPResp sendHttpRequest(OCSPReq ocspRequest, String targetUrl, boolean postOnly) throws SslSuccessException {
        byte[] encodeData;
        InputStream workInStream;
        HttpURLConnection conn = null;
        // Remembers whether this call set the thread's traffic tag, so the finally block clears
        // only a tag it set itself.
        boolean applyTrafficStat = tagThreadStats();
        try {
            String encode = encodeRequest(ocspRequest);
            // The GET URL is built even when POST ends up being used, because its byte length is
            // what decides between the two methods.
            URL url = new URL(joinUrl(targetUrl, encode));
            // For example, a responder URL of 40 bytes plus a 230-byte encoded request gives 271
            // bytes, which is over 255, so the else branch sends a POST.
            if (!postOnly && requestLength(url.toString()) <= maxGetLength) {
                requestMethod = 1;
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/ocsp-request");
                conn.setRequestProperty("Accept", "application/ocsp-response");
                conn.setConnectTimeout(connectTimeout);
                Logger.log("OCSP request connect timeout : " + conn.getConnectTimeout());
                conn.setReadTimeout(readTimeout);
                Logger.log("OCSP request read timeout : " + conn.getReadTimeout());
                Logger.log("Send OCSP GET request.");
                conn.connect();
            } else {
                requestMethod = 2;
                // POST goes to targetUrl as given, without the encoded request appended to the
                // path.
                conn = (HttpURLConnection) new URL(targetUrl).openConnection();
                conn.setRequestProperty("Content-Type", "application/ocsp-request");
                conn.setRequestProperty("Accept", "application/ocsp-response");
                conn.setDoOutput(true);
                conn.setConnectTimeout(connectTimeout);
                Logger.log("OCSP request connect timeout : " + conn.getConnectTimeout());
                conn.setReadTimeout(readTimeout);
                Logger.log("OCSP request read timeout : " + conn.getReadTimeout());
                Logger.log("Send OCSP POST request.");
                DataOutputStream wr = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
                wr.write(ocspRequest.getEncoded());
                wr.flush();
                wr.close();
            }
            Logger.log("OCSP response responseCode : " + conn.getResponseCode());
            Logger.log("OCSP response Content-Length : " + conn.getContentLength());
            Logger.log("OCSP response Content-Type : " + conn.getContentType());
            // The response code is read only after the request has gone out; for GET, connect()
            // alone does not send the body-less request any differently, and getResponseCode is
            // what completes the exchange.
            if (conn.getResponseCode() != 200) {
                Logger.log("Failed to send OCSP request. response code : " + conn.getResponseCode());
                throw new SslSuccessException("Failed to send OCSP request. response code : " + conn.getResponseCode());
            }
            workInStream = conn.getInputStream();
            ByteArrayOutputStream datas = new ByteArrayOutputStream();
            // Reads the whole body in 8192-byte chunks until read returns -1, so a missing or
            // wrong Content-Length does not truncate it.
            while (true) {
                byte[] readBuffer = new byte[8192];
                int readLength = workInStream.read(readBuffer);
                if (readLength < 0) {
                    break;
                }
                datas.write(readBuffer, 0, readLength);
            }
            workInStream.close();
            encodeData = datas.toByteArray();
            // The OCSPResp constructor parses the DER bytes; malformed data surfaces as an
            // IOException and is reported below as a send failure.
            OCSPResp ocspResponse = new OCSPResp(encodeData);
            Logger.log("OCSP response status : " + ocspResponse.getStatus());
            return ocspResponse;
        } catch (IOException e) {
            Logger.log("Failed to send OCSP request. " + e.getMessage());
            throw new SslSuccessException("Failed to send OCSP request.", e);
        } catch (IndexOutOfBoundsException e) {
            Logger.log("Failed to send OCSP request. " + e.getMessage());
            throw new SslSuccessException("Failed to send OCSP request.", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (applyTrafficStat) {
                clearTagStats();
            }
        }
    }

    /**
     * Sets tag 0 only when the thread has no tag (-1) and returns true only in that case, so a tag
     * the calling code set itself is left in place; clearTagStats must be paired with a true
     * result.
     */
    private static boolean tagThreadStats() {
        if (Build.VERSION.SDK_INT > 14) {
            if (TrafficStats.getThreadStatsTag() == -1) {
                TrafficStats.setThreadStatsTag(0);
                return true;
            }
        }
        return false;
    }

    private static String stripNonPrintable(String str) {
        int length = str.length();
        for (int offset = 0; offset < length; ) {
            int codePoint = str.codePointAt(offset);
            if (codePoint <= 31 || codePoint >= 127) {
                StringBuilder result = new StringBuilder();
                result.append(str, 0, offset);
                int offset2 = offset;
                while (offset2 < length) {
                    int codePoint2 = str.codePointAt(offset2);
                    result.appendCodePoint((codePoint2 <= 31 || codePoint2 >= 127) ? 63 : codePoint2);
                    offset2 += Character.charCount(codePoint2);
                }
                return result.toString();
            }
            offset += Character.charCount(codePoint);
        }
        return str;
    }

    /**
     * Decides one certificate's status in this order: initialization check, the cache when
     * useCache is set and a key can be built, responder URL from the certificate, then request,
     * send and response check. A cache status of 0 or 1 is returned as is, and no responder URL is
     * treated as good (0). On an SslException, flag 2 keeps result at 0; otherwise a failed GET is
     * retried once as POST, and any other failure is rethrown.
     */
    @Deprecated
    private static int verifyCert(X509Certificate target, X509Certificate issuer, boolean useCache, int flag) throws SslCheckException, SslSuccessException, SslRevokedException {
        OCSPResp ocspResponse;
        int result = 0;
        Logger.log("verifyCert() start");
        Logger.log("Issuer : " + issuer.getSubjectX500Principal().getName());
        Logger.log("Target : " + target.getSubjectX500Principal().getName());
        Logger.log("Target serial : " + target.getSerialNumber().toString(16));
        Logger.log("useCache : " + useCache);
        if (!isInitialized()) {
            Logger.log("OcspUtil has not been initialized.");
            throw new SslCheckException("OcspUtil has not been initialized.");
        }
        String cacheKey = OcspCache.buildCacheKey(target);
        if (useCache && cacheKey != null) {
            int cacheCheckResult = OcspCache.getCacheStatus(cacheKey);
            if (cacheCheckResult == 0) {
                Logger.log("verifyCert() end");
                return 0;
            } else if (cacheCheckResult == 1) {
                Logger.log("verifyCert() end");
                return 1;
            } else {
                Logger.log("No valid cache found.");
            }
        }
        String ocspResponderUrl = getOcspResponderUrl(target);
        if (ocspResponderUrl == null) {
            Logger.log("No OCSP responder URL. Skip verify.");
            Logger.log("verifyCert() end");
            return 0;
        }
        Logger.log("OCSP responder URL : " + ocspResponderUrl);
        OCSPReq ocspRequest = null;
        try {
            ocspRequest = createRequest(target, issuer);
            ocspResponse = requestOcsp(ocspRequest, ocspResponderUrl);
            result = checkResponse(ocspResponse, issuer.getPublicKey(), target.getSerialNumber().toString(16), cacheKey);
        } catch (SslException e) {
            // Flag 2 is the ignore-errors policy; with it the failure is only logged and the
            // method falls through to return the initial result of 0.
            if (flag != 2) {
                // requestMethod 1 means the last request went out as GET, whether over
                // HttpURLConnection or the socket threads, so the same request is sent once more
                // with postOnly forcing POST; a failure of that second attempt propagates without
                // a further retry.
                if (requestMethod == 1) {
                    Logger.log("Resend request (change method from GET to POST)");
                    if (ocspRequest == null) {
                        throw e;
                    }
                    ocspResponse = sendRequest(ocspRequest, ocspResponderUrl, true);
                    return checkResponse(ocspResponse, issuer.getPublicKey(), target.getSerialNumber().toString(16), cacheKey);
                } else {
                    throw e;
                }
            } else {
                Logger.log("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
            }
        }
        Logger.log("verifyCert() end");
        return result;
    }

    /**
     * Only policy 2 is accepted when hasPolicy is true. Duplicate entries are dropped while
     * keeping order, then buildChain appends a trusted root; if none is found the method returns 2
     * without sending any request. Otherwise each certificate is checked against the next one as
     * its issuer, stopping at the first non-zero status, so the root itself is never checked. For
     * example, [leaf, intermediate] plus a root means leaf against intermediate, then intermediate
     * against root.
     */
    private static int verifyChain(java.security.cert.Certificate[] chain, String hostname, boolean useCache, int policy, boolean hasPolicy) throws SslCheckException, SslSuccessException, SslRevokedException {
        String result;
        Logger.log("verifyCert(chain) start");
        Logger.log("useCache : " + useCache);
        if (hasPolicy) {
            Logger.log("flag : " + policy);
        }
        // Stays 2 only when no trusted root could be found; otherwise it is replaced by the status
        // of the last certificate checked.
        int status = 2;
        if (!hasPolicy || policy == 2) {
            if (!isInitialized()) {
                Logger.log("OcspUtil has not been initialized.");
                throw new SslCheckException("OcspUtil has not been initialized.");
            } else if (chain == null || chain.length == 0) {
                Logger.log("Certificate chain is null or length 0.");
                throw new SslCheckException("Certificate chain is null or length 0.");
            } else {
                Set<java.security.cert.Certificate> inputCerts = new LinkedHashSet<>(Arrays.asList(chain));
                List<X509Certificate> certs = buildChain(inputCerts.toArray(new java.security.cert.Certificate[0]));
                if (certs == null) {
                    result = "Failed to generate certificate chain.";
                } else {
                    int index = 0;
                    int certStatus = 0;
                    // certs always holds at least a certificate and its root when non-null, so at
                    // least one pair is checked.
                    while (index < certs.size() - 1 && certStatus == 0) {
                        certStatus = verifyCert(certs.get(index), certs.get(index + 1), useCache, policy);
                        index++;
                    }
                    status = certStatus;
                    result = "verifyCert(chain) end";
                }
                Logger.log(result);
                return status;
            }
        } else {
            Logger.log("Incorrect flag parameter.");
            throw new SslCheckException("Incorrect flag parameter.");
        }
    }

    /**
     * Public entry point with no policy, so every network or response error propagates to the
     * caller instead of being ignored.
     */
    public static int verify(String targetUrl, boolean useCache) throws SslCheckException, SslSuccessException, SslRevokedException {
        return verifyUrl(targetUrl, useCache, 0, false);
    }

    /**
     * Non-https URLs return 0 without any check. Fetching the server's chain can itself fail with
     * the platform's own revocation error: on API 24 and later such a cause anywhere in the
     * exception chain yields 1. Other fetch failures and an empty chain return 0 under policy 2
     * and throw otherwise, and a malformed URL becomes SslCheckException.
     */
    private static int verifyUrl(String targetUrl, boolean useCache, int policy, boolean hasPolicy) throws SslCheckException, SslSuccessException, SslRevokedException {
        java.security.cert.Certificate[] chain;
        Logger.log("verifyUrl() start");
        Logger.log("Target URL : " + targetUrl);
        Logger.log("useCache : " + useCache);
        if (hasPolicy) {
            Logger.log("flag : " + policy);
        }
        if (hasPolicy && policy != 2) {
            Logger.log("Incorrect flag parameter.");
            throw new SslCheckException("Incorrect flag parameter.");
        } else if (!isInitialized()) {
            Logger.log("OcspUtil has not been initialized.");
            throw new SslCheckException("OcspUtil has not been initialized.");
        } else {
            try {
                URL targetUrlObj = new URL(targetUrl);
                if (!targetUrlObj.getProtocol().equals("https")) {
                    Logger.log("Target protocol is " + targetUrlObj.getProtocol() + ". Skip verify.");
                    return 0;
                }
                try {
                    chain = getServerCertificates(targetUrlObj);
                } catch (SslSuccessException e) {
                    // CertificateRevokedException is only looked for from API 24 on; below that,
                    // or when it is not among the causes, the failure is handled like any other
                    // fetch error.
                    if (Build.VERSION.SDK_INT < 24 || !ExceptionCauses.hasCauseOfType(e, CertificateRevokedException.class)) {
                        if (policy != 2) {
                            throw e;
                        }
                        Logger.log("Failed to get server certificates.");
                        Logger.log("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                        return 0;
                    }
                    Logger.log("CertificateRevokedException. " + e.getMessage());
                    return 1;
                }
                if (chain == null || chain.length == 0) {
                    Logger.log("Failed to get server certificates. (chain is null or length 0)");
                    if (policy != 2) {
                        throw new SslSuccessException("Failed to get server certificates. (chain is null or length 0)");
                    }
                    Logger.log("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                    return 0;
                }
                int result = verifyChain(chain, targetUrlObj.getHost(), useCache, policy, hasPolicy);
                Logger.log("verifyUrl() end");
                return result;
            } catch (MalformedURLException e) {
                Logger.log("URL is malformed. " + e.getMessage());
                throw new SslCheckException("URL is malformed.", e);
            }
        }
    }

    /**
     * Accepts the response only if it is SUCCESSFUL, its signature checks out, and it holds a
     * single answer whose serial matches the target. GOOD returns 0 and Revoked returns 1, both
     * written to the cache with thisUpdate and nextUpdate, while any other status returns 2 and is
     * not cached.
     */
    private static int checkResponse(OCSPResp response, PublicKey publicKey, String targetSerial, String cacheKey) throws SslRevokedException {
        // Every failure in this method, including signature and parsing errors, is thrown as
        // SslRevokedException.
        if (response.getStatus() == OCSPResp.SUCCESSFUL) {
            try {
                BasicOCSPResp ocspBasicResponse = (BasicOCSPResp) response.getResponseObject();
                X509CertificateHolder[] certHolders = ocspBasicResponse.getCerts();
                boolean validSignature = false;
                // When the response embeds certificates, the first one that is an authorized
                // responder and whose key verifies the signature is enough; without embedded
                // certificates the issuer's own key must have signed the response.
                if (certHolders.length != 0) {
                    for (X509CertificateHolder certHolder : certHolders) {
                        if (isAuthorizedResponder(certHolder, publicKey) && ocspBasicResponse.isSignatureValid(verifierProviderBuilder().build(certHolder))) {
                            validSignature = true;
                            break;
                        }
                    }
                } else if (ocspBasicResponse.isSignatureValid(verifierProviderBuilder().build(publicKey))) {
                    validSignature = true;
                }
                if (!validSignature) {
                    Logger.log("OCSP response signature is incorrect.");
                    throw new SslRevokedException("OCSP response signature is incorrect.");
                }
                SingleResp[] responses = ocspBasicResponse.getResponses();
                if (responses == null || responses.length == 0) {
                    Logger.log("No OCSP response found.");
                    throw new SslRevokedException("No OCSP response found.");
                }
                SingleResp singleResp = null;
                // With several answers, the first whose serial in hex equals targetSerial is used;
                // both sides come from BigInteger.toString(16), so serial 255 compares as "ff"
                // against "ff".
                if (responses.length != 1) {
                    Logger.log("Number of OCSP responses : " + responses.length);
                    for (SingleResp candidate : responses) {
                        if (targetSerial.equals(candidate.getCertID().getSerialNumber().toString(16))) {
                            singleResp = candidate;
                            break;
                        }
                    }
                    if (singleResp == null) {
                        Logger.log("No valid OCSP response found.");
                        throw new SslRevokedException("No valid OCSP response found.");
                    }
                } else {
                    // A lone answer must still be for the target serial, so a responder answering
                    // about a different certificate is rejected rather than trusted.
                    singleResp = responses[0];
                    if (!targetSerial.equals(singleResp.getCertID().getSerialNumber().toString(16))) {
                        Logger.log("No valid OCSP response found.");
                        throw new SslRevokedException("No valid OCSP response found.");
                    }
                }
                Logger.log("OCSP response target certificate serial number : " + singleResp.getCertID().getSerialNumber().toString(16));
                Date thisUpdate = singleResp.getThisUpdate();
                Logger.log("thisUpdate : " + thisUpdate.toString());
                Date nextUpdate = singleResp.getNextUpdate();
                if (nextUpdate != null) {
                    Logger.log("nextUpdate : " + nextUpdate.toString());
                } else {
                    Logger.log("nextUpdate : not set");
                }
                // An answer whose nextUpdate has passed no longer tells the current status.
                if (nextUpdate != null && nextUpdate.before(new Date())) {
                    Logger.log("OCSP response is out of date.");
                    throw new SslRevokedException("OCSP response is out of date.");
                }
                if (singleResp.getCertStatus() == CertificateStatus.GOOD) {
                    Logger.log("OCSP status : GOOD");
                    OcspCache.createCacheFile(cacheKey, 0, thisUpdate, nextUpdate);
                    return 0;
                } else if (singleResp.getCertStatus() instanceof RevokedStatus) {
                    Logger.log("OCSP status : Revoked");
                    OcspCache.createCacheFile(cacheKey, 1, thisUpdate, nextUpdate);
                    return 1;
                } else {
                    Logger.log("OCSP status : " + singleResp.getCertStatus());
                    // Any status that is neither GOOD nor Revoked (for example unknown) returns 2
                    // and leaves the cache untouched, so the next call asks the responder again.
                    return 2;
                }
            } catch (CertificateException | OperatorCreationException e) {
                Logger.log("Failed to validate OCSP response signature. " + e.getMessage());
                throw new SslRevokedException("Failed to validate OCSP response signature.", e);
            } catch (OCSPException e) {
                Logger.log("OCSP response is not valid or signature validation failed. " + e.getMessage());
                throw new SslRevokedException("OCSP response is not valid or signature validation failed.", e);
            }
        } else {
            Logger.log("OCSP response exception found. Status : " + response.getStatus());
            throw new SslRevokedException("OCSP response exception found. Status : " + response.getStatus());
        }
    }

    /**
     * A new builder is returned on every call, so the provider set here never carries over between
     * signature checks.
     */
    private static JcaContentVerifierProviderBuilder verifierProviderBuilder() {
        JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
        return provider == null ? builder : builder.setProvider(provider);
    }

    /**
     * Uses the same API guard as tagThreadStats, so a tag is only cleared on versions where it
     * could have been set.
     */
    private static void clearTagStats() {
        if (Build.VERSION.SDK_INT > 14) {
            TrafficStats.clearThreadStatsTag();
        }
    }

    /**
     * Returns true at once when the responder certificate carries the issuer's own public key.
     * Otherwise the responder must list the OCSP-signing extended key usage, be signed by the
     * issuer's key and be within its validity period at this moment. Any parse, verify or validity
     * exception is logged and yields false, never an error.
     */
    private static boolean isAuthorizedResponder(X509CertificateHolder certHolder, PublicKey issuerKey) {
        try {
            X509Certificate responder = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certHolder.getEncoded()));
            if (Arrays.equals(responder.getPublicKey().getEncoded(), issuerKey.getEncoded())) {
                return true;
            }
            List<String> usages = responder.getExtendedKeyUsage();
            if (usages == null || !usages.contains("1.3.6.1.5.5.7.3.9")) { // id-kp-OCSPSigning
                return false;
            }
            responder.verify(issuerKey);
            responder.checkValidity();
            return true;
        } catch (Exception e) {
            Logger.log("OCSP responder certificate is not authorized. " + e.getMessage());
            return false;
        }
    }

    /**
     * Shared by sendHttpRequest and the socket threads' buildRequest, which both use the result
     * only for the GET path and for the URL length test.
     */
    private static String encodeRequest(OCSPReq ocspRequest) throws IOException {
        // NO_WRAP keeps line breaks out of the URL. URL encoding then escapes '+', '/' and '=', for
        // example '/' becomes "%2F", so the request stays one path segment.
        byte[] bData = Base64.encode(ocspRequest.getEncoded(), Base64.NO_WRAP);
        return URLEncoder.encode(new String(bData, Charset.forName("UTF-8")), "UTF-8");
    }

    /**
     * Loads once under rootLock: AndroidCAStore from API 14, otherwise a BKS file from
     * javax.net.ssl.trustStore or the system default path. Each alias is keyed by its subject DN
     * after the same replaceAll that findRootCertificate applies, which turns any non-backslash
     * character followed by a comma and spaces into a single comma, so both sides normalize alike.
     */
    private static void loadRootCerts() {
        synchronized (rootLock) {
            if (rootCertAliases == null) {
                rootCertAliases = new HashMap<>();
                try {
                    if (Build.VERSION.SDK_INT >= 14) {
                        trustStore = KeyStore.getInstance("AndroidCAStore");
                        trustStore.load(null, null);
                    } else {
                        trustStore = KeyStore.getInstance("BKS");
                        String path = System.getProperty("javax.net.ssl.trustStore");
                        if (path == null) {
                            Logger.log("TrustStore path not found. set default.");
                            path = "/system/etc/security/cacerts.bks";
                        }
                        Logger.log("TrustStore path : " + path);
                        trustStore.load(new FileInputStream(path), null);
                    }
                    Enumeration<String> aliases = trustStore.aliases();
                    String msg = "Load root certificate list ...";
                    // The log message trails the map by one iteration: the header is logged first,
                    // then each subject on the following pass, and the last subject is logged just
                    // before the return.
                    while (true) {
                        Logger.log(msg);
                        if (!aliases.hasMoreElements()) {
                            // This return, reached when all aliases are read, is the only way out
                            // that keeps the filled map; it skips the reset to null below.
                            return;
                        }
                        String alias = aliases.nextElement();
                        String subject = ((X509Certificate) trustStore.getCertificate(alias)).getSubjectX500Principal().getName().replaceAll("[^\\\\], +", ",");
                        rootCertAliases.put(subject, alias);
                        msg = "  " + subject;
                    }
                } catch (KeyStoreException e) {
                    Logger.log("Failed to get root certificate. KeyStoreException : " + e.getMessage());
                } catch (CertificateException e) {
                    Logger.log("Failed to get root certificate. CertificateException : " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    Logger.log("Failed to get root certificate. NoSuchAlgorithmException : " + e.getMessage());
                } catch (IOException e) {
                    Logger.log("Failed to get root certificate. IOException : " + e.getMessage());
                }
                // Reached only after a caught exception, so a partial map is thrown away and the
                // next lookup starts the load again.
                rootCertAliases = null;
            }
        }
    }

    /**
     * The certificate ID hashes the issuer's name and key with SHA-1 and pairs them with the
     * target serial; the request carries no nonce or other extensions. Any exception becomes
     * SslSuccessException, which verifyCert treats like a send failure.
     */
    private static OCSPReq createRequest(X509Certificate target, X509Certificate issuer) throws SslSuccessException {
        try {
            OCSPReqBuilder requestBuilder = new OCSPReqBuilder();
            requestBuilder.addRequest(new CertificateID(new MessageDigestCalculator(MessageDigest.getInstance("SHA1")), new X509CertificateHolder(issuer.getEncoded()), target.getSerialNumber()));
            return requestBuilder.build();
        } catch (Exception e) {
            Logger.log("Failed to generate OCSP request. " + e.getMessage());
            throw new SslSuccessException("Failed to generate OCSP request. ", e);
        }
    }

    /**
     * Avoids a doubled slash: "a/" plus "b" gives "a/b", and "a" plus "b" also gives "a/b".
     */
    private static String joinUrl(String parent, String child) {
        if (parent.endsWith("/")) {
            return parent + child;
        }
        return parent + "/" + child;
    }

    /**
     * Counts UTF-8 bytes rather than characters; for the URL-encoded Base64 part these are the
     * same, since it is pure ASCII. An empty or null URL throws IOException, which callers report
     * as a send failure.
     */
    private static int requestLength(String url) throws IOException {
        if (url == null || url.length() == 0) {
            throw new IOException("Failed to encode OCSP request.");
        }
        int length = url.getBytes(Charset.forName("UTF-8")).length;
        Logger.log("OCSPRequestByte:" + length);
        return length;
    }

    /**
     * getExtensionValue returns the extension wrapped in an OCTET STRING, so it is unwrapped
     * before the inner bytes are parsed as the access information sequence. The first URI entry
     * whose method is id-ad-ocsp wins. Null comes back when the extension is missing, unreadable
     * or has no such entry, and verifyCert then skips the check with status 0.
     */
    private static String getOcspResponderUrl(X509Certificate certificate) {
        AuthorityInformationAccess authorityInfoAccess;
        String errMessage;
        byte[] ext = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (ext == null) {
            errMessage = "Certificate doesn't have authority information access points.";
        } else {
            errMessage = "Cannot read authority information access points.";
            try {
                byte[] octets = ((DEROctetString) new ASN1InputStream(ext).readObject()).getOctets();
                authorityInfoAccess = AuthorityInformationAccess.getInstance(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(octets)));
            } catch (IOException e) {
                Logger.log(errMessage);
                return null;
            }
            for (AccessDescription description : authorityInfoAccess.getAccessDescriptions()) {
                GeneralName name = description.getAccessLocation();
                if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    String oid = description.getAccessMethod().getId();
                    if (X509ObjectIdentifiers.id_ad_ocsp.getId().equals(oid)) {
                        return DERIA5String.getInstance(name.getName()).getString();
                    }
                }
            }
            errMessage = "Cannot find OCSP responder URL from certificate.";
        }
        Logger.log(errMessage);
        return null;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Matches only by the normalized issuer DN against the trust store's subjects, with no key or
     * signature comparison; returns null when roots could not be loaded or no subject matches.
     */
    private static X509Certificate findRootCertificate(X509Certificate certificate) {
        String name = certificate.getIssuerX500Principal().getName().replaceAll("[^\\\\], +", ",");
        loadRootCerts();
        HashMap<String, String> aliases = rootCertAliases;
        if (aliases != null && trustStore != null) {
            try {
                String alias = aliases.get(name);
                if (alias != null) {
                    return (X509Certificate) trustStore.getCertificate(alias);
                }
                return null;
            } catch (KeyStoreException e) {
                Logger.log("Failed to get root certificate. KeyStoreException : " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Redirects are turned off so the certificates come from the host named in the URL. Any I/O or
     * handshake failure is wrapped with its cause kept, which lets verifyUrl look for
     * CertificateRevokedException among the causes.
     */
    private static java.security.cert.Certificate[] getServerCertificates(URL url) throws SslSuccessException {
        HttpsURLConnection conn = null;
        boolean applyTrafficStat = tagThreadStats();
        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(connectTimeout);
            Logger.log("Get server certificates connect timeout : " + conn.getConnectTimeout());
            conn.setReadTimeout(readTimeout);
            Logger.log("Get server certificates read timeout : " + conn.getReadTimeout());
            Logger.log("Connect to server to get certificates. (HttpsURLConnection)");
            conn.connect();
            if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
                conn.getResponseCode();
            }
            return conn.getServerCertificates();
        } catch (IOException e) {
            Logger.log("Failed to get server certificates. " + e.getMessage());
            throw new SslSuccessException("Failed to get server certificates.", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (applyTrafficStat) {
                clearTagStats();
            }
        }
    }

    /**
     * incrementAndGet makes the first id 1, and ids are unique across threads.
     */
    private static int nextSessionId() {
        return sessionCounter.incrementAndGet();
    }

    private static String sessionTag(int sessionId) {
        return "(sessionId:" + sessionId + ") ";
    }

    /**
     * Resolves the host, then starts one thread for the first usable IPv4 address and one for the
     * first usable IPv6 address, and waits up to 10 seconds for the first response or for every
     * thread to report. It then interrupts both threads, returns the response if one arrived,
     * throws the stored error otherwise, and fails generically when neither is set.
     */
    private static OCSPResp sendViaSockets(OCSPReq ocspRequest, URL url, boolean postOnly) throws SslSuccessException {
        int sessionId = nextSessionId();
        Logger.log(sessionTag(sessionId) + "OCSP socket start.");
        PendingSession pendingSession = new PendingSession();
        // The session must be registered before any thread starts, or an early callback would find
        // no entry and its result would be lost.
        synchronized (sessions) {
            sessions.put(sessionId, pendingSession);
        }
        try {
            // Each callback decrements pending, keeps the first non-null response and overwrites
            // error. It wakes the waiter when a response arrives or when every thread has
            // reported. For example, IPv4 failing first takes pending from 2 to 1 with no wakeup;
            // IPv6 then succeeding takes it to 0, stores the response and wakes the waiter.
            OcspRequestThread.CompletionListener listener = new OcspRequestThread.CompletionListener() {
                @Override
                public void onComplete(int sessionId, OCSPResp response, SslSuccessException error) {
                    Logger.log(OcspVerifier.sessionTag(sessionId) + "onComplete");
                    PendingSession session;
                    synchronized (sessions) {
                        session = sessions.get(sessionId);
                    }
                    if (session == null) {
                        Logger.log(OcspVerifier.sessionTag(sessionId) + "Not found session.");
                        return;
                    }
                    synchronized (session.lock) {
                        session.pending--;
                        // A late error from the other thread, such as its interrupt, keeps the
                        // response already delivered.
                        if (session.response == null) {
                            session.response = response;
                        }
                        session.error = error;
                        if (response != null || session.pending <= 0) {
                            Logger.log(OcspVerifier.sessionTag(sessionId) + "Received OCSP response.");
                            session.lock.notify();
                        } else if (error != null) {
                            Logger.log(OcspVerifier.sessionTag(sessionId) + "Received error. " + error.getMessage());
                        }
                    }
                }
            };
            InetAddress[] addrArray = InetAddress.getAllByName(url.getHost());
            Thread ipv4Thread = null;
            Thread ipv6Thread = null;
            for (InetAddress address : addrArray) {
                // Link-local, loopback, wildcard and multicast addresses are skipped, so a host
                // resolving only to those ends as an unknown-host failure.
                if (!address.isLinkLocalAddress() && !address.isLoopbackAddress() && !address.isAnyLocalAddress() && !address.isMulticastAddress()) {
                    if (ipv4Thread == null && (address instanceof Inet4Address)) {
                        Logger.log(sessionTag(sessionId) + "Found IPv4 address. " + address.toString());
                        ipv4Thread = new OcspRequestThread(sessionId, ocspRequest, url, address, postOnly, listener);
                        // pending counts the threads before any starts, so the first failure
                        // cannot bring it to zero while another thread is still running.
                        pendingSession.pending++;
                    } else if (ipv6Thread != null || !(address instanceof Inet6Address)) {
                        continue;
                    } else {
                        Logger.log(sessionTag(sessionId) + "Found IPv6 address. " + address.toString());
                        ipv6Thread = new OcspRequestThread(sessionId, ocspRequest, url, address, postOnly, listener);
                        pendingSession.pending++;
                    }
                }
            }
            if (ipv4Thread == null && ipv6Thread == null) {
                Logger.log(sessionTag(sessionId) + "Failed to send OCSP request. unknown host.");
                throw new SslSuccessException("Failed to send OCSP request. unknown host");
            }
            // Both threads are started while this thread holds the lock that onComplete also
            // needs, so no notify can fire before wait releases the lock and a fast result cannot
            // be missed.
            synchronized (pendingSession.lock) {
                if (ipv4Thread != null) {
                    ipv4Thread.start();
                }
                if (ipv6Thread != null) {
                    ipv6Thread.start();
                }
                Logger.log(sessionTag(sessionId) + "Wait to send OCSP request.");
                // Returns on notify, on the 10000 ms timeout or spuriously; in every case the
                // threads are then interrupted, and their connect and write loops check
                // Thread.interrupted.
                pendingSession.lock.wait(10000);
                if (ipv4Thread != null) {
                    ipv4Thread.interrupt();
                }
                if (ipv6Thread != null) {
                    ipv6Thread.interrupt();
                }
            }
            Logger.log(sessionTag(sessionId) + "OCSP socket end.");
            if (pendingSession.response != null) {
                return pendingSession.response;
            }
            if (pendingSession.error != null) {
                Logger.log(sessionTag(sessionId) + "Failed to send OCSP request. " + pendingSession.error);
                // Only reached with no response, so this is the error from whichever thread
                // reported last.
                throw pendingSession.error;
            }
        } catch (UnknownHostException e) {
            Logger.log(sessionTag(sessionId) + "Failed to send OCSP request. " + e.getMessage());
            throw new SslSuccessException("Failed to send OCSP request. " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.log(sessionTag(sessionId) + "Failed to send OCSP request. " + e.getMessage());
            throw new SslSuccessException("Failed to send OCSP request. " + e.getMessage());
        } finally {
            // Removing the entry makes any callback that comes after this point log "Not found
            // session" and return without touching the old PendingSession.
            synchronized (sessions) {
                sessions.remove(sessionId);
                Logger.log(sessionTag(sessionId) + "Remove session.");
            }
        }
        // Reached when the wait ended with neither a response nor an error, for example when it
        // timed out before any thread reported.
        Logger.log(sessionTag(sessionId) + "Failed to send OCSP request.");
        throw new SslSuccessException("Failed to send OCSP request.");
    }

    /**
     * Walks the certificates in the given order, adding each one and stopping at the first whose
     * issuer name matches a trusted root; that root is appended and anything after the match is
     * dropped. For example, for [leaf, intermediate, serverRoot], if the intermediate's issuer is
     * in the store, the result is [leaf, intermediate, storeRoot]. Null means no issuer matched.
     */
    static List<X509Certificate> buildChain(java.security.cert.Certificate[] certificates) {
        List<X509Certificate> chain = new ArrayList<>();
        for (java.security.cert.Certificate certificate : certificates) {
            X509Certificate x509cert = (X509Certificate) certificate;
            chain.add(x509cert);
            X509Certificate rootCert = findRootCertificate(x509cert);
            if (rootCert != null) {
                Logger.log("Root certificate found. DN : " + rootCert.getSubjectX500Principal().getName());
                chain.add(rootCert);
                return chain;
            }
        }
        return null;
    }

    /**
     * Each instance handles one address. It writes HTTP/1.1 by hand over a non-blocking
     * SocketChannel, follows up to 20 redirects, and reports its outcome once through the
     * listener. A throwable other than IOException is rethrown without a callback, which leaves
     * the waiting caller to its timeout.
     */
    private static class OcspRequestThread extends Thread {
        private InetAddress address;
        private boolean forcePost;
        private OCSPReq request;
        /**
         * Holds the current target parts; parseUrl replaces them on each redirect, while the
         * connection address stays the one given to the constructor.
         */
        private RequestTarget session = new RequestTarget();
        private CompletionListener listener;
        private int sessionId;

        public OcspRequestThread(int sessionId, OCSPReq ocspRequest, URL url, InetAddress address, boolean postOnly, CompletionListener completionListener) {
            this.request = ocspRequest;
            this.address = address;
            this.forcePost = postOnly;
            this.listener = completionListener;
            this.sessionId = sessionId;
            parseUrl(url);
        }

        /**
         * In every call made by the thread, exactly one of response and error is non-null.
         */
        private interface CompletionListener {
            void onComplete(int sessionId, OCSPResp response, SslSuccessException error);
        }

        /**
         * hasPath is false only when the URL had an empty path, in which case path is "/" and GET
         * builds "/" plus the encoded request directly.
         */
        private static class RequestTarget {
            boolean hasPath;
            private String path;
            private int port;
            private URL url;
            private String urlString;

            private RequestTarget() {
            }
        }

        private static class RequestBuffer extends ByteArrayOutputStream {
            private RequestBuffer() {
            }

            /**
             * Encodes with the platform default charset through String.getBytes().
             */
            public void writeString(String data) throws IOException {
                write(data.getBytes());
            }
        }

        /**
         * A URL without an explicit port always gets 80, whatever its scheme. An empty path
         * becomes "/" with hasPath false; any query string is not kept, since only getPath is
         * read.
         */
        private void parseUrl(URL url) {
            this.session.url = url;
            this.session.urlString = this.session.url.toString();
            this.session.port = this.session.url.getPort();
            if (this.session.port == -1) {
                this.session.port = 80;
            }
            this.session.path = this.session.url.getPath();
            if (this.session.path == null || this.session.path.equals("")) {
                this.session.path = "/";
                this.session.hasPath = false;
                return;
            }
            this.session.hasPath = true;
        }

        /**
         * Starts a non-blocking connect and waits up to connectTimeout milliseconds for the
         * channel to become connectable. No ready key (a timeout), an interrupt or a false
         * finishConnect all close the channel and throw IOException. On success the channel is
         * returned still in non-blocking mode, and the selector used for the wait is closed.
         */
        private SocketChannel connect() throws IOException {
            Logger.log(OcspVerifier.sessionTag(this.sessionId) + "connect() start. [" + this.address.toString() + "]");
            Selector selector = Selector.open();
            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(this.address, this.session.port));
            channel.register(selector, SelectionKey.OP_CONNECT);
            selector.select(OcspVerifier.connectTimeout);
            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
            while (true) {
                if (!it.hasNext() || Thread.interrupted()) {
                    channel.close();
                    selector.close();
                    Logger.log(OcspVerifier.sessionTag(this.sessionId) + "connect() failed. [" + this.address.toString() + "]");
                    throw new IOException("connect failed.");
                }
                SelectionKey key = it.next();
                it.remove();
                if (key.isConnectable()) {
                    boolean ret = channel.finishConnect();
                    if (ret) {
                        break;
                    } else {
                        channel.close();
                        selector.close();
                        Logger.log(OcspVerifier.sessionTag(this.sessionId) + "connect() failed. [" + this.address.toString() + "]");
                        throw new IOException("connect failed.");
                    }
                }
            }
            Logger.log(OcspVerifier.sessionTag(this.sessionId) + "connect() end. [" + this.address.toString() + "]");
            selector.close();
            return channel;
        }

        /**
         * Chooses the method again for the current, possibly redirected, URL: POST when forced or
         * when the joined GET URL is over maxGetLength. POST sends the DER bytes with a
         * Content-Length; GET trims one trailing slash from the path before appending "/" and the
         * encoded request, so "/ocsp/" gives "/ocsp/ENC". The chosen method is written to
         * requestMethod for verifyCert's retry decision.
         */
        private RequestBuffer buildRequest() throws IOException {
            RequestBuffer buffer = new RequestBuffer();
            try {
                String encoded = OcspVerifier.encodeRequest(this.request);
                if (this.forcePost || OcspVerifier.requestLength(OcspVerifier.joinUrl(this.session.urlString, encoded)) > OcspVerifier.maxGetLength) {
                    OcspVerifier.requestMethod = 2;
                    Logger.log(OcspVerifier.sessionTag(this.sessionId) + "REQUEST\uff1aPOST " + this.session.path + " HTTP/1.1");
                    StringBuilder sb = new StringBuilder();
                    sb.append("POST ");
                    sb.append(this.session.path);
                    sb.append(" HTTP/1.1\r\n");
                    buffer.writeString(sb.toString());
                    buffer.writeString("Content-Type: application/ocsp-request\r\n");
                    buffer.writeString("Accept: application/ocsp-response\r\n");
                    buffer.writeString("Content-Length: " + this.request.getEncoded().length + "\r\n");
                    buffer.writeString("User-Agent: " + OcspVerifier.userAgent + "\r\n");
                    buffer.writeString("Host: " + this.session.url.getHost() + "\r\n");
                    buffer.writeString("\r\n");
                    buffer.write(this.request.getEncoded());
                } else {
                    OcspVerifier.requestMethod = 1;
                    if (this.session.hasPath) {
                        if (this.session.path.endsWith("/")) {
                            this.session.path = this.session.path.substring(0, this.session.path.length() - 1);
                        }
                        Logger.log(OcspVerifier.sessionTag(this.sessionId) + "REQUEST\uff1aGET " + this.session.path + "/" + encoded + " HTTP/1.1");
                        buffer.writeString("GET " + this.session.path + "/" + encoded + " HTTP/1.1\r\n");
                    } else {
                        Logger.log(OcspVerifier.sessionTag(this.sessionId) + "REQUEST\uff1aGET /" + encoded + " HTTP/1.1");
                        buffer.writeString("GET /" + encoded + " HTTP/1.1\r\n");
                    }
                    buffer.writeString("Content-Type: application/ocsp-request\r\n");
                    buffer.writeString("Accept: application/ocsp-response\r\n");
                    buffer.writeString("User-Agent: " + OcspVerifier.userAgent + "\r\n");
                    buffer.writeString("Host: " + this.session.url.getHost() + "\r\n");
                    buffer.writeString("\r\n");
                }
                return buffer;
            } catch (IOException e) {
                Logger.log(OcspVerifier.sessionTag(this.sessionId) + "Failed to create OutputStream.");
                throw new IOException("Failed to create OutputStream.");
            }
        }

        /**
         * Waits only 10 milliseconds for the channel to become writable, makes a single
         * channel.write call and returns the byte count it reports. No ready key or an interrupt
         * closes the selector and throws IOException.
         */
        private int writeRequest(SocketChannel channel) throws IOException {
            Logger.log(OcspVerifier.sessionTag(this.sessionId) + "write() start. [" + this.address.toString() + "]");
            int wrBytesAll = 0;
            RequestBuffer buffer = buildRequest();
            ByteBuffer bb = ByteBuffer.wrap(buffer.toByteArray());
            buffer.close();
            Selector selector = Selector.open();
            channel.register(selector, SelectionKey.OP_WRITE);
            selector.select(10);
            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
            while (true) {
                if (!it.hasNext() || Thread.interrupted()) {
                    selector.close();
                    Logger.log(OcspVerifier.sessionTag(this.sessionId) + "write() failed. [" + this.address.toString() + "]");
                    throw new IOException("write failed.");
                }
                SelectionKey key = it.next();
                it.remove();
                if (key.isWritable()) {
                    wrBytesAll += channel.write(bb);
                    break;
                }
            }
            Logger.log(OcspVerifier.sessionTag(this.sessionId) + "write() end. write length: " + wrBytesAll + " [" + this.address.toString() + "]");
            selector.close();
            return wrBytesAll;
        }

        /**
         * Each attempt connects, writes and reads one response, then closes the channel. A 200
         * body is parsed as an OCSP response and delivered. Status 300 to 303 follows Location, a
         * missing Location or any other status reports an error, and an IOException anywhere,
         * including a body that fails to parse, reports a generic failure.
         */
        @Override
        public void run() {
            Logger.log(OcspVerifier.sessionTag(this.sessionId) + "run() start.");
            OcspVerifier.tagThreadStats();
            SocketChannel channel = null;
            int redirectCount = 0;
            while (true) {
                // Redirects with status 300 to 303 re-read the URL from the Location and go round
                // again. After 20 attempts the thread reports a redirect failure. Each attempt opens
                // a new connection to the same address.
                if (redirectCount < 20) {
                    try {
                        channel = connect();
                        writeRequest(channel);
                        SocketInputStream sis = new SocketInputStream(channel);
                        HttpResponse response = new HttpResponse(sis);
                        channel.close();
                        int status = response.getStatusCode();
                        if (status == 200) {
                            this.listener.onComplete(this.sessionId, new OCSPResp(response.getBody()), null);
                            break;
                        }
                        switch (status) {
                            case 300:
                            case 301:
                            case 302:
                            case 303:
                                // A relative Location is resolved against the current URL at the
                                // parseUrl call below, so "/new" keeps the host and port and only
                                // the path changes.
                                this.session.urlString = response.getLocation();
                                if (this.session.urlString == null) {
                                    Logger.log(OcspVerifier.sessionTag(this.sessionId) + "Failed to send OCSP request. response code : " + response.getStatusCode());
                                    this.listener.onComplete(this.sessionId, null, new SslSuccessException("Failed to send OCSP request. response code : " + response.getStatusCode()));
                                    try {
                                        channel.close();
                                    } catch (IOException ignore) {
                                    }
                                    OcspVerifier.clearTagStats();
                                    Logger.log(OcspVerifier.sessionTag(this.sessionId) + "run() end.");
                                    return;
                                }
                                parseUrl(new URL(this.session.url, this.session.urlString));
                                redirectCount++;
                                // Leaves only the switch, so the while loop starts the next
                                // attempt with the new target.
                                break;
                            default:
                                Logger.log(OcspVerifier.sessionTag(this.sessionId) + "Failed to send OCSP request. response code : " + response.getStatusCode());
                                this.listener.onComplete(this.sessionId, null, new SslSuccessException("Failed to send OCSP request. response code : " + response.getStatusCode()));
                                try {
                                    channel.close();
                                } catch (IOException ignore) {
                                }
                                OcspVerifier.clearTagStats();
                                Logger.log(OcspVerifier.sessionTag(this.sessionId) + "run() end.");
                                return;
                        }
                    } catch (IOException e) {
                        Logger.log(OcspVerifier.sessionTag(this.sessionId) + "Failed to send OCSP request.");
                        this.listener.onComplete(this.sessionId, null, new SslSuccessException("Failed to send OCSP request."));
                        if (channel != null) {
                            try {
                                channel.close();
                            } catch (IOException ignore) {
                            }
                        }
                        OcspVerifier.clearTagStats();
                        Logger.log(OcspVerifier.sessionTag(this.sessionId) + "run() end.");
                        return;
                    } catch (Throwable th) {
                        if (channel != null) {
                            try {
                                channel.close();
                            } catch (IOException ignore) {
                            }
                        }
                        OcspVerifier.clearTagStats();
                        Logger.log(OcspVerifier.sessionTag(this.sessionId) + "run() end.");
                        throw th;
                    }
                } else {
                    Logger.log(OcspVerifier.sessionTag(this.sessionId) + "Redirect count limit over.");
                    this.listener.onComplete(this.sessionId, null, new SslSuccessException("Failed to send OCSP request. Redirect count limit over"));
                    break;
                }
            }
            // Reached after a success or after the redirect limit; on success the channel was
            // already closed, and closing a closed SocketChannel has no effect.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignore) {
                }
            }
            OcspVerifier.clearTagStats();
            Logger.log(OcspVerifier.sessionTag(this.sessionId) + "run() end.");
        }
    }

    /**
     * Shared between sendViaSockets and the listener; writes to pending, response and error happen
     * under lock. pending counts started threads that have not yet reported.
     */
    private static class PendingSession {
        private final Object lock;
        private SslSuccessException error;
        private int pending;
        private OCSPResp response;

        public PendingSession() {
            this.lock = new Object();
            this.response = null;
            this.error = null;
            this.pending = 0;
        }
    }
}
