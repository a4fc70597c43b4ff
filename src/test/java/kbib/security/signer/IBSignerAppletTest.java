/*
 * Exercises the signing applet end to end against a PKCS#12 token named by system properties, and
 * checks each output with Bouncy Castle. Each test gets a fresh applet, set up through init and
 * start after the properties are in place. Signatures come back as Base64 CMS SignedData and
 * digests as Base64 CMS DigestedData. verify and verifyDigest decode them, compare the embedded or
 * supplied content byte for byte, and check the signature or digest. Asynchronous calls are
 * started, then polled through await until their result reports it finished without error.
 */
package kbib.security.signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.logica.apps.ivs.client.applet.AsyncResult;

import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.NoSuchElementException;

import kbib.security.message.MessageException;
import kbib.util.SimpleStringTokenizer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSDigestedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Before;
import org.junit.Test;

public class IBSignerAppletTest {

	/**
	 * PKCS#12 file used as the signing token; verify reopens it to get the signer's certificate.
	 */
	private static final String TOKEN = "src/test/resources/token.p12";

	/**
	 * Non-ASCII text encoded as UTF-8, so the byte-exact content checks would catch any
	 * re-encoding of the payload.
	 */
	private static final byte[] XML = "<platba částka=\"100\"/>".getBytes(StandardCharsets.UTF_8);

	private IBSignerApplet applet;

	@Before
	public void start() {
		// Set before init and start; the signer is expected to find its token and PIN through
		// these properties, as findsSigningDevice shows.
		System.setProperty("pki.token", TOKEN);
		System.setProperty("pki.pin", "secret");
		applet = new IBSignerApplet();
		applet.init();
		applet.start();
	}

