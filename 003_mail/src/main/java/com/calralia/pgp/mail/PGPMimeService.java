package com.calralia.pgp.mail;

import com.calralia.exception.OXException;

import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * Declares PGP operations on mail messages, with keys as Bouncy Castle types. Each operation
 * returns a MimeMessage as its result, and the only checked exception a caller must handle is
 * OXException. Secret-key passwords are passed as char[] so the caller can overwrite them once the
 * call returns, which an immutable String would not allow. Each overload that takes
 * inlineAttachments extends the variant without it.
 */
public interface PGPMimeService {

    /**
     * Takes a MimeMessage and returns a new MimeMessage which is encrypted using PGP encoding.
     *
     * @param mimeMessage A {@link MimeMessage} to be encoded
     * @param recipientPublicKeys A list of public keys of the recipients encrypted message
     * @return A new MimeMessage which is the old one but encrypted with PGP encoding
     * @throws OXException if an encryption error occurs
     */
    public MimeMessage encrypt(MimeMessage mimeMessage, List<PGPPublicKey> recipientPublicKeys) throws OXException;

    /**
     * Takes a MimeMessage and returns a new MimeMessage which is encrypted using PGP encoding.
     *
     * @param mimeMessage A {@link MimeMessage} to be encoded
     * @param recipientPublicKeys A list of public keys of the recipients encrypted message
     * @param inlineAttachments A list of inline attachments {@link BodyPart}
     * @return A new MimeMessage which is the old one but encrypted with PGP encoding
     * @throws OXException if an encryption error occurs
     */
    public MimeMessage encrypt(MimeMessage mimeMessage, List<PGPPublicKey> recipientPublicKeys, List<BodyPart> inlineAttachments) throws OXException;

    /**
     * Takes a MimeMessage and returns a new MimeMessage which is signed with the given secret key using PGP encoding.
     *
     * @param mimeMessage A {@link MimeMessage}
     * @param secKey secret key of the sender encrypted message
     * @param pass password of the sender encrypted message
     * @return A new MimeMessage which is the old one but signed with PGP encoding
     * @throws OXException if an signing error occurs
     */
    public MimeMessage sign(MimeMessage mimeMessage, PGPSecretKey secKey, char[] pass) throws OXException;

    /**
     * Takes a MimeMessage and returns a new MimeMessage which is encrypted and signed using PGP encoding.
     *
     * @param mimeMessage A {@link MimeMessage}
     * @param secKey secret key of the sender encrypted message
     * @param pass password of the sender encrypted message
     * @param recipientPublicKeys A list of public keys of the recipients
     * @return A new MimeMessage which is the old one but encrypted with PGP encoding and signed
     * @throws OXException if an encryption error occurs
     */
    public MimeMessage encryptSigned(MimeMessage mimeMessage, PGPSecretKey secKey, char[] pass, List<PGPPublicKey> recipientPublicKeys) throws OXException;

    /**
     * Takes a MimeMessage and returns a new MimeMessage which is encrypted and signed using PGP encoding.
     *
     * @param mimeMessage A {@link MimeMessage}
     * @param secKey secret key of the sender encrypted message
     * @param pass password of the sender encrypted message
     * @param recipientPublicKeys A list of public keys of the recipients
     * @param inlineAttachments A list of inline attachments {@link BodyPart}
     * @return A new MimeMessage which is the old one but encrypted with PGP encoding and signed
     * @throws OXException if an encryption error occurs
     */
    public MimeMessage encryptSigned(MimeMessage mimeMessage, PGPSecretKey secKey, char[] pass, List<PGPPublicKey> recipientPublicKeys, List<BodyPart> inlineAttachments) throws OXException;
}
