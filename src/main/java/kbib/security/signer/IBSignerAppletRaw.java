/*
 * Signs and digests messages that arrive as Base64 transport strings, building on the base raw
 * applet. A '#'-separated transport message is decoded into instance fields (signing time, reason,
 * specification, content, reference id). Signing then passes that content to signData_Raw with an
 * IBSignCallback, which reads the same fields to add PKCS#7 signed attributes, so parsing must
 * come before signing. The PDF and XML variants take Base64 content directly without parsing it.
 * The digest variants build a PKCS#7 DigestedData structure instead of a signature, and every
 * result is returned Base64-encoded.
 */
package kbib.security.signer;

import com.baltimore.jcrypto.utils.Utils;
import com.logica.apps.ivs.client.applet.AsyncResult;
import com.logica.apps.ivs.client.manager.ISignCallback;
import com.logica.asn1.DERObjectIdentifier;
import com.logica.asn1.DEROctetString;
import com.logica.asn1.DERUTCTime;
import com.logica.asn1.DERUTF8String;
import com.logica.asn1.pkcs.PKCSObjectIdentifiers;
import com.logica.security.device.VirtualDevice;
import com.logica.security.pkcs_7.PKCS7Generator;
import com.logica.security.util.Base64Coder;

import cz.kb.pki.client.applet.PKIAppletRawKB;
import cz.kb.pki.client.manager.PKIManagerKB;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import kbib.security.message.MessageException;
import kbib.util.SimpleStringTokenizer;

public abstract class IBSignerAppletRaw extends PKIAppletRawKB {

	/**
	 * Separates the transport fields in the order parseTransportMessage reads them: time, reason,
	 * specification, hex content, optional reference id.
	 */
	private static final String TRANSPORT_SEPARATOR = "#";

	/**
	 * Pattern for the signing-time field: 14 digits from year down to seconds; a trailing 'Z' is
	 * not part of the pattern and only switches the time zone.
	 */
	private static final String TRANSPORT_DATE_FORMAT = "yyyyMMddHHmmss";

	private static final String VERSION = "1.6.0.5";

	/**
	 * Each instance has its own formatter; debug uses it only to stamp log lines with the local
	 * time of day.
	 */
	DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

	protected static final DERObjectIdentifier ATTR_SIGNATURE_REASON = new DERObjectIdentifier("1.3.154.45317054.500.3.600");

	protected static final DERObjectIdentifier ATTR_SPECIFICATION = new DERObjectIdentifier("1.3.154.45317054.500.3.601");

	public static final DERObjectIdentifier ATTR_REFERENCE_ID = new DERObjectIdentifier("1.3.154.45317054.500.3.602");

	/**
	 * Supplies the signed attributes for transport-message signing; it reads the outer applet's
	 * fields, so it reflects whatever the last parseTransportMessage call stored.
	 */
	protected class IBSignCallback implements ISignCallback {

		/**
		 * Constructor for IBSignCallback.
		 */
		public IBSignCallback() {
		}

		/**
		 * Method setCustomAttributes.
		 * @param p7gen PKCS7Generator
		 */
		public void setCustomAttributes(PKCS7Generator p7gen) {
			// The content type is always set; each attribute after the digest is added only when
			// its field is non-null.
			debug("Setting Custom Attributes");

			p7gen.addSignedAttribute(PKCSObjectIdentifiers.contentType,
					PKCSObjectIdentifiers.digestedData);

			try {
				// The digest is computed over the same bytes later passed to signData_Raw, using
				// the generator's own digest algorithm, so the messageDigest attribute matches the
				// signed content.
				byte[] data = getSignedContent();
				if (data != null) {
					p7gen.addSignedAttribute(PKCSObjectIdentifiers.messageDigest, new DEROctetString(IBSignerAppletRaw.this.digest(data, p7gen.getDigestAlgorithm())));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any digest failure, including an unsupported algorithm, aborts attribute
				// building with a MessageException carrying the original message.
				throw new MessageException("Message digest error: Message is " + ex.getMessage());
			}

			if (getSigningTime() != null) {
				p7gen.addSignedAttribute(PKCSObjectIdentifiers.signingTime,
						new DERUTCTime(getSigningTime()));
			}

			if (getSignatureReason() != null) {
				p7gen.addSignedAttribute(ATTR_SIGNATURE_REASON,
						new DERUTF8String(getSignatureReason()));
			}

			if (getSpecification() != null) {
				p7gen.addSignedAttribute(ATTR_SPECIFICATION,
						new DERUTF8String(getSpecification()));
			}
			
			
			if (getReferenceId() != null) {
				p7gen.addSignedAttribute(ATTR_REFERENCE_ID,
						new DERUTF8String(getReferenceId()));
			}
			
		}
	}

