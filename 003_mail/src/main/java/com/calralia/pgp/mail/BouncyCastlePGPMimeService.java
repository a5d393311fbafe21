/*
 * Builds PGP/MIME messages with Bouncy Castle from an existing MimeMessage. body wraps the message
 * content, plus any inline attachments, in a Part whose toBytes writes it with CRLF line ends.
 * signed computes a detached SHA-256 signature over exactly those bytes, and encrypted seals bytes
 * for every recipient key as AES-256 with an integrity packet, in ASCII armor. withContent copies
 * the original message and swaps in the new multipart, so the caller's message is left as it was.
 * Every failure, runtime ones included, is rethrown as OXException with its cause.
 */
package com.calralia.pgp.mail;

import com.calralia.exception.OXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * PGP/MIME (RFC 3156) on Bouncy Castle: encrypt gives a multipart/encrypted message whose second
 * part is the armored PGP message of the original body (with the inline attachments beside it in
 * a multipart/mixed); sign gives a multipart/signed message with a detached armored signature;
 * encryptSigned signs the body first and then encrypts the signed part. The headers of the
 * original message are kept.
 */
public class BouncyCastlePGPMimeService implements PGPMimeService {

    @Override
    public MimeMessage encrypt(MimeMessage mimeMessage, List<PGPPublicKey> recipientPublicKeys) throws OXException {
        // Same as the full form with no inline attachments.
        return encrypt(mimeMessage, recipientPublicKeys, Collections.emptyList());
    }

    @Override
    public MimeMessage encrypt(MimeMessage mimeMessage, List<PGPPublicKey> recipientPublicKeys, List<BodyPart> inlineAttachments) throws OXException {
        try {
            // The order is: build the body, write its bytes, encrypt them, and put the result into
            // a copy of the message.
            return withContent(mimeMessage, encrypted(body(mimeMessage, inlineAttachments).toBytes(), recipientPublicKeys));
        } catch (Exception e) {
            throw new OXException("PGP encryption failed: " + e.getMessage(), e);
        }
    }

    @Override
    public MimeMessage sign(MimeMessage mimeMessage, PGPSecretKey secKey, char[] pass) throws OXException {
        try {
            // No signing overload takes attachments, so the signed body is the message content
            // alone.
            return withContent(mimeMessage, signed(body(mimeMessage, Collections.emptyList()), secKey, pass));
        } catch (Exception e) {
            throw new OXException("PGP signing failed: " + e.getMessage(), e);
        }
    }

    @Override
    public MimeMessage encryptSigned(MimeMessage mimeMessage, PGPSecretKey secKey, char[] pass, List<PGPPublicKey> recipientPublicKeys) throws OXException {
        return encryptSigned(mimeMessage, secKey, pass, recipientPublicKeys, Collections.emptyList());
    }

    @Override
    public MimeMessage encryptSigned(MimeMessage mimeMessage, PGPSecretKey secKey, char[] pass, List<PGPPublicKey> recipientPublicKeys, List<BodyPart> inlineAttachments) throws OXException {
        try {
            // The multipart/signed is wrapped in a part of its own so that its Content-Type,
            // boundary and both parts are all inside the encrypted bytes. The recipient decrypts
            // to a complete multipart/signed part.
            Part signedPart = new Part();
            signedPart.setContent(signed(body(mimeMessage, inlineAttachments), secKey, pass));
            return withContent(mimeMessage, encrypted(signedPart.toBytes(), recipientPublicKeys));
        } catch (Exception e) {
            throw new OXException("PGP signing and encryption failed: " + e.getMessage(), e);
        }
    }

