/*
 * Models a service level command that holds one image authentication request. It converts that
 * request between a little-endian tag-length binary form, indented JSON-like text and a Gson JSON
 * file. Binary input goes through the outer parse, which reads the request header and passes the
 * body to the request map's parse; that parser hands the image descriptor and entitlement
 * certificate to their own parsers. generate walks the same layout in reverse once validate
 * passes. Signing builds the command without signature or certificate, patches its header length
 * to the final size, signs with the private key from addPriKey and checks the result against the
 * certificate's public key; verify rebuilds the same bytes to check the stored signature.
 */
package qualcomm.tme;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import qualcomm.tme.definitions.TME_REQUEST_ID;
import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;
import qualcomm.utils.GsonHex;
import qualcomm.utils.OutParam;
import qualcomm.utils.RawECDSAPublicKey;
import qualcomm.utils.RawECDSASignature;
import qualcomm.utils.SystemLogger;
import qualcomm.utils.Unsigned;

public class ServiceLevelCommand
{
	private static final transient Logger logger = SystemLogger.getLogger(ServiceLevelCommand.class);
	/**
	 * Passed directly to Signature.getInstance, so Bouncy Castle does not need to be registered as
	 * a global JCA provider.
	 */
	private static final transient BouncyCastleProvider provider = new BouncyCastleProvider();
	public static final transient int SOC_NONCE_SIZE = 32;
	public static final transient int INFRA_NONCE_SIZE = 32;
	public static final transient int INITIAL_VECTOR_SIZE = 12;
	public static final transient int AEAD_MAC_SIZE = 16;

	/**
	 * The only request this command can hold; null means no request, which validate rejects and
	 * which reset and a failed parse leave behind.
	 */
	public imageAuthenticationRequestMap SvcImageAuthentication;

	/**
	 * Sign and verify logic shared by request maps; the key fields are transient, so Gson neither
	 * writes nor reads them, and checking always uses the entitlement certificate's public key
	 * rather than SigningPubKey.
	 */
	private class CommandSigning
	{
		protected transient SecretKey EncryptionKey;
		protected transient PublicKey SigningPubKey;
		protected transient PrivateKey SigningPriKey;
		protected transient boolean UseCass;

