/*
 * Adapts a given MessageDigest to Bouncy Castle's DigestCalculator. Callers write input into the
 * buffer returned by getOutputStream, then getDigest hashes all of it at once and empties the
 * buffer. The algorithm identifier it reports is always SHA-1.
 */
package digest;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

/**
 * Bouncy Castle DigestCalculator over a given SHA-1 MessageDigest, for building OCSP CertificateIDs.
 */
public class MessageDigestCalculator implements DigestCalculator {

    private final MessageDigest digest;
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    public MessageDigestCalculator(MessageDigest digest) {
        this.digest = digest;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
    }

    @Override
    public OutputStream getOutputStream() {
        return stream;
    }

    @Override
    public byte[] getDigest() {
        // Clearing the buffer after hashing makes each digest cover only the bytes written since
        // the previous call; if nothing was written, it hashes empty input.
        byte[] result = digest.digest(stream.toByteArray());
        stream.reset();
        return result;
    }
}