	protected byte[] digest(byte[] data, String algorithm)
			throws Exception {
		// Delegates to the signing crypto device of the current PKI manager, so pkiManager must
		// already be set by init_Raw.
		return pkiManager.getSigningCryptoDevice().digestData(data, algorithm);
	}

	/**
	 * Builds a PKCS#7 DigestedData structure over the given data.
	 */
	protected byte[] generatePKCS7DigestedData(byte[] data) throws Exception {

		// A fresh VirtualDevice is used here, not the signing device, so digesting needs no
		// installed token.
		VirtualDevice vd = new VirtualDevice();
		PKCS7Generator p7g = new PKCS7Generator(vd);
		return p7g.getDigestedMessage(data, false);
	}

	protected void init_Raw() {
		debug("IBSignerApplet INIT ");
        // The manager and application name are set before the base initialisation runs, so that
        // initialisation sees them.
        this.pkiManager = new PKIManagerKB();
		applicationName = "MojeBanka";
		super.init_Raw();
	}

	public String getAppletVersion() {
		// Produces "ibapp:" followed by this class's version, a '|' and the base applet's version
		// string.
		return "ibapp:" + VERSION + "|" + super.getAppletVersion();
	}

	public boolean isDeviceInstalled() {
		return super.isDeviceInstalled_0();
	}

	private String referenceId;
	
	private String signatureReason;
	private byte[] signedContent;
	private Date signingTime;
	private String specification;
	
	/**
	 * Returns the referenceId.
	 * @return String
	 */
	private String getReferenceId() {
		return referenceId;
	}

	/**
	 * Sets the referenceId.
	 * @param referenceId The referenceId to set
	 */
	 private void setReferenceId(String referenceId) {
		 debug("\nreferenceId : \n" + referenceId);
		this.referenceId = referenceId;
	}
	
	/**
	 * Returns the signatureReason.
	 * @return String
	 */
	private String getSignatureReason() {
		return signatureReason;
	}

	/**
	 * Sets the signatureReason.
	 * @param signatureReason The signatureReason to set
	 */
	private void setSignatureReason(String signatureReason) {
		this.signatureReason = signatureReason;
	}

	/**
	 * Returns the signedContent.
	 * @return byte[]
	 */
	private byte[] getSignedContent() {
		return signedContent;
	}

	/**
	 * Sets the signedContent.
	 * @param signedContent The signedContent to set
	 */
	private void setSignedContent(byte[] signedContent) {
		this.signedContent = signedContent;
	}

	/**
	 * Returns the signingTime.
	 * @return Date
	 */
	private Date getSigningTime() {
		return signingTime;
	}

	/**
	 * Sets the signingTime.
	 * @param signingTime The signingTime to set
	 */
	private void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	/**
	 * Returns the specification.
	 * @return String
	 */
	private String getSpecification() {
		return specification;
	}

	/**
	 * Sets the specification.
	 * @param specification The specification to set
	 */
	private void setSpecification(String specification) {
		this.specification = specification;
	}


	/**
	 * Method setTransportMessage.
	 * @param transportMessage String
	 */
	protected void setTransportMessage(String transportMessage) {
		// Two decoding steps: Base64 to bytes, then those bytes to a string through
		// Utils.toUnicodeString, and only then the '#' split.
		parseTransportMessage(convertFromTransportEncodingString(transportMessage));
	}

	protected void setPdfTransportMessage(String pdfTransportMessage) {
		debug("Setting Pdf transport message : \n" + pdfTransportMessage);
		// PDF content is only Base64-decoded; time, reason and the other fields are left as the
		// last transport message set them.
		setSignedContent(convertFromTransportEncoding(pdfTransportMessage));
	}