		/**
		 * Checks sig over command with the certificate's public key. It first rewrites bytes 2 and
		 * 3, the length half of the little-endian request header, so callers must pass a buffer
		 * they can give up. For NONE it succeeds only when the certificate has no public key; an
		 * unknown algorithm fails.
		 */
		protected boolean verify(TME_TAGS.ALGO_ID algoId, byte[] command, boolean sigHasTag, byte[] sig, EntitlementCertificate entitlementCertificate)
		{
			String ecdsaAlg;
			int signatureSize;

			// 96 bytes is two 48-byte P-384 values; both sizes are multiples of 4, so the
			// signature TLV built by generate needs no padding.
			switch (algoId)
			{
			case NONE:
				ecdsaAlg = "None";
				signatureSize = 0;
				break;
			case ECDSA_P384_SHA384:
				ecdsaAlg = "SHA384withECDSA";
				signatureSize = 96;
				break;
			case ECDSA_P521_SHA512:
				ecdsaAlg = "SHA512withECDSA";
				signatureSize = 136;
				break;
			default:
				logger.error("Invalid signing key size");
				return false;
			}

			// Verify the service level command
			if (signatureSize > 0)
			{
				if (!entitlementCertificate.isSigned())
				{
					logger.error("Entitlement certificate is not signed");
					return false;
				}
				else if (sig == null)
				{
					logger.error("Service Level Command is not signed");
					return false;
				}
				final int PACKET_LENGTH_LSB_OFFSET = 2;
				final int PACKET_LENGTH_MSB_OFFSET = 3;
				byte[] policyCert = entitlementCertificate.generate();
				if (policyCert == null)
				{
					logger.error("Unable to generate binary Entitlement certificate");
					return false;
				}
				// With sigHasTag, the 4 bytes of the signature tag are covered by the request
				// header already in command. Example: a 4-byte header plus 200-byte body, a
				// 96-byte signature and a 300-byte certificate give 204+96+300 = 600, matching the
				// full body of 200+4+96+300.
				int tagSize = ((!sigHasTag) ? 4 : 0);
				int length = ((signatureSize > 0) ? (command.length + signatureSize + policyCert.length - tagSize) : (command.length + policyCert.length - 4));
				// Only the low 16 bits are stored, low byte first, which matches the length field
				// in the top half of the little-endian header int; lengths above 0xFFFF wrap.
				command[PACKET_LENGTH_LSB_OFFSET] = (byte) ((length >> 0*Byte.SIZE) & 0xff);
				command[PACKET_LENGTH_MSB_OFFSET] = (byte) ((length >> 1*Byte.SIZE) & 0xff);
				try
				{
					Signature signature = Signature.getInstance(ecdsaAlg, provider);
					// The raw signature is turned back into an ASN.1 sequence, the form the JCA
					// ECDSA verifier accepts.
					signature.initVerify(RawECDSAPublicKey.toKey(entitlementCertificate.getPublicKey().PublicKeyValue));
					signature.update(command);
					if (signature.verify(RawECDSASignature.toSequence(sig, true)))
					{
						return true;
					}
					else
					{
						logger.error("Unable to verify signature using public key in Entitlement Certificate");
					}
				}
				catch (NoSuchAlgorithmException e)
				{
					logger.error(e.getMessage());
				}
				catch (InvalidKeyException e)
				{
					logger.error(e.getMessage());
				}
				catch (SignatureException e)
				{
					logger.error(e.getMessage());
				}
				return false;
			}
			else if (entitlementCertificate.hasPublicKey())
			{
				logger.error("Service Level Command specifies no signature, but Entitlement certificate has public key");
				return false;
			}

			return true;
		}

		/**
		 * Signs command with SigningPriKey and stores the raw fixed-size signature in sig.value.
		 * It then verifies the ASN.1 form with the certificate's public key, so a private key that
		 * does not pair with the certificate fails. The header length is patched as in verify; for
		 * NONE it returns true with sig.value set to null.
		 */
		protected boolean sign(TME_TAGS.ALGO_ID algoId, byte[] command, boolean sigHasTag, OutParam<byte[]> sig, EntitlementCertificate entitlementCertificate)
		{
			String ecdsaAlg;
			int signatureSize;

			switch (algoId)
			{
			case NONE:
				ecdsaAlg = "None";
				signatureSize = 0;
				break;
			case ECDSA_P384_SHA384:
				ecdsaAlg = "SHA384withECDSA";
				signatureSize = 96;
				break;
			case ECDSA_P521_SHA512:
				ecdsaAlg = "SHA512withECDSA";
				signatureSize = 136;
				break;
			default:
				logger.error("Invalid signing key size");
				return false;
			}

			// Unlike verify, an unsigned certificate is refused here even when the algorithm is
			// NONE.
			if (!entitlementCertificate.isSigned())
			{
				logger.error("Entitlement certificate is not signed");
				return false;
			}
			sig.value = null;
			final int PACKET_LENGTH_LSB_OFFSET = 2;
			final int PACKET_LENGTH_MSB_OFFSET = 3;
			byte[] policyCert = entitlementCertificate.generate();
			if (policyCert == null)
			{
				logger.error("Unable to generate binary Entitlement certificate");
				return false;
			}
			int tagSize = ((!sigHasTag) ? 4 : 0);
			int length = ((signatureSize > 0) ? (command.length + signatureSize + policyCert.length - tagSize) : (command.length + policyCert.length - 4));
			command[PACKET_LENGTH_LSB_OFFSET] = (byte) ((length >> 0*Byte.SIZE) & 0xff);
			command[PACKET_LENGTH_MSB_OFFSET] = (byte) ((length >> 1*Byte.SIZE) & 0xff);
			if (signatureSize > 0)
			{
				try
				{
					Signature signature = Signature.getInstance(ecdsaAlg, provider);
					signature.initSign(SigningPriKey);
					signature.update(command);
					byte[] asn1SignatureBytes = signature.sign();
					logger.debug("ASN.1 signature: " + ByteArray.toHexString(asn1SignatureBytes));
					// Converts the ASN.1 output to the raw signatureSize-byte form that is stored
					// in the request.
					sig.value = RawECDSASignature.toOctetString(asn1SignatureBytes, 0, signatureSize, true);
					logger.debug("Raw signature: " + ByteArray.toHexString(sig.value));
					logger.info("Length of signature: " + sig.value.length);
					signature.initVerify(RawECDSAPublicKey.toKey(entitlementCertificate.getPublicKey().PublicKeyValue));
					signature.update(command);
					if (signature.verify(asn1SignatureBytes))
					{
						return true;
					}
					else
					{
						logger.error("Unable to verify signature using public key in Entitlement Certificate");
					}
				}
				catch (NoSuchAlgorithmException e)
				{
					logger.error(e.getMessage());
				}
				catch (InvalidKeyException e)
				{
					logger.error(e.getMessage());
				}
				catch (SignatureException e)
				{
					logger.error(e.getMessage());
				}
				return false;
			}
			return true;
		}
	}

