/*
 * Checks the two modes of SignatureGenerator. Without a key, a signature is the lowercase hex
 * SHA-1 digest of the text's UTF-8 bytes, and validation ignores case and surrounding blanks. With
 * a private key and a certificate, a signature is Base64 RSA output checked against the
 * certificate's public key. Only the keyed mode tells the runner to validate signatures.
 */
package de.vw.exam.server.data.design.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The signatures of the SHA1 columns and Python files: checked by the repair functions, the code
 * sync hands the certificate to the runner when the server signs with a key.
 */
class SignatureGeneratorTest {

	@Test
	void withoutKeyTheSignatureIsTheSha1OfTheUtf8Text() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SignatureGenerator.signatureOf("abc"));
		SignatureGenerator generator = SignatureGenerator.getDefault();
		// Signing the UTF-8 bytes directly must give the same digest as signatureOf on the string;
		// the non-ASCII character shows that both paths encode as UTF-8.
		String umlaut = generator.generateSignature("\u00e4".getBytes(StandardCharsets.UTF_8)).getSignature();
		assertEquals(umlaut, SignatureGenerator.signatureOf("\u00e4"));
		assertTrue(generator.validateSignature("abc", " A9993E364706816ABA3E25717850C26C9CD0D89D "));
		assertFalse(generator.validateSignature("abd", "a9993e364706816aba3e25717850c26c9cd0d89d"));
		// Two nulls count as matching, but a null signature for non-null text does not.
		assertTrue(generator.validateSignature(null, null));
		assertFalse(generator.validateSignature("abc", null));
		assertFalse(generator.shouldPrunnerValidateSignatures());
	}

	@Test
	void withKeyTheCertificateValidatesTheSignature() throws Exception {
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		KeyPair pair = keys.generateKeyPair();
		// The keyed constructor is reached through reflection and setAccessible.
		Constructor<SignatureGenerator> c = SignatureGenerator.class.getDeclaredConstructor(PrivateKey.class,
				Certificate.class);
		c.setAccessible(true);
		// A minimal self-signed certificate stub: it returns the generated public key, and its
		// verify methods accept any key.
		SignatureGenerator generator = c.newInstance(pair.getPrivate(), new Certificate("test") {
			private static final long serialVersionUID = 1L;

			@Override
			public PublicKey getPublicKey() {
				return pair.getPublic();
			}

			@Override
			public byte[] getEncoded() {
				return getPublicKey().getEncoded();
			}

			@Override
			public void verify(final PublicKey k) {
				// self signed
			}

			@Override
			public void verify(final PublicKey k, final String sigProvider) {
				// self signed
			}

			@Override
			public String toString() {
				return "test";
			}
		});

		String signature = generator.generateSignature("body", StandardCharsets.UTF_8).getSignature();
		// A 1024-bit RSA key gives 128-byte signatures, so the Base64 text decodes to 128 bytes.
		assertEquals(128, Base64.getDecoder().decode(signature).length);
		assertTrue(generator.validateSignature("body", signature));
		assertFalse(generator.validateSignature("body2", signature));
		// A string that is not valid Base64 yields false rather than an exception.
		assertFalse(generator.validateSignature("body", "a9993e364706816aba3e25717850c26c9cd0d89d!"));
		assertTrue(generator.shouldPrunnerValidateSignatures());
	}
}