	/**
	 * Parses the '#'-separated fields: signing time, signature reason,
	 * specification, hex encoded content and an optional reference id.
	 * @param transportMessage String
	 */
	protected final void parseTransportMessage(String transportMessage) {
		debug("Parsing transport message : \n" + transportMessage);
		SimpleStringTokenizer tokenizer = new SimpleStringTokenizer(transportMessage, TRANSPORT_SEPARATOR);

		String field = tokenizer.nextToken();
		if (field != null && field.length() > 0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(TRANSPORT_DATE_FORMAT);
			// Only a 'Z' after the first character switches parsing to UTC; otherwise the default
			// time zone applies. The parse reads the leading digits and ignores the trailing 'Z'.
			if (field.lastIndexOf("Z") > 0) {
				dateFormat.setTimeZone(new SimpleTimeZone(0, "Z"));
			}
			try {
				setSigningTime(dateFormat.parse(field));
			} catch (ParseException ex) {
				throw new MessageException("Format of signing time is invalid \"" + field + "\" Message is " + ex.getMessage());
			}
		} else {
			// An empty or missing first field clears any earlier signing time, so no signingTime
			// attribute is added.
			setSigningTime(null);
		}

		field = tokenizer.nextToken();
		setSignatureReason(field);

		field = tokenizer.nextToken();
		setSpecification(field);

		field = tokenizer.nextToken();
		// The content field must be hex with an even length; otherwise hexToBytes throws before
		// the reference id is read.
		setSignedContent(hexToBytes(field));
		
		// The reference id is optional; without a fifth token the field is reset to null, so no
		// value carries over from an earlier message.
		if (tokenizer.hasMoreTokens()) {
			field = tokenizer.nextToken();
			setReferenceId(field);
		} else {
			setReferenceId(null);
		}
		
		
	}

	
	
	public static final byte[] convertFromTransportEncoding(String transportMsgPart) {
		return base64ToBytes(transportMsgPart);
	}
	
	public static String convertToTransportEncoding(byte[] data) {
		return byteToBase64(data);
	}

	public static final String convertFromTransportEncodingString(String str) {
		return unicodeBytesToString(convertFromTransportEncoding(str));
	}

	public static byte[] stringToUnicodeBytes(String str) {
		return Utils.toUnicodeBytes(str);
	}
	
	public static String unicodeBytesToString(byte[] data) {
		return Utils.toUnicodeString(data);
	}

	public static String byteToHex(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int value = bytes[i];
			if (value < 0) {
				// The '+' binds tighter than '&', so this is value & 255: for byte -1 it gives
				// 255, printed as "FF".
				value = value & 0x7f + 128;
			}
			String hexChar = Integer.toHexString(value).toUpperCase();
			// Single hex digits are zero-padded, so each byte always yields exactly two upper-case
			// characters, e.g. 10 becomes "0A".
			if (hexChar.length() < 2) {
				buffer.append("0");
			}
			buffer.append(hexChar);
		}
		return buffer.toString();
	}

	public static byte[] hexToBytes(String hexString) {
		// Each byte needs two characters, so odd lengths are rejected before any parsing.
		if (hexString.length() % 2 != 0) {
			throw new IllegalArgumentException("String lenth " + hexString.length() + " is odd. \"" + hexString +"\"");
		}
	
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			String hexData = hexString.substring(i * 2, i * 2 + 2);
			// Parsing two hex digits gives 0 to 255; the cast wraps values above 127, e.g. "FF"
			// becomes -1. Non-hex characters make Integer.parseInt throw.
			bytes[i] = (byte) Integer.parseInt(hexData, 16);
		}