	/* Map definition for Image Authentication Request */
	public class imageAuthenticationRequestMap extends CommandSigning
	{
		/**
		 * -1 marks an unset version. validate rejects any negative value, so a version of 0x8000
		 * or more read from binary, which arrives as a negative short, also fails.
		 */
		public short CmdMinorVersion = -1;
		public short CmdMajorVersion = -1;
		public TME_TAGS.ALGO_ID CmdSigningAlgorithmId;
		public ImageDescriptor ImageDescriptor;
		public byte[] Signature;
		public EntitlementCertificate EntitlementCertificate;

		/**
		 * Produces indented JSON-like text. new String(new char[n]).replace turns n NUL chars into
		 * n spaces, nested maps are indented one tab further, null optional fields are skipped,
		 * and each later field starts with a comma.
		 */
		public String toString(String indent, int tabSize)
		{
			String tab = new String(new char[tabSize]).replace("\0", " ");
			String result = indent;
			result += "\"" + "SvcImageAuthentication" + "\" : " + "{";
				result += "\n" + indent + tab + "\"" + "CmdMinorVersion" + "\" : " + CmdMinorVersion;
				result += ",\n" + indent + tab + "\"" + "CmdMajorVersion" + "\" : " + CmdMajorVersion;
				if (CmdSigningAlgorithmId != null)
				{
					result += ",\n" + indent + tab + "\"" + "CmdSigningAlgorithmId" + "\" : " + "\"" + CmdSigningAlgorithmId + "\"";
				}
				if (ImageDescriptor != null)
				{
					result += ",\n" + ImageDescriptor.toString("ImageDescriptor", indent.length() + tabSize, tabSize);
				}
				if (Signature != null)
				{
					result += ",\n" + indent + tab + "\"" + "Signature" + "\" : " + "\"" + ByteArray.toHexString(Signature) + "\"";
				}
				if (EntitlementCertificate != null)
				{
					result += ",\n" + EntitlementCertificate.toString(indent.length() + tabSize, tabSize);
				}
			result += "\n" + indent + "}";
			return result;
		}

