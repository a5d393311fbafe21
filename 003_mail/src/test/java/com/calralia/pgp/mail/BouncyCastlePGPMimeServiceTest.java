/*
 * Round-trips messages through the PGP/MIME service. Two RSA keys are generated once, and messages
 * from message() go through encrypt, sign or encryptSigned. Each is then written out and parsed
 * back as a recipient would see it, decrypted with Bouncy Castle, and checked against the exact
 * bytes of the signed part. The text has LF line ends and a non-ASCII character, so it tests both
 * the charset and the CRLF normalization; comparisons turn CRLF back into LF. A wrong passphrase
 * and an empty recipient list must both end as OXException.
 */
package com.calralia.pgp.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.exception.OXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.junit.jupiter.api.Test;

class BouncyCastlePGPMimeServiceTest {

    /**
     * Each passphrase protects its own generated secret key and must be used with that key.
     */
    private static final char[] ALICE_PASS = "alice secret".toCharArray();
    private static final char[] BOB_PASS = "bob secret".toCharArray();
    /**
     * Both keys are made once, when the class loads, and shared by every test.
     */
    private static final PGPSecretKey ALICE = key("alice@example.org", ALICE_PASS);
    private static final PGPSecretKey BOB = key("bob@example.org", BOB_PASS);
    /**
     * The LF line ends and the umlaut are both changed on the way: line ends by normalization, the
     * umlaut by the UTF-8 transfer encoding.
     */
    private static final String TEXT = "Meeting moved to Thursday.\nRoom 4, 10:00 - Grüße";

    private final PGPMimeService service = new BouncyCastlePGPMimeService();