		return bytes;
	}

	public static byte[] base64ToBytes(String value) {
		try {
			// value.getBytes() uses the platform default charset, which is enough for Base64 text,
			// since it is plain ASCII.
			return Base64Coder.decode(value.getBytes());
		} catch (Exception ex) {
			throw new MessageException("Canot decode string value. Message is " + ex.getMessage());
		}
	}

	public static String byteToBase64(byte[] bytes) {
		try {
			return new String(Base64Coder.encode(bytes));
		} catch (Exception ex) {
			throw new MessageException("Canot encode string value. Message is " + ex.getMessage());
		}
	}

	public String signLoginMessage(String transportMessage, String metoda) {
		setSignatureMode("PKCS7");
		// Only the signature mode is set here; the login challenge is handed to the base class
		// unchanged, without transport parsing.
		String signedMessage = signLoginChallenge_Raw(transportMessage, metoda);
		debug("\nEncoded message : \n" + signedMessage);
		return (signedMessage);
	}


	public boolean signLoginMessageAsync(String transportMessage, String metoda) {
		setSignatureMode("PKCS7");
		debug("\nAdding message: " + transportMessage);
		return signLoginChallengeAsync_Raw(transportMessage, metoda);
	}

	
	public String signTransportMesage(String transportMessage) {
		debug("\nsignTransportMesage - START");
		String result;
		
		setSignatureMode("PKCS7");
		// The callback is installed before the message is parsed; both must be in place before
		// signData_Raw so the callback reads the new fields.
		setSignCallback(new IBSignCallback());
		setTransportMessage(transportMessage);
		// Signs the hex-decoded content field, not the whole transport message.
		byte[] signedMessage = signData_Raw(getSignedContent());
		result= convertToTransportEncoding(signedMessage);
		debug("\nEncoded message : \n" + result);
		debug("\nsignTransportMesage - END");
		return result;
	}


	public String signXMLTransportMesage(String transportMessage) {
		debug("\nsignXMLTransportMesage - START");
		String result;
		// Does not set the signature mode or callback, so signing uses whatever earlier calls left
		// in place.
		byte[] data=convertFromTransportEncoding(transportMessage);
		try {
			debug("XML transport message : \n" +new String(data, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		byte[] signedMessage= signData_Raw(data);
		result= convertToTransportEncoding(signedMessage);
		debug("\nEncoded message : \n" + result);
		debug("\nsignXMLTransportMesage - END");
		return result;
	}

	
	public boolean signXMLTransportMesageAsync(String transportMessage) {
		debug("\nsignXMLTransportMesageAsync - START");
		try {
			byte[] data=convertFromTransportEncoding(transportMessage);
			// Decoding here only feeds the debug log; the still-encoded Base64 string is what is
			// passed to signDataBase64Async_Raw.
			debug("XML transport message : \n" +new String(data, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return signDataBase64Async_Raw(transportMessage);
	}



	public AsyncResult getAsyncSignResultBase64(String s) {
		debug("\ngetAsyncSignResultBase64 - START");
		// Returns the same AsyncResult object the base class provides, in whatever state it is.
		AsyncResult asr = getAsyncSignResult();
		if (asr.isFinished()) {
			// single result
			String result = asr.getResultString();
			if (result != null && result.length() > 0) {
				asr.setResultString(result);
			}
			// multiple results
			
			String[] resultb64 = asr.getResultStrings();
			if (resultb64 != null && resultb64.length > 0) {
				for (int i = 0; i < resultb64.length; i++) {
					String res = resultb64[i];
					if (res != null && res.length() > 0) {
						asr.setResultStrings(resultb64);
					}
				}
			}
		}
		debug("\ngetAsyncSignResultBase64 - END");
		return asr;
	}
	
	
	public boolean signXMLTransportMesageFinalAsync(String transportMessage) {
		return signFinalAsync_Raw(transportMessage);
	}
	





	/*
	 * PDF signature transport encoding is different from standard transport encoding
	 */
	public String signPdfTransportMesage(String transportMessage) {
		String result;
		setSignatureMode("PDF");
		// Clearing the callback means the PDF signature carries none of the custom signed
		// attributes.
		setSignCallback(null);
		
		setPdfTransportMessage(transportMessage);
		byte[] signedMessage = signData_Raw(getSignedContent());
		result= convertToTransportEncoding(signedMessage);
		
		debug("\nEncoded message : \n" + result);	
		return result;
	}


	public String digestTransportMesage(String transportMessage) {
		String result;
		byte[] digestedMessage;
		// Parses the full transport message, so a bad time or odd hex length fails here before any
		// digest is made.
		setTransportMessage(transportMessage);
		
		try {
			// Builds the DigestedData over the content field alone; the time, reason and other
			// fields are parsed but not included.
			digestedMessage = generatePKCS7DigestedData(getSignedContent());
		} catch (Exception ex) {
			throw new MessageException("Message digest error: " + ex.getMessage());
		}
		result = convertToTransportEncoding(digestedMessage);
		
		debug("\nEncoded message : \n" + result);
		return result;
	}
	
	
	public String digestXMLTransportMesage(String transportMessage) {
		debug("\ndigestXMLTransportMesage - START");
		String result;
		byte[] digestedMessage;
		byte[] data=convertFromTransportEncoding(transportMessage);
		// PKCS#7 digest
		try {
			// The decoded XML bytes are digested as-is, with no transport-field parsing.
			digestedMessage = generatePKCS7DigestedData(data);
		} catch (Exception ex) {
			throw new MessageException("Message digest error: " + ex.getMessage());
		}
		result = convertToTransportEncoding(digestedMessage);
		debug("\nEncoded message : \n" + result);
		debug("\ndigestXMLTransportMesage - END");
		
		return result;
	}	

	

	protected void debug(String str) {
		// Every debug line is prefixed with the local time as HH:mm:ss and " - " before going to
		// DEBUG_MSG.
		this.DEBUG_MSG(DATE_FORMAT.format(new Date()) + " - " + str);
	}

}