		/**
		 * Writes 2-byte little-endian minor and major versions, the algorithm id's low byte plus
		 * three zero bytes and the image descriptor. Unless cmdOnly, it then adds a signature TLV
		 * padded to 4 bytes and the entitlement certificate, and wraps everything in a 4-byte
		 * request header. size is tallied alongside, and the result becomes null when the tally
		 * differs from the real byte count.
		 */
		private byte[] generate(boolean cmdOnly)
		{
			byte[] map = null;
			int size = 0;

			try
			{
				ByteArrayOutputStream cmd_builder = new ByteArrayOutputStream();

				// Command minor and major version
				byte[] minor = ByteArray.toLittleEndianByteArray(CmdMinorVersion);
				cmd_builder.write(minor);
				byte[] major = ByteArray.toLittleEndianByteArray(CmdMajorVersion);
				cmd_builder.write(major);
				size += (2 + 2);

				// Command signing algorithm
				byte[] algoId = ByteArray.toLittleEndianByteArray(CmdSigningAlgorithmId.getValue());
				cmd_builder.write(algoId[0]);
				cmd_builder.write(0); // Padding
				cmd_builder.write(0); // Padding
				cmd_builder.write(0); // Padding
				size += (1 + 1 + 1 + 1);

				// Image Descriptor
				byte[] data = ImageDescriptor.generate();
				if (data == null) { return null; }
				cmd_builder.write(data);
				size += data.length;

				if (!cmdOnly)
				{
					// Signature
					if (Signature != null)
					{
						// The header int holds the length in its top 16 bits and the tag in its
						// low 16; written little-endian this gives tag then length, the order
						// parse reads back.
						int tag = ((Signature.length << (2*Byte.SIZE)) | TME_TAGS.TAGS.SIGNATURE.getValue());
						cmd_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cmd_builder.write(Signature);
						size += (4 + Signature.length);
						// Example: a 137-byte signature gets 4 - 137 % 4 = 3 zero bytes; the 96-
						// and 136-byte signatures from sign need none.
						if (((Signature.length) % 4) != 0)
						{
							int pad_size = 4 - ((Signature.length) % 4);
							byte[] padding = new byte[pad_size];
							cmd_builder.write(padding);
							size += pad_size;
						}
					}

					// Entitlement Certificate
					byte[] certificate = EntitlementCertificate.generate();
					if (certificate == null) { return null; }
					cmd_builder.write(certificate);
					size += certificate.length;
				}
				map = cmd_builder.toByteArray();

				// Add the request tag and length
				cmd_builder.reset();
				// This length counts only the body, not the 4 header bytes; the outer parse
				// depends on that when it passes len to the map parser.
				int tag = ((map.length << (2*Byte.SIZE)) | TME_REQUEST_ID.IMAGE_AUTHENTICATION_REQUEST.getValue());
				cmd_builder.write(ByteArray.toLittleEndianByteArray(tag));
				cmd_builder.write(map);
				size += 4;
				map = cmd_builder.toByteArray();
			}
			catch (IOException e)
			{
				logger.error(e.getMessage());
				logger.error("Error generating binary Image Authentication Request map.");
				return null;
			}

			if (map == null || size != map.length)
			{
				map = null;
			}
			return map;
		}

		public byte[] generate()
		{
			return generate(false);
		}