    @Test
    void encryptedMessageDecryptsForEachRecipientWithItsAttachment() throws Exception {
        // Two recipients and one inline attachment. sent() parses the result back, so the checks
        // see what a recipient gets.
        MimeMessage encrypted = sent(service.encrypt(message(), List.of(ALICE.getPublicKey(), BOB.getPublicKey()), List.of(attachment())));
        assertEquals("multipart/encrypted", new ContentType(encrypted.getContentType()).getBaseType());
        assertEquals("Plans", encrypted.getSubject());
        // Each key finds the packet meant for its own key id. Both keys decrypt the same mixed
        // multipart: the text first, then agenda.txt.
        for (PGPSecretKey key : List.of(ALICE, BOB)) {
            MimeMultipart mixed = (MimeMultipart) decrypt(encrypted, key, key == ALICE ? ALICE_PASS : BOB_PASS).getContent();
            assertEquals(TEXT, mixed.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
            assertEquals("agenda.txt", mixed.getBodyPart(1).getFileName());
            assertEquals("1. budget", mixed.getBodyPart(1).getContent());
        }
        // Without attachments the decrypted content is the text part itself, not a multipart.
        MimeBodyPart plain = decrypt(sent(service.encrypt(message(), List.of(BOB.getPublicKey()))), BOB, BOB_PASS);
        assertEquals(TEXT, plain.getContent().toString().replace("\r\n", "\n"));
    }

    @Test
    void signedMessageVerifiesWithTheSignersKeyAndNotWhenChanged() throws Exception {
        // Not passed through sent, because the raw written bytes are needed to cut out the signed
        // part.
        MimeMessage signed = service.sign(message(), ALICE, ALICE_PASS);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        signed.writeTo(raw);
        MimeMessage received = new MimeMessage(null, new ByteArrayInputStream(raw.toByteArray()));
        assertEquals("multipart/signed", new ContentType(received.getContentType()).getBaseType());
        // Cut from the raw output rather than taken from the parsed part, since the signature
        // covers the bytes as sent.
        byte[] content = signedBytes(raw.toByteArray(), received.getContentType());
        MimeMultipart parts = (MimeMultipart) received.getContent();
        assertTrue(verifies(content, parts.getBodyPart(1), ALICE.getPublicKey()));
        assertEquals(TEXT, parts.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
        // Flipping the lowest bit of the third-last signed byte must make verification fail.
        content[content.length - 3] ^= 1;
        assertTrue(!verifies(content, parts.getBodyPart(1), ALICE.getPublicKey()));
    }

    @Test
    void encryptedSignedMessageDecryptsToAVerifiedSignedBody() throws Exception {
        MimeMessage message = sent(service.encryptSigned(message(), ALICE, ALICE_PASS, List.of(BOB.getPublicKey()), List.of(attachment())));
        // Decryption yields the inner multipart/signed part. It is written out again so its signed
        // bytes can be cut as for a plain signed message.
        MimeBodyPart inner = decrypt(message, BOB, BOB_PASS);
        MimeMultipart signed = (MimeMultipart) inner.getContent();
        assertEquals("multipart/signed", new ContentType(inner.getContentType()).getBaseType());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        inner.writeTo(raw);
        assertTrue(verifies(signedBytes(raw.toByteArray(), inner.getContentType()), signed.getBodyPart(1), ALICE.getPublicKey()));
        // Inside the signed part, the first part is the mixed body with the attachment second.
        MimeMultipart mixed = (MimeMultipart) signed.getBodyPart(0).getContent();
        assertEquals(TEXT, mixed.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
        assertEquals("1. budget", mixed.getBodyPart(1).getContent());
    }

    @Test
    void wrongPasswordOrNoRecipientIsAnOXException() {
        // ALICE's key with BOB_PASS cannot be unlocked, so signing fails in both methods. An empty
        // key list leaves encrypt with no recipient.
        assertThrows(OXException.class, () -> service.sign(message(), ALICE, BOB_PASS));
        assertThrows(OXException.class, () -> service.encryptSigned(message(), ALICE, BOB_PASS, List.of(BOB.getPublicKey())));
        assertThrows(OXException.class, () -> service.encrypt(message(), List.of()));
    }

    private static MimeMessage message() throws Exception {
        // A session with empty properties is enough, since nothing is sent.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("alice@example.org"));
        message.setRecipients(MimeMessage.RecipientType.TO, "bob@example.org");
        message.setSubject("Plans");
        message.setText(TEXT, "UTF-8");
        return message;
    }

    private static BodyPart attachment() throws Exception {
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("1. budget");
        attachment.setFileName("agenda.txt");
        attachment.setDisposition(MimeBodyPart.INLINE);
        return attachment;
    }

    /** The message as a recipient gets it: written out and parsed again. */
    private static MimeMessage sent(MimeMessage message) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        message.writeTo(raw);
        return new MimeMessage(null, new ByteArrayInputStream(raw.toByteArray()));
    }

    private static MimeBodyPart decrypt(MimeMessage message, PGPSecretKey key, char[] pass) throws Exception {
        MimeMultipart parts = (MimeMultipart) message.getContent();
        // The second part holds the armored data, which getDecoderStream reads. Its first object
        // is expected to be the list of session-key packets.
        BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(parts.getBodyPart(1).getInputStream()));
        for (Object data : (PGPEncryptedDataList) factory.nextObject()) {
            PGPPublicKeyEncryptedData encrypted = (PGPPublicKeyEncryptedData) data;
            // The RSA_GENERAL key encrypts directly, so a packet carries the same key id as the
            // secret key.
            if (encrypted.getKeyID() == key.getKeyID()) {
                BcPGPObjectFactory clear = new BcPGPObjectFactory(encrypted.getDataStream(new BcPublicKeyDataDecryptorFactory(
                        key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass)))));
                // The literal data holds the encrypted part's full bytes, headers included, and is
                // parsed as one body part.
                return new MimeBodyPart(((PGPLiteralData) clear.nextObject()).getInputStream());
            }
        }
        // Reached when no packet was made for this key.
        throw new AssertionError("not encrypted for " + key.getKeyID());
    }

    /** The first part of a multipart/signed, byte for byte as sent. */
    private static byte[] signedBytes(byte[] raw, String contentType) throws Exception {
        // The first part starts right after the first "--boundary" line and ends before the CRLF
        // that precedes the next delimiter. That CRLF belongs to the delimiter, so it is not
        // signed. With boundary abc, start is the index of "--abc\r\n" plus 5 plus 2.
        String boundary = "--" + new ContentType(contentType).getParameter("boundary");
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary + "\r\n") + boundary.length() + 2;
        return text.substring(start, text.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static boolean verifies(byte[] content, BodyPart signaturePart, PGPPublicKey key) throws Exception {
        // Reads the first signature from the armored part and checks it against the given bytes
        // with the public key.
        PGPSignature signature = ((PGPSignatureList) new BcPGPObjectFactory(PGPUtil.getDecoderStream(signaturePart.getInputStream())).nextObject()).get(0);
        signature.init(new BcPGPContentVerifierBuilderProvider(), key);
        signature.update(content);
        return signature.verify();
    }

    private static PGPSecretKey key(String user, char[] pass) {
        try {
            RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
            // Uses public exponent 65537, a 2048-bit modulus and certainty 12 for the prime tests.
            generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
            // SHA-1 serves as the secret key's checksum and in the passphrase key derivation.
            PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
            // The key is self-certified for the user id with no extra subpackets, certified with
            // SHA-256, and its secret part is encrypted with AES-256 under the passphrase.
            return new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date()),
                    user, sha1, null, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                    new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(pass));
        } catch (Exception e) {
            // The static field initializers call this method and cannot throw checked exceptions,
            // so any failure is wrapped.
            throw new IllegalStateException(e);
        }
    }
}