	/**
	 * Transport encoding of a string: UTF-16BE bytes, then Base64, which
	 * convertFromTransportEncodingString is expected to reverse.
	 */
	private static String transport(String message) {
		return Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_16BE));
	}

	/**
	 * Decodes a Base64 CMS SignedData, checks its content and signature, and returns the first
	 * signer so that tests can inspect its attributes.
	 */
	private static SignerInformation verify(String signature, byte[] content, boolean detached) throws Exception {
		byte[] encoded = Base64.getDecoder().decode(signature);
		// A detached signature holds no content, so the original bytes must be supplied to rebuild
		// the signed data; otherwise the embedded content must equal them.
		CMSSignedData signed = detached ? new CMSSignedData(new CMSProcessableByteArray(content), encoded) : new CMSSignedData(encoded);
		if (!detached) {
			assertArrayEquals(content, (byte[]) signed.getSignedContent().getContent());
		}
		// The certificate under alias signer in the same token checks the signature; only the
		// first signer info is verified.
		KeyStore token = KeyStore.getInstance("PKCS12");
		token.load(new FileInputStream(TOKEN), "secret".toCharArray());
		SignerInformation signer = signed.getSignerInfos().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509Certificate) token.getCertificate("signer"))));
		return signer;
	}

	/**
	 * Expects Base64 CMS DigestedData with the content embedded and a digest that matches it.
	 */
	private static void verifyDigest(String digest, byte[] content) throws Exception {
		CMSDigestedData digested = new CMSDigestedData(Base64.getDecoder().decode(digest));
		assertArrayEquals(content, (byte[]) digested.getDigestedContent().getContent());
		assertTrue(digested.verify(new JcaDigestCalculatorProviderBuilder().build()));
	}

	/**
	 * started is what the async call returned; false means the run was refused, so the test fails
	 * at once.
	 */
	private AsyncResult await(boolean started) throws InterruptedException {
		assertTrue(started);
		AsyncResult result = applet.getAsyncSignResultBase64("");
		// Polls at most 600 times at 100 ms, about 60 seconds, before giving up.
		for (int i = 0; i < 600 && !result.isFinished(); i++) {
			Thread.sleep(100);
		}
		// Relies on the result's toString printing error=null when no error was recorded; the same
		// string serves as the failure message.
		assertTrue(result.toString(), result.isFinished() && result.toString().contains("error=null"));
		return result;
	}

	/**
	 * Calls a public method taking one String by reflection, so the exception it throws comes back
	 * as the cause of InvocationTargetException.
	 */
	private Throwable failure(String method, String argument) throws Exception {
		try {
			IBSignerApplet.class.getMethod(method, String.class).invoke(applet, argument);
		} catch (InvocationTargetException ex) {
			return ex.getCause();
		}
		// Reached only if the call returned normally; fail throws, so the return below never runs.
		fail(method + " did not fail");
		return null;
	}

	/**
	 * The version starts with the applet's own part, then a bar and the PKI layer's part.
	 */
	@Test
	public void startsWithVersion() {
		assertTrue(applet.getAppletVersion().startsWith("ibapp:1.6.0.5|pki:"));
	}

	/**
	 * Clearing pki.token must flip the answer, so the device check has to read the property on
	 * each call, not once at init.
	 */
	@Test
	public void findsSigningDevice() {
		assertTrue(applet.isDeviceInstalled());
		System.clearProperty("pki.token");
		assertFalse(applet.isDeviceInstalled());
	}

	/**
	 * Transport message fields are time, reason, specification, hex content and an optional
	 * reference, split on #.
	 */
	@Test
	public void signsTransportMessageWithAttributes() throws Exception {
		// The time is formatted to whole seconds, so parsing it back gives exactly the Date
		// expected in the signing-time attribute.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = format.format(new Date());
		String signature = applet.signTransportMesage(transport(time + "#Platba#spec-1#48656C6C6F#REF-42"));
		AttributeTable attributes = verify(signature, "Hello".getBytes(), false).getSignedAttributes();
		// 1.2.840.113549.1.9.5 is the PKCS#9 signing-time attribute.
		assertEquals(format.parse(time), org.bouncycastle.asn1.cms.Time.getInstance(attributes.get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.5")).getAttrValues().getObjectAt(0)).getDate());
		assertEquals("[Platba]", attributes.get(IBSignerAppletRaw.ATTR_SIGNATURE_REASON).getAttrValues().toString());
		assertEquals(1, attributes.getAll(IBSignerAppletRaw.ATTR_SPECIFICATION).size());
		assertEquals("[spec-1]", attributes.get(IBSignerAppletRaw.ATTR_SPECIFICATION).getAttrValues().toString());
		assertEquals("[REF-42]", attributes.get(IBSignerAppletRaw.ATTR_REFERENCE_ID).getAttrValues().toString());
		// Without the fifth field, no reference attribute may be added.
		signature = applet.signTransportMesage(transport(time + "#Platba#spec-1#48656C6C6F"));
		assertNull(verify(signature, "Hello".getBytes(), false).getSignedAttributes().get(IBSignerAppletRaw.ATTR_REFERENCE_ID));
	}

	/**
	 * XML is signed over its raw bytes with no signed attributes at all.
	 */
	@Test
	public void signsXml() throws Exception {
		assertNull(verify(applet.signXMLTransportMesage(Base64.getEncoder().encodeToString(XML)), XML, false).getSignedAttributes());
	}

	@Test
	public void signsXmlAsync() throws Exception {
		AsyncResult result = await(applet.signXMLTransportMesageAsync(Base64.getEncoder().encodeToString(XML)));
		verify(result.getResultString(), XML, false);
	}

	/**
	 * Each async call must finish before the next starts; the final call returns the whole series
	 * in order, with its own signature also as the single result.
	 */
	@Test
	public void signsXmlSeriesWithFinalCall() throws Exception {
		String[] series = { "<a/>", "<b/>", "<c/>" };
		await(applet.signXMLTransportMesageAsync(Base64.getEncoder().encodeToString(series[0].getBytes())));
		await(applet.signXMLTransportMesageAsync(Base64.getEncoder().encodeToString(series[1].getBytes())));
		AsyncResult result = await(applet.signXMLTransportMesageFinalAsync(Base64.getEncoder().encodeToString(series[2].getBytes())));
		assertEquals(3, result.getResultStrings().length);
		for (int i = 0; i < series.length; i++) {
			verify(result.getResultStrings()[i], series[i].getBytes(), false);
		}
		assertEquals(result.getResultStrings()[2], result.getResultString());
	}

	/**
	 * PDF mode leaves the content out of the SignedData, so verification needs the original bytes.
	 */
	@Test
	public void signsPdfDetached() throws Exception {
		byte[] pdf = "%PDF-1.4 data".getBytes();
		String signature = applet.signPdfTransportMesage(Base64.getEncoder().encodeToString(pdf));
		assertNull(new CMSSignedData(Base64.getDecoder().decode(signature)).getSignedContent());
		assertNull(verify(signature, pdf, true).getSignedAttributes());
	}

	/**
	 * An empty time field is accepted for digests; the hex field is the content that ends up in
	 * the DigestedData.
	 */
	@Test
	public void digestsTransportMessage() throws Exception {
		verifyDigest(applet.digestTransportMesage(transport("#Platba#spec-1#00FF10")), new byte[] { 0, (byte) 0xFF, 0x10 });
	}

	@Test
	public void digestsXml() throws Exception {
		verifyDigest(applet.digestXMLTransportMesage(Base64.getEncoder().encodeToString(XML)), XML);
	}

	/**
	 * The challenge is signed as its UTF-8 bytes.
	 */
	@Test
	public void signsLoginChallenge() throws Exception {
		verify(applet.signLoginMessage("výzva-123", "cert"), "výzva-123".getBytes(StandardCharsets.UTF_8), false);
	}

	@Test
	public void signsLoginChallengeAsync() throws Exception {
		AsyncResult result = await(applet.signLoginMessageAsync("výzva-123", "cert"));
		verify(result.getResultString(), "výzva-123".getBytes(StandardCharsets.UTF_8), false);
	}

	/**
	 * Hex comes out upper case and is read in either case; the tokenizer keeps empty tokens for a
	 * leading delimiter and for two delimiters in a row.
	 */
	@Test
	public void encodesForTransport() {
		byte[] bytes = { 0, (byte) 0xAB, 0x7F, (byte) 0x80 };
		assertEquals("00AB7F80", IBSignerAppletRaw.byteToHex(bytes));
		assertArrayEquals(bytes, IBSignerAppletRaw.hexToBytes("00ab7F80"));
		assertArrayEquals(bytes, IBSignerAppletRaw.convertFromTransportEncoding(IBSignerAppletRaw.convertToTransportEncoding(bytes)));
		assertEquals("Žluť#1", IBSignerAppletRaw.convertFromTransportEncodingString(transport("Žluť#1")));
		assertArrayEquals("Ž".getBytes(StandardCharsets.UTF_16BE), IBSignerAppletRaw.stringToUnicodeBytes("Ž"));
		SimpleStringTokenizer tokens = new SimpleStringTokenizer("#a##b", "#");
		for (String expected : new String[] { "", "a", "", "b" }) {
			assertEquals(expected, tokens.nextToken());
		}
		assertFalse(tokens.hasMoreTokens());
	}

	/**
	 * Bad Base64, odd-length hex (three digits cannot form whole bytes), an unparsable time and
	 * too few fields each fail in their own way; with no token, the signer reports that no device
	 * is installed.
	 */
	@Test
	public void rejectsBadInput() throws Exception {
		assertTrue(failure("signXMLTransportMesage", "not base64!").getMessage().startsWith("Canot decode"));
		assertTrue(failure("signTransportMesage", transport("#r#s#ABC")) instanceof IllegalArgumentException);
		assertTrue(failure("signTransportMesage", transport("yesterday#r#s#AB")).getMessage().startsWith("Format of signing time"));
		assertTrue(failure("digestTransportMesage", transport("20260101000000#r")) instanceof NoSuchElementException);
		System.clearProperty("pki.token");
		assertTrue(failure("signXMLTransportMesage", Base64.getEncoder().encodeToString(XML)).getMessage().contains("No signing device"));
	}
}