		/**
		 * Parses a request body that begins after the outer header, and succeeds only when exactly
		 * length bytes are consumed. Each step needs more than 4 bytes left, because the test is a
		 * strict less-than. Tags and lengths are read as signed shorts, so a length of 0x8000 or
		 * more reads as negative and is rejected.
		 */
		public boolean parse(byte[] cmd, int offset, int length)
		{
			short tag = 0, len = 0;
			boolean isTag;
			int index = 0;

			if (cmd == null || length+offset > cmd.length)
			{
				logger.error("Invalid length for binary Image Authentication Request");
				return false;
			}
			if (index+4 < length)
			{
				CmdMinorVersion = ByteArray.littleEndianToShort(cmd, offset+index);
				index += 2;
				CmdMajorVersion = ByteArray.littleEndianToShort(cmd, offset+index);
				index += 2;
			}
			else
			{
				logger.error("Invalid size for Image Authentication Request");
				return false;
			}
			if (index+4 < length)
			{
				// validate later rejects a null or UNKNOWN result.
				CmdSigningAlgorithmId = TME_TAGS.ALGO_ID.convert(cmd[offset+index]);
				index += 1;
				index += 3; // Padding
			}
			else
			{
				logger.error("Invalid size for Image Authentication Request");
				return false;
			}

			// Image Descriptor
			if (index+4 < length)
			{
				tag = ByteArray.littleEndianToShort(cmd, offset+index);
				index += 2;
				len = ByteArray.littleEndianToShort(cmd, offset+index);
				index += 2;
				isTag = true;
			}
			else
			{
				isTag = false;
			}
			if (!isTag || Unsigned.uint(tag) != TME_TAGS.TAGS.IMAGE_DESCRIPTOR.getValue() || len <= 0 || index+len > length)
			{
				logger.error("Invalid Image Descriptor tag or length");
				return false;
			}
			else
			{
				// Steps back over the header just read so the descriptor parser sees its own tag
				// and length; len grows by 4 to cover them.
				index -= 4; len += 4; // Include Tag + Length
				ImageDescriptor = new ImageDescriptor();
				if (!ImageDescriptor.parse(cmd, offset+index, len))
				{
					logger.error("Invalid Image Descriptor map");
					return false;
				}
				index += len;
			}

			// Signature
			if (index+4 < length)
			{
				tag = ByteArray.littleEndianToShort(cmd, offset+index);
				index += 2;
				len = ByteArray.littleEndianToShort(cmd, offset+index);
				index += 2;
				isTag = true;
			}
			else
			{
				isTag = false;
			}
			// The signature is optional. When this tag is not SIGNATURE, the tag and len already
			// read fall through and are checked as the entitlement certificate header.
			if (isTag && Unsigned.uint(tag) == TME_TAGS.TAGS.SIGNATURE.getValue())
			{
				if (len <= 0 || index+len > length)
				{
					logger.error("Invalid Signature length");
					return false;
				}
				Signature = new byte[len];
				ByteBuffer.wrap(cmd, offset+index, len).get(Signature);
				index += len;
				if ((len) % 4 != 0)
				{
					// Mirrors the padding written by generate: after a 137-byte signature, 3 bytes
					// are skipped to reach the next 4-byte boundary.
					index += (4 - len % 4);  // Skip Padding
				}

				// Try Entitlement Certificate tag again
				if (index+4 < length)
				{
					tag = ByteArray.littleEndianToShort(cmd, offset+index);
					index += 2;
					len = ByteArray.littleEndianToShort(cmd, offset+index);
					index += 2;
					isTag = true;
				}
				else
				{
					isTag = false;
				}
			}

			// Entitlement Certificate
			if (!isTag || Unsigned.uint(tag) != TME_TAGS.TAGS.ENTITLEMENT_CERTIFICATE.getValue() || len <= 0 || index+len > length)
			{
				logger.error("Invalid Entitlement Certificate tag or length");
				return false;
			}
			else
			{
				index -= 4; len += 4; // Include Tag + Length
				EntitlementCertificate = new EntitlementCertificate();
				if (!EntitlementCertificate.parse(cmd, offset+index, len))
				{
					logger.error("Invalid Entitlement Certificate map");
					return false;
				}
				index += len;
			}
			// Bytes left over after the certificate make the whole request fail.
			if (index != length)
			{
				logger.error("Image Authentication Request map not properly parsed");
				return false;
			}

			return true;
		}

