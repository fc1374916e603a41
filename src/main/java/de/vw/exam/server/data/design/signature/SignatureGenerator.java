/*
 * Produces and checks signatures over text or bytes in one of two modes, fixed when the shared
 * instance is first built from system properties. With no key store configured, privateKey and
 * certificate stay null and a signature is the lower-case hex SHA-1 digest; with one, the private
 * key signs and the certificate verifies. getDefault builds that instance once and caches it,
 * signatureOf wraps it for UTF-8 text, and validateSignature checks values in the same mode
 * generateSignature used.
 */
package de.vw.exam.server.data.design.signature;

import de.vw.exam.server.data.core.signature.ExamSignature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Signs texts and contents (the SHA1 columns beside serialized objects and blobs, the signature
 * lines of Python files).
 * <p>
 * Without a key store the signature is the SHA-1 digest in lower case hex. With a key store (system
 * properties {@value #PROP_KEYSTORE} = file, {@value #PROP_PASSWORD}, {@value #PROP_ALIAS}) the
 * signature is the Base64 form of a SHA1withRSA signature made with the server's private key; the
 * runner then validates the signatures with the server certificate.
 */
public final class SignatureGenerator {

	/** System property: the key store (PKCS12 or JKS file) holding the server's key. */
	public static final String PROP_KEYSTORE = "de.vw.exam.server.signature.keystore";

	/** System property: the password of the key store and the key. */
	public static final String PROP_PASSWORD = "de.vw.exam.server.signature.password";

	/** System property: the alias of the key in the key store. */
	public static final String PROP_ALIAS = "de.vw.exam.server.signature.alias";

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Volatile so that the unsynchronized first read in getDefault sees a fully built instance.
	 */
	private static volatile SignatureGenerator defaultGenerator;

	private final PrivateKey privateKey;

	private final Certificate certificate;

	private SignatureGenerator(final PrivateKey privateKey, final Certificate certificate) {
		this.privateKey = privateKey;
		this.certificate = certificate;
	}

	/**
	 * @return the generator of the server (configured by the system properties on first use)
	 * @throws GeneralSecurityException when the configured key cannot be used
	 * @throws IOException when the configured key store cannot be read
	 */
	public static SignatureGenerator getDefault() throws GeneralSecurityException, IOException {
		// Double-checked locking: the lock is taken only while nothing is cached, and the second
		// read inside it keeps two threads from each building an instance. If create throws,
		// nothing is stored and the next call tries again.
		SignatureGenerator result = defaultGenerator;
		if (result == null) {
			synchronized (SignatureGenerator.class) {
				result = defaultGenerator;
				if (result == null) {
					result = create();
					defaultGenerator = result;
				}
			}
		}
		return result;
	}

	private static SignatureGenerator create() throws GeneralSecurityException, IOException {
		String file = System.getProperty(PROP_KEYSTORE);
		// A missing or empty key store property selects the digest-only mode.
		if (file == null || file.isEmpty()) {
			return new SignatureGenerator(null, null);
		}
		// One password, empty when unset, opens both the store and the key.
		char[] password = System.getProperty(PROP_PASSWORD, "").toCharArray();
		// Only a name ending in the lower-case suffix .jks is read as JKS; every other file is
		// treated as PKCS12.
		KeyStore keyStore = KeyStore.getInstance(file.endsWith(".jks") ? "JKS" : "PKCS12");
		try (InputStream is = new FileInputStream(file)) {
			keyStore.load(is, password);
		}
		String alias = System.getProperty(PROP_ALIAS);
		if (alias == null) {
			// Without a configured alias, the first alias the store lists is used; an empty store
			// makes nextElement throw NoSuchElementException.
			alias = keyStore.aliases().nextElement();
		}
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
		Certificate cert = keyStore.getCertificate(alias);
		// An alias that names no key or no certificate fails here, not at the first signature.
		if (key == null || cert == null) {
			throw new GeneralSecurityException("No key and certificate with alias " + alias + " in " + file);
		}
		return new SignatureGenerator(key, cert);
	}

	/**
	 * The signature of a text, with the default generator; for the SHA1 columns.
	 *
	 * @return the signature
	 */
	public static String signatureOf(final String text) {
		try {
			return getDefault().generateSignature(text, StandardCharsets.UTF_8).getSignature();
		} catch (GeneralSecurityException | IOException e) {
			// Checked failures become an unchecked IllegalStateException, so callers filling the
			// SHA1 columns need no throws clause.
			throw new IllegalStateException("Cannot sign: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the signature of the text in the given encoding
	 * @throws GeneralSecurityException when signing fails
	 */
	public ExamSignature generateSignature(final String text, final Charset charset) throws GeneralSecurityException {
		return generateSignature(text.getBytes(charset));
	}

	/**
	 * @return the signature of the content
	 * @throws GeneralSecurityException when signing fails
	 */
	public ExamSignature generateSignature(final byte[] content) throws GeneralSecurityException {
		if (privateKey == null) {
			// Digest mode: the 20 bytes of SHA-1 become 40 lower-case hex characters.
			return new ExamSignature(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content)));
		}
		// A new Signature per call, because such an object carries state between initSign, update
		// and sign.
		Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
		signer.initSign(privateKey);
		signer.update(content);
		return new ExamSignature(Base64.getEncoder().encodeToString(signer.sign()));
	}

	/**
	 * @return whether the signature is the signature of the text (UTF-8)
	 * @throws GeneralSecurityException when validating fails
	 */
	public boolean validateSignature(final String text, final String signature) throws GeneralSecurityException {
		if (text == null || signature == null) {
			// Two nulls count as matching; one null alone does not.
			return text == null && signature == null;
		}
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		if (privateKey == null) {
			// Recomputes the digest and compares ignoring case and surrounding whitespace, so an
			// upper-case hex value still matches.
			return generateSignature(content).getSignature().equalsIgnoreCase(signature.trim());
		}
		Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
		verifier.initVerify(certificate);
		verifier.update(content);
		try {
			// Text that is not valid Base64 makes decode throw IllegalArgumentException, which is
			// reported as a non-matching signature.
			return verifier.verify(Base64.getDecoder().decode(signature.trim()));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** @return the certificate of the server's key, null without key store */
	public Certificate getCertificate() {
		return certificate;
	}

	/** @return whether the runner is to validate the signatures (only when signed with a key) */
	public boolean shouldPrunnerValidateSignatures() {
		// True only in key store mode, where the certificate is set.
		return certificate != null;
	}
}