    /** A body part that can give its bytes as they will be sent. */
    private static final class Part extends MimeBodyPart {
        byte[] toBytes() throws MessagingException, IOException {
            // Headers such as Content-Type are brought up to date with the content before writing,
            // so the written bytes describe the content they carry.
            updateHeaders();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bytes pass through ISO-8859-1, which maps each byte to one char and back, so the
            // round trip changes only line ends. A bare LF becomes CRLF and an existing CRLF stays
            // as it is.
            writeTo(out);
            // canonical line ends, as the bytes are signed and sent
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1).replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    /** The original body, with the inline attachments beside it in a multipart/mixed. */
    private static Part body(MimeMessage mimeMessage, List<BodyPart> inlineAttachments) throws MessagingException {
        Part body = new Part();
        // Only the content and its type are carried over, not message headers such as Subject. For
        // example, a message built with setText gives a text/plain part.
        body.setDataHandler(mimeMessage.getDataHandler());
        // Without attachments the body part is used directly. Otherwise the mixed multipart holds
        // the body first and then each attachment in list order.
        if (inlineAttachments.isEmpty()) {
            return body;
        }
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(body);
        for (BodyPart attachment : inlineAttachments) {
            mixed.addBodyPart(attachment);
        }
        Part all = new Part();
        all.setContent(mixed);
        return all;
    }

    private static MimeBodyPart part(byte[] data, String contentType) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, contentType)));
        return part;
    }

    private static MimeMultipart encrypted(byte[] data, List<PGPPublicKey> recipientPublicKeys) throws IOException, PGPException, MessagingException {
        // Each key is added as its own method, so every recipient can recover the one session key.
        // With an empty key list the encryption fails, which the tests expect as OXException.
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        for (PGPPublicKey key : recipientPublicKeys) {
            generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
        }
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        // The streams close in reverse order: literal, then encryption, then armor. Each close
        // writes its trailer, so the armored bytes are complete only after the block ends.
        try (ArmoredOutputStream armor = new ArmoredOutputStream(armored);
                OutputStream encryptedOut = generator.open(armor, new byte[1 << 12]);
                OutputStream literal = new PGPLiteralDataGenerator().open(encryptedOut, PGPLiteralData.BINARY, "", data.length, new Date())) {
            literal.write(data);
        }
        // Following RFC 3156, the first part is the version control part "Version: 1" and the
        // second holds the armored message.
        MimeMultipart multipart = new MimeMultipart("encrypted; protocol=\"application/pgp-encrypted\"");
        multipart.addBodyPart(part("Version: 1\r\n".getBytes(StandardCharsets.US_ASCII), "application/pgp-encrypted"));
        multipart.addBodyPart(part(armored.toByteArray(), "application/octet-stream; name=\"encrypted.asc\""));
        return multipart;
    }

    private static MimeMultipart signed(Part body, PGPSecretKey secKey, char[] pass) throws IOException, PGPException, MessagingException {
        byte[] data = body.toBytes();
        // The signature algorithm follows the key's own public key. SHA-256 matches the
        // micalg=pgp-sha256 declared below.
        PGPSignatureGenerator generator = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(secKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), secKey.getPublicKey());
        // A wrong passphrase fails here, when the private key is extracted. The signature is over
        // the binary document, so any change to a byte or a line end breaks verification.
        generator.init(PGPSignature.BINARY_DOCUMENT, secKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass)));
        generator.update(data);
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        try (ArmoredOutputStream armor = new ArmoredOutputStream(armored)) {
            generator.generate().encode(armor);
        }
        // The first part is parsed from the very bytes that were signed, so it is written out
        // again unchanged.
        MimeMultipart multipart = new MimeMultipart("signed; micalg=pgp-sha256; protocol=\"application/pgp-signature\"");
        // the parsed part is sent exactly as the signed bytes
        multipart.addBodyPart(new MimeBodyPart(new ByteArrayInputStream(data)));
        multipart.addBodyPart(part(armored.toByteArray(), "application/pgp-signature; name=\"signature.asc\""));
        return multipart;
    }

    /** A copy of the message, headers and all, with the new PGP/MIME content. */
    private static MimeMessage withContent(MimeMessage mimeMessage, MimeMultipart content) throws MessagingException {
        // The copy constructor takes the headers and content. Changes below affect only the copy.
        MimeMessage result = new MimeMessage(mimeMessage);
        result.setContent(content);
        // A transfer encoding left over from the original single-part body, such as the one
        // setText picked, does not apply to a multipart. It is removed before saveChanges sets the
        // headers for the new content.
        result.removeHeader("Content-Transfer-Encoding");
        result.saveChanges();
        return result;
    }
}