		/**
		 * Checks the required fields and defers to the descriptor and certificate validators. A
		 * null signature passes either way. Only when sigCheck is true is a present but empty
		 * signature array rejected; sign and verify pass false.
		 */
		public boolean validate(boolean sigCheck)
		{
			if (CmdMinorVersion < 0)
			{
				logger.error("Required field \"CmdMinorVersion\" not specified.");
				return false;
			}
			if (CmdMajorVersion < 0)
			{
				logger.error("Required field \"CmdMajorVersion\" not specified.");
				return false;
			}
			if (CmdSigningAlgorithmId == null || CmdSigningAlgorithmId == TME_TAGS.ALGO_ID.UNKNOWN)
			{
				logger.error("Required field \"CmdSigningAlgorithmId\" not specified or empty.");
				return false;
			}
			if (ImageDescriptor == null)
			{
				logger.error("Required field \"ImageDescriptor\" not specified.");
				return false;
			}
			else if (!ImageDescriptor.validate())
			{
				logger.error("Error encountered in \"ImageDescriptor\".");
				return false;
			}
			if (sigCheck && Signature != null && Signature.length == 0)
			{
				logger.error("Error encountered in \"Signature\".");
				return false;
			}
			if (EntitlementCertificate == null)
			{
				logger.error("Required field \"EntitlementCertificate\" not specified.");
				return false;
			}
			else if (!EntitlementCertificate.validate())
			{
				logger.error("Error encountered in \"EntitlementCertificate\".");
				return false;
			}

			return true;
		}
	}

	/**
	 * Returns a leading newline followed by the request text, or only the newline when there is no
	 * request.
	 */
	public String toString(int indentSize, int tabSize)
	{
		String indent = new String(new char[indentSize]).replace("\0", " ");
		String result = "\n";
		if (SvcImageAuthentication != null) { result += SvcImageAuthentication.toString(indent, tabSize); }
		return result;
	}

	public String toString(int indentSize)
	{
		return toString(indentSize, 4);
	}

	@Override
	public String toString()
	{
		return toString(0, 4);
	}

	/**
	 * validate runs first, so the request map's generate never meets a null algorithm, descriptor
	 * or certificate; failed validation returns null.
	 */
	public byte[] generate()
	{
		if (!validate())
		{
			return null;
		}
		byte[] cmd = null;
		if (SvcImageAuthentication != null)
		{
			cmd = SvcImageAuthentication.generate();
		}

		return cmd;
	}

	/**
	 * Reads the outer header and, when its tag is the image authentication request, parses the len
	 * body bytes that follow. Example: empty input skips the header, leaves index 0 equal to
	 * length and returns true with no request, which validate then rejects. Input of 1 to 4 bytes,
	 * or an unrecognised tag, leaves index short of length and fails.
	 */
	public boolean parse(byte[] cmd, int offset, int length)
	{
		short tag = 0, len = 0;
		boolean isTag;
		int index = 0;

		if (cmd == null || length+offset > cmd.length)
		{
			logger.error("Invalid length for binary service level command");
			return false;
		}
		if (index+4 < length)
		{
			tag = ByteArray.littleEndianToShort(cmd, offset+index);
			index += 2;
			len = ByteArray.littleEndianToShort(cmd, offset+index);
			index += 2;
			isTag = true;
		}
		else
		{
			isTag = false;
		}
		if (isTag && Unsigned.uint(tag) == TME_REQUEST_ID.IMAGE_AUTHENTICATION_REQUEST.getValue())
		{
			if (len <= 0 || index+len > length)
			{
				logger.error("Invalid Image Authentication Request tag or length");
				return false;
			}
			SvcImageAuthentication = new imageAuthenticationRequestMap();
			if (!SvcImageAuthentication.parse(cmd, offset+index, len))
			{
				logger.error("Invalid Image Authentication Request map");
				return false;
			}
			index += len;
		}
		if (index != length)
		{
			logger.error("Binary service level command not properly parsed");
			return false;
		}

		return true;
	}

	/**
	 * cmd must be non-null here, because its length is read before the null check in the
	 * three-argument form.
	 */
	public boolean parse(byte[] cmd)
	{
		return parse(cmd, 0, cmd.length);
	}

	public boolean addEntitlementCertificate(EntitlementCertificate cert)
	{
		if (SvcImageAuthentication != null)
		{
			SvcImageAuthentication.EntitlementCertificate = cert;
			return true;
		}

		logger.error("Unable to add Entitlement Certificate to Service Level Command");
		return false;
	}

	public EntitlementCertificate getEntitlementCertificate()
	{
		if (SvcImageAuthentication != null)
		{
			return SvcImageAuthentication.EntitlementCertificate;
		}

		logger.error("Unable to get Entitlement Certificate From Service Level Command");
		return null;
	}

	/**
	 * An image authentication request carries no SoC nonce, so there is nothing to return.
	 */
	public byte[] getSocNonce()
	{
		return null;
	}

	/**
	 * Returns false in every case; the branch only chooses the log message. encrypt, decrypt and
	 * addEncryptKey behave the same way.
	 */
	public boolean addSocNonce(byte[] nonce)
	{
		if (SvcImageAuthentication != null)
		{
			logger.error("Image Authentication request does not require an SOC Nonce");
			return false;
		}

		logger.error("Unable to add SOC Nonce to Service Level Command");
		return false;
	}

	/**
	 * Signed only means a request exists with a non-empty signature array; whether that signature
	 * verifies is not checked.
	 */
	public boolean isSigned()
	{
		if (SvcImageAuthentication != null && SvcImageAuthentication.Signature != null && SvcImageAuthentication.Signature.length != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Signs the command-only encoding with sigHasTag true and stores whatever sig holds in the
	 * request, replacing any earlier signature. An ECDSA algorithm needs addPriKey and a
	 * certificate with a public key; with no request it returns false.
	 */
	public boolean sign()
	{
		OutParam<byte[]> sig = new OutParam<byte[]>();
		boolean result = false;

		if (SvcImageAuthentication != null)
		{
			if (!SvcImageAuthentication.validate(false))
			{
				logger.error("Service Level Command is not valid");
				return false;
			}
			result = SvcImageAuthentication.sign(SvcImageAuthentication.CmdSigningAlgorithmId, SvcImageAuthentication.generate(true), true, sig, SvcImageAuthentication.EntitlementCertificate);
			SvcImageAuthentication.Signature = sig.value;
		}

		if (!result)
		{
			logger.error("Unable to sign Service Level Command");
		}
		return result;
	}

	/**
	 * Rebuilds the same command-only bytes that sign used. It succeeds only if those fields and
	 * the certificate length are unchanged since signing.
	 */
	public boolean verify()
	{
		if (SvcImageAuthentication != null)
		{
			if (!SvcImageAuthentication.validate(false))
			{
				logger.error("Service Level Command is not valid");
				return false;
			}

			return SvcImageAuthentication.verify(SvcImageAuthentication.CmdSigningAlgorithmId, SvcImageAuthentication.generate(true), true, SvcImageAuthentication.Signature, SvcImageAuthentication.EntitlementCertificate);
		}

		logger.error("Unable to verify Service Level Command");
		return false;
	}

	public boolean isAuthed()
	{
		return isSigned();
	}

	public boolean encrypt()
	{
		if (SvcImageAuthentication != null)
		{
			logger.error("Image Authentication Request not encrypted");
			return false;
		}

		logger.error("Unable to encrypt Service Level Command");
		return false;
	}

	public boolean decrypt()
	{
		if (SvcImageAuthentication != null)
		{
			logger.error("Image Authentication Request not encrypted");
			return false;
		}

		logger.error("Unable to decrypt Service Level Command");
		return false;
	}

	/**
	 * Succeeds only when the image authentication request is present and passes its own validate.
	 */
	public boolean validate(boolean sigCheck)
	{
		boolean request = false;

		if (SvcImageAuthentication != null)
		{
			if (request)
			{
				logger.error("Multiple requests found in Service Level Command.");
				return false;
			}
			else
			{
				if (!SvcImageAuthentication.validate(sigCheck))
				{
					logger.error("Error encountered in \"SvcImageAuthentication\".");
					return false;
				}
				request = true;
			}
		}

		if (!request)
		{
			logger.error("No request specified in Service Level Command.");
			return false;
		}

		return true;
	}

	/**
	 * Turns sigCheck on, so a present but empty signature array is rejected; generate uses this
	 * form.
	 */
	public boolean validate()
	{
		return validate(true);
	}

	public boolean addEncryptKey(SecretKey key)
	{
		if (SvcImageAuthentication != null)
		{
			logger.error("Image Authentication does not use a symmetric encryption key");
			return false;
		}

		logger.error("Unable to add encryption key to Service Level Command");
		return false;
	}

	/**
	 * Stores the key on the request, but sign and verify check against the entitlement
	 * certificate's key instead.
	 */
	public boolean addPubKey(PublicKey key)
	{
		if (SvcImageAuthentication != null)
		{
			SvcImageAuthentication.SigningPubKey = key;
			return true;
		}

		logger.error("Unable to add signing public key to Service Level Command");
		return false;
	}

	public boolean addPriKey(PrivateKey key)
	{
		if (SvcImageAuthentication != null)
		{
			SvcImageAuthentication.SigningPriKey = key;
			return true;
		}

		logger.error("Unable to add signing private key to Service Level Command");
		return false;
	}

	/**
	 * Also discards any keys that were added, because they live on the request object.
	 */
	public void reset()
	{
		SvcImageAuthentication = null;
	}

	/**
	 * Writes this command as JSON with the shared Gson instance. Gson leaves out transient and
	 * static fields, so the keys are not saved and must be added again after a restore. Errors are
	 * only logged.
	 */
	public void save(String file)
	{
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
        {
        	GsonHex.gson.toJson(this, writer);
        }
        catch (IOException e)
        {
        	if (logger != null)
        	{
        		logger.error(e.getMessage());
        		logger.info("Unable to save JSON Service Level Command to: \"" + file + "\"");
        	}
        }
	}

	/**
	 * Passes no logger, so a failure returns null without any message.
	 */
	public static ServiceLevelCommand create(final String file)
	{
		return create(file, null);
	}

	/**
	 * Picks the format from the file extension: .hex text is hex-decoded and .bin is taken as raw
	 * bytes, both parsed by the binary constructors; anything else is read as Gson JSON. Buffers
	 * are sized from fis.available(). A .hex or .bin file that fails to parse still returns an
	 * object, with no request. An exception returns null and is logged only when a logger is
	 * given; the parameter hides the class logger.
	 */
	public static ServiceLevelCommand create(final String file, Logger logger)
	{
		ServiceLevelCommand cmd = null;

		try (FileInputStream fis = new FileInputStream(file))
		{
			if (logger != null) { logger.info("Restoring Service Level Command from: \"" + file + "\""); }
			if (file.endsWith(".hex"))
			{
				final Reader reader = new InputStreamReader(fis);
				final char[] bin = new char[fis.available()];
				reader.read(bin);
				return new ServiceLevelCommand(Hex.decode(String.valueOf(bin)));
			}
			else if (file.endsWith(".bin"))
			{
				final byte[] bin = new byte[fis.available()];
				fis.read(bin);
				return new ServiceLevelCommand(bin);
			}

			final Reader reader = new InputStreamReader(fis);
			cmd = GsonHex.gson.fromJson(reader, ServiceLevelCommand.class);
		}
		catch (Exception e)
		{
        	if (logger != null)
        	{
        		logger.error(e.getMessage());
        		logger.info("Unable to restore Service Level Command from: \"" + file + "\".");
        	}
        	return null;
		}

		return cmd;
	}

	/**
	 * A parse failure is logged and leaves no request; run validate() to learn whether the input
	 * was accepted.
	 */
	public ServiceLevelCommand(final byte[] input, final int offset, final int length)
	{
		if (!parse(input, offset, length)) reset();
	}

	/**
	 * Parses the whole array; a null bin throws, because parse reads its length.
	 */
	public ServiceLevelCommand(final byte[] bin)
	{
		if (!parse(bin)) reset();
	}

	/**
	 * Leaves the request null; Gson can also build instances through this no-argument constructor
	 * when restoring JSON.
	 */
	public ServiceLevelCommand()
	{
	}
}
