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
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;
import qualcomm.utils.GsonHex;
import qualcomm.utils.Hash;
import qualcomm.utils.RawECDSASignature;
import qualcomm.utils.SystemLogger;
import qualcomm.utils.Unsigned;

/**
 * Generate and Verify Entitlement Certificates.
 *
 */
public class EntitlementCertificate {
	private static final transient Logger logger = SystemLogger.getLogger(EntitlementCertificate.class);
	/**
	 * A single provider instance is shared by every Signature.getInstance call in this class.
	 */
	private static final transient BouncyCastleProvider provider = new BouncyCastleProvider();
	
	// transient variables (excluded from Entitlement Certificate by Gson)
	// Root Keys for Entitlement Certificate types
	private transient PublicKey RootEntitlementCAPubKey;
	/**
	 * The keys are transient, so Gson leaves them out of saved JSON. They are set per instance
	 * through addPubKey() and addPriKey().
	 */
	private transient PrivateKey RootEntitlementCAPriKey;
	private transient PublicKey OemRootEntitlementCAPubKey;
	private transient PrivateKey OemRootEntitlementCAPriKey;
	private transient PublicKey RootCodeSigningCAPubKey;
	private transient PrivateKey RootCodeSigningCAPriKey;
	private transient PublicKey RootTestCodeSigningCAPubKey;
	private transient PrivateKey RootTestCodeSigningCAPriKey;
	
	/**
	 * Class which encapsulates the Entitlements map found in an Entitlement
	 * Certificate.
	 */
	public static class entitlementsMap {
		
		public static class hashValuesMap {
			public TME_TAGS.HASH_ALGORITHM_ID AlgorithmIdentifier;
			public byte[] HashArray;
			
			public String toString(String title, String indent, int tabSize) {
				String tab = (new String(new char[tabSize])).replace("\0", " ");
				String result = indent;
				
				result += "\"" + title + "\" : {";

				if (null != this.AlgorithmIdentifier) {
					result += "\n" + indent + tab + "\"AlgorithmIdentifier\" : \"" + this.AlgorithmIdentifier + "\"";
				}
				if (null != this.HashArray) {
					result += ",\n" + indent + tab + "\"HashArray\" : \"" + ByteArray.toHexString(this.HashArray) + "\"";
				}
				
				result += "\n" + indent + "}";
				
				return result;
			}
			
			/**
			 * Writes two TLVs in a fixed order, AlgorithmIdentifier then HashArray, which is the
			 * order parse() requires. Returns null on failure.
			 */
			public byte[] generate() {
				ByteArrayOutputStream cert_builder;
				byte[] map = null;
				int tag;
				int size = 0; // keep track of how many bytes we expect
				try {
					cert_builder = new ByteArrayOutputStream();
					
					// ALGORITHM Identifier
					tag = 0x40000 | TME_TAGS.TAGS.HASH_ALGORITHM_ID.getValue(); // Tag value (4-byte length in upper 16 bits)
					// Each tag is one little-endian 32-bit word: the field id sits in the low 16
					// bits and the value length in the high 16 bits. On the wire the id therefore
					// comes first and the length second, which is what the two 16-bit reads in
					// parse() expect. 0x40000 encodes a 4-byte length, so a fixed field always
					// takes 8 bytes in total.
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					cert_builder.write(ByteArray.toLittleEndianByteArray(this.AlgorithmIdentifier.getValue())); // Tag length/value
					size += 8;
					
					// Hash Array
					tag = (this.HashArray.length << 16) | TME_TAGS.TAGS.HASH_ARRAY.getValue(); // Tag value
					// The length field holds the unpadded HashArray length. The padding added
					// below is not counted in it, and parse() skips it with the same rounding.
					// Example: a 48-byte SHA-384 hash needs no padding, and the whole map is 8 + 4
					// + 48 = 60 bytes.
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					cert_builder.write(this.HashArray);
					size += 4 + this.HashArray.length;
					// Determine if the Hash Array is aligned to entitlement word boundary (4 bytes)
					if ((this.HashArray.length % 4) != 0) {
						// pad/stuff with 0x00
						int pad_size = 4 - (this.HashArray.length % 4);
						// Pads with 1 to 3 zero bytes. Example: a 33-byte array gets 3 bytes and
						// ends on the 4-byte boundary at 36.
						byte[] padding = new byte[pad_size];
						cert_builder.write(padding);
						size += pad_size;
					}
			
					map = cert_builder.toByteArray();
				} catch (IOException e) {
					// The catch exists because OutputStream.write(byte[]) declares IOException.
					// Only that exception is handled, so a null AlgorithmIdentifier or HashArray
					// throws out of generate(); callers run validate() first.
					logger.error(e.getMessage());
					logger.error("Error generating binary Hash Values map.");
					return null;
				}
				
				// size mirrors every write. If it disagrees with the bytes produced, the map is
				// dropped by returning null, and callers treat that as a generation failure.
				if (size != map.length) {
					map = null;
				}
				
				return map;
			}
			
			/**
			 * Decodes the map from cert[offset, offset + length). Both fields are mandatory and
			 * must appear in this order. The map, including its alignment padding, must be
			 * consumed exactly or false is returned.
			 */
			public boolean parse(byte[] cert, int offset, int length) {
				boolean isTag = false;
				// pull individual entries from a binary Hash Values map
				int index = 0; // index relative to the beginning of the Hash Values map
				short tag=0;
				short len=0;
				
				if ((null == cert) || ((length + offset) > cert.length)) {
					logger.error("Invalid length for binary Hash Values map");
					return false;
				}
				
				//
				// get the tag and length
				//
				if ((index + 4) < length) { // ensure some value will be in the field
					// The strict comparison requires at least one byte after the 4-byte header. A
					// header that ends exactly at the end of the map is treated as absent.
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					isTag = true;
				}
				
				// ALGORITHM Identifier (Mandatory)
				if ( isTag && ((Unsigned.uint(tag) == (TME_TAGS.TAGS.HASH_ALGORITHM_ID.getValue())) && (len == 4) && ((index + len) <= length)) ) {
					// Algorithm Identifier
					this.AlgorithmIdentifier = TME_TAGS.HASH_ALGORITHM_ID.convert(ByteArray.littleEndianToInt(cert, offset + index));
					if (this.AlgorithmIdentifier == TME_TAGS.HASH_ALGORITHM_ID.UNKNOWN) {
						logger.error("Invalid Algorithm Identifier");
						return false;
					}
					index += len;
				} else {
					logger.error("Invalid Algorithm Identifier tag or length");
					return false;
				}
					
				// Hash Array (Mandatory)
				if ((index + 4) < length) { // ensure some value will be in the field
					isTag = true;
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index +=2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index +=2;
				} else
					isTag = false;
				if ( isTag && ((Unsigned.uint(tag) == (TME_TAGS.TAGS.HASH_ARRAY.getValue())) && (len > 0) && ((index + len) <= length)) ) {
					// Hash Array
					this.HashArray = new byte[len];
					ByteBuffer.wrap(cert, offset + index, len).get(this.HashArray);
					index += len;
					// Determine if the Hash Array is aligned to entitlement word boundary (4 bytes)
					if ((len % 4) != 0) {
						// Skips the zero padding that generate() adds after values whose length is
						// not a multiple of 4. Example: len 66 moves index by 66 + 2 = 68.
						index += (4 - (len % 4));
					}
				} else {
					logger.error("Invalid Hash Array tag or length");
					return false;
				}
				
				// Leftover bytes leave index short of length and fail the parse. These can be an
				// unknown tag, a field out of order, or trailing data.
				if (index != length) 
					logger.error("Hash Values map not properly parsed");
				else
					return true;
					
				return false;
			}
			
			public boolean validate() {
			
				if ((null == this.AlgorithmIdentifier) || (this.AlgorithmIdentifier == TME_TAGS.HASH_ALGORITHM_ID.UNKNOWN)) {
					logger.error("Required field \"AlgorithmIdentifier\" not specified or invalid.");
					return false;
				}
				
				if ((null == this.HashArray) || (0 == this.HashArray.length)) {
					logger.error("Required field \"HashArray\" not specified.");
					return false;
				}
				else if (!this.validate_hash_array_size()) {
					logger.error("Invalid \"HashArray\" length for \"AlgorithmIdentifier\".");
					return false;
				}
					
				return true;
			}
			
			/**
			 * Any identifier outside these three fails, even one that is not UNKNOWN.
			 */
			private boolean validate_hash_array_size() {
				// The HashArray length must match the digest size of the AlgorithmIdentifier
				if ((((this.AlgorithmIdentifier == TME_TAGS.HASH_ALGORITHM_ID.SHA_256) && (this.HashArray.length == 32)) ||
						((this.AlgorithmIdentifier == TME_TAGS.HASH_ALGORITHM_ID.SHA_384) && (this.HashArray.length == 48)) ||
						((this.AlgorithmIdentifier == TME_TAGS.HASH_ALGORITHM_ID.SHA_512) && (this.HashArray.length == 64))) ) {
					return true;
				}
				
				return false;
			}
		}

		public static class chipUniqueIdentifierMap {
			public Integer ProductIdentifier;
			public Integer[] SerialNumber;
			
			public String toString(String indent, int tabSize) {
				String tab = (new String(new char[tabSize])).replace("\0", " ");
				String result = indent;
				
				result += "\"ChipUniqueIdentifier\" : {";

				if (null != this.ProductIdentifier) {
					result += "\n" + indent + tab + "\"ProductIdentifier\" : \"0x" + Integer.toUnsignedString(this.ProductIdentifier, 16) + "\"";
				}
				if (null != this.SerialNumber) {
					result += ",\n" + indent + tab + "\"SerialNumber\" : [\n";
					for (int i=0; i < this.SerialNumber.length; i++) {
						result += indent + tab + tab + "\"0x" + Integer.toUnsignedString(this.SerialNumber[i], 16) + "\"";
						if (i < this.SerialNumber.length - 1) {
							result += ",\n";
						}
					}
					result += "\n" + indent + tab + "]";
				}
				
				result += "\n" + indent + "}";
				
				return result;
			}
			
			/**
			 * Both fields are mandatory here: ProductIdentifier as a 4-byte TLV, then SerialNumber
			 * as one TLV whose length is 4 bytes per word. Example: 3 serial words give a 12-byte
			 * value and a 24-byte map. Null fields throw rather than return null.
			 */
			public byte[] generate() {
				ByteArrayOutputStream cert_builder;
				byte[] map = null;
				int tag;
				int size = 0; // keep track of how many bytes we expect
				try {
					cert_builder = new ByteArrayOutputStream();
					
					// Chip Product Identifier
					tag = 0x40000 | TME_TAGS.TAGS.CHIP_PRODUCT_ID.getValue(); // Tag value
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					cert_builder.write(ByteArray.toLittleEndianByteArray(this.ProductIdentifier.intValue())); // Tag length/value
					size += 8;

					// Chip Serial Number
					tag = ((this.SerialNumber.length * 4) << 16) | TME_TAGS.TAGS.CHIP_SERIAL_NUMBER.getValue(); // Tag value
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					for (int i=0; i < this.SerialNumber.length; i++) {
						cert_builder.write(ByteArray.toLittleEndianByteArray(this.SerialNumber[i].intValue()));
					}
					size += 4 + (4*this.SerialNumber.length);
					
					map = cert_builder.toByteArray();
				} catch (IOException e) {
					logger.error(e.getMessage());
					logger.error("Error generating binary Chip Unique Identifier map.");
					return null;
				}
				
				if (size != map.length) {
					map = null;
				}
				
				return map;
			}
			
			public boolean parse(byte[] cert, int offset, int length) {
				boolean isTag = false;
				// pull individual entries from a binary Chip Unique Identifier map
				int index = 0; // index relative to the beginning of the Chip Unique Identifier map
				short tag=0;
				short len=0;
				
				if ((null == cert) || ((length + offset) > cert.length)) {
					logger.error("Invalid length for binary Chip Unique Identifier map");
					return false;
				}
				
				//
				// get the tag and length
				//
				if ((index + 4) < length) { // ensure some value will be in the field
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					isTag = true;
				}
				
				// ProductIdentifier (Mandatory)
				if ( isTag && ((Unsigned.uint(tag) == (TME_TAGS.TAGS.CHIP_PRODUCT_ID.getValue())) && (len == 4) && ((index + len) <= length)) ) {
					// Product Identifier
					this.ProductIdentifier = new Integer(ByteArray.littleEndianToInt(cert, offset + index));
					index += len;
				} else {
					logger.error("Invalid Product Identifier tag or length");
					return false;
				}
					
				// Serial Number (Mandatory)
				if ((index + 4) < length) { // ensure some value will be in the field
					isTag = true;
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index +=2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index +=2;
				} else
					isTag = false;
				if ( isTag && ((Unsigned.uint(tag) == (TME_TAGS.TAGS.CHIP_SERIAL_NUMBER.getValue())) && ((len > 0) && ((len % 4) == 0)) && ((index + len) <= length)) ) {
					// Serial Number
					this.SerialNumber = new Integer[len/4];
					for (int i=0; i < (len/4); i++) {
						this.SerialNumber[i] = new Integer(ByteArray.littleEndianToInt(cert, offset + index));
						index +=4;
					}
				} else {
					logger.error("Invalid Serial Number tag or length");
					return false;
				}
				
				if (index != length) 
					logger.error("Chip Unique Identifier map not properly parsed");
				else
					return true;
					
				return false;
			}
			
			/**
			 * Only presence is checked. Any ProductIdentifier value and any serial words are
			 * accepted.
			 */
			public boolean validate() {
			
				if (null == this.ProductIdentifier) {
					logger.error("Required field \"ProductIdentifier\" not specified.");
					return false;
				}
				
				if ((null == this.SerialNumber) || (0 == this.SerialNumber.length)) {
					logger.error("Required field \"SerialNumber\" not specified or empty.");
					return false;
				}
					
				return true;
			}
		}
		
		public static class chipConstraintsMap {
			public Integer RootKeysetVersion;
			public Integer SocHardwareVersion;
			public Integer OemIdentifier;
			public Integer OemProductIdentifier;
			public EnumSet<TME_TAGS.SOC_LCS> SocLifeCycleState;
			public Integer SocFeatureIdentifier;
			public Integer SocJtagIdentifier;
			public TME_TAGS.OEM_LCS OemLifeCycleState;
			public chipUniqueIdentifierMap ChipUniqueIdentifier;
			public hashValuesMap OemRcHash;
			public hashValuesMap OemBatchKeyHash;
			
			public String toString(String indent, int tabSize) {
				String tab = (new String(new char[tabSize])).replace("\0", " ");
				String result = indent;
				
				result += "\"ChipConstraints\" : {";
				boolean needComma = false;

				if (null != this.RootKeysetVersion) {
					result += "\n" + indent + tab + "\"RootKeysetVersion\" : " + this.RootKeysetVersion.intValue();
					needComma = true;
				}
				if (null != this.SocHardwareVersion) {
					if (needComma)
						result += ",";
					result += "\n" + indent + tab + "\"SocHardwareVersion\" : \"0x" + Integer.toUnsignedString(this.SocHardwareVersion, 16) + "\"";
					needComma = true;
				}
				if (null != this.OemIdentifier) {
					if (needComma)
						result += ",";
					result += "\n" + indent + tab + "\"OemIdentifier\" : \"0x" + Integer.toUnsignedString(this.OemIdentifier, 16) + "\"";
					needComma = true;
				}
				if (null != this.OemProductIdentifier) {
					if (needComma)
						result += ",";
					result += "\n" + indent + tab + "\"OemProductIdentifier\" : \"0x" + Integer.toUnsignedString(this.OemProductIdentifier, 16) + "\"";
					needComma = true;
				}
				if (null != this.SocLifeCycleState) {
					if (needComma)
						result += ",";
					result += "\n" + indent + tab + "\"SocLifeCycleState\" : [\n";
					int i = 0;
					for (TME_TAGS.SOC_LCS c : this.SocLifeCycleState) {
						result += indent + tab + tab + "\"" + c + "\"";
						if (i++ < (this.SocLifeCycleState.size() - 1)) {
							result += ",\n";
						}
					}
					result += "\n" + indent + tab + "]";
					needComma = true;
				}
				if (null != this.SocFeatureIdentifier) {
					if (needComma)
						result += ",";
					result += "\n" + indent + tab + "\"SocFeatureIdentifier\" : \"0x" + Integer.toUnsignedString(this.SocFeatureIdentifier, 16) + "\"";
					needComma = true;
				}
				if (null != this.SocJtagIdentifier) {
					if (needComma)
						result += ",";
					result += "\n" + indent + tab + "\"SocJtagIdentifier\" : \"0x" + Integer.toUnsignedString(this.SocJtagIdentifier, 16) + "\"";
					needComma = true;
				}
				if (null != this.OemLifeCycleState) {
					if (needComma)
						result += ",";
					result += "\n" + indent + tab + "\"OemLifeCycleState\" : \"" + this.OemLifeCycleState + "\"";
					needComma = true;
				}
				if (null != this.ChipUniqueIdentifier) {
					if (needComma)
						result += ",";
					result += "\n" + this.ChipUniqueIdentifier.toString(indent + tab, tabSize);
					
					needComma = true;
				}
				if (null != this.OemRcHash) {
					if (needComma)
						result += ",";
					result += "\n" + this.OemRcHash.toString("OemRcHash", indent + tab, tabSize);
					needComma = true;
				}
				if (null != this.OemBatchKeyHash) {
					if (needComma)
						result += ",";
					result += "\n" + this.OemBatchKeyHash.toString("OemBatchKeyHash", indent + tab, tabSize);
					needComma = true;
				}
				
				result += "\n" + indent + "}";
				
				return result;
			}
			
			/**
			 * Each field is written only when non-null, in the fixed order that parse() expects;
			 * reordering these blocks breaks round-trip parsing. An object with no fields set
			 * yields an empty array, not null.
			 */
			public byte[] generate() {
				ByteArrayOutputStream cert_builder;
				byte[] map = null;
				int tag;
				int size = 0; // keep track of how many bytes we expect
				try {
					cert_builder = new ByteArrayOutputStream();
					
					// ROOT_KSET_VERSION
					if (null != this.RootKeysetVersion) {
						tag = 0x40000 | TME_TAGS.TAGS.ROOT_KSET_VERSION.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(ByteArray.toLittleEndianByteArray(this.RootKeysetVersion.intValue())); // Tag length/value
						size += 8;
					}
					
					// SOC_HW_VERSION
					if (null != this.SocHardwareVersion) {
						tag = 0x40000 | TME_TAGS.TAGS.SOC_HW_VERSION.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(ByteArray.toLittleEndianByteArray(this.SocHardwareVersion.intValue())); // Tag length/value
						size += 8;
					}
					
					// OEM_ID
					if (null != this.OemIdentifier) {
						tag = 0x40000 | TME_TAGS.TAGS.OEM_ID.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(ByteArray.toLittleEndianByteArray(this.OemIdentifier.intValue())); // Tag length/value
						size += 8;
					}
					
					// OEM_PROD_ID
					if (null != this.OemProductIdentifier) {
						tag = 0x40000 | TME_TAGS.TAGS.OEM_PROD_ID.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(ByteArray.toLittleEndianByteArray(this.OemProductIdentifier.intValue())); // Tag length/value
						size += 8;
					}
					
					// SOC_LCS
					if (null != this.SocLifeCycleState) {
						int lcs = 0;
						tag = 0x40000 | TME_TAGS.TAGS.SOC_LCS.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						// set bits for each life-cycle state
						for (TME_TAGS.SOC_LCS c : this.SocLifeCycleState) {
							// The set becomes a bitmask by OR-ing each state's value, and parse()
							// splits it back bit by bit. Example: states with values 0x1 and 0x4
							// encode as 0x5.
							lcs |= c.getValue();
						}
						cert_builder.write(ByteArray.toLittleEndianByteArray(lcs)); // Tag length/value
						size += 8;
					}
					
					// SOC_FEATURE_ID
					if (null != this.SocFeatureIdentifier) {
						tag = 0x40000 | TME_TAGS.TAGS.SOC_FEATURE_ID.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(ByteArray.toLittleEndianByteArray(this.SocFeatureIdentifier.intValue())); // Tag length/value
						size += 8;
					}
					
					// SOC_JTAG_ID
					if (null != this.SocJtagIdentifier) {
						tag = 0x40000 | TME_TAGS.TAGS.SOC_JTAG_ID.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(ByteArray.toLittleEndianByteArray(this.SocJtagIdentifier.intValue())); // Tag length/value
						size += 8;
					}
					
					// OEM_LCS
					if (null != this.OemLifeCycleState) {
						tag = 0x40000 | TME_TAGS.TAGS.OEM_LCS.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(ByteArray.toLittleEndianByteArray(this.OemLifeCycleState.getValue())); // Tag length/value
						size += 8;
					}
					
					// CHIP_UNIQUE_ID
					if (null != this.ChipUniqueIdentifier) {
						// Nested maps are generated first so that their byte length can go into
						// the enclosing tag. A null from a nested map aborts this map as well.
						byte[] id = this.ChipUniqueIdentifier.generate();
						if (null == id)
							return null;
						tag = (id.length << 16) | TME_TAGS.TAGS.CHIP_UNIQUE_ID.getValue();
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(id);
						size += 4 + id.length;
					}
					
					// OEM_RC_HASH
					if (null != this.OemRcHash) {
						byte[] hash = this.OemRcHash.generate();
						if (null == hash)
							return null;
						tag = (hash.length << 16) | TME_TAGS.TAGS.OEM_RC_HASH.getValue();
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(hash);
						size += 4 + hash.length;
					}
					
					// OEM_BATCH_KEY_HASH
					if (null != this.OemBatchKeyHash) {
						byte[] hash = this.OemBatchKeyHash.generate();
						if (null == hash)
							return null;
						tag = (hash.length << 16) | TME_TAGS.TAGS.OEM_BATCH_KEY_HASH.getValue();
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(hash);
						size += 4 + hash.length;
					}
					
					map = cert_builder.toByteArray();
				} catch (IOException e) {
					logger.error(e.getMessage());
					logger.error("Error generating binary Chip Constraints map.");
					return null;
				}
				
				if (size != map.length) {
					map = null;
				}
				
				return map;
			}
			
			/**
			 * Every field is optional, but the fields must appear in the order generate() writes
			 * them. Each matched block reads the next header before the following check. A tag
			 * that is out of order or unknown is never matched and ends in the index != length
			 * failure.
			 */
			public boolean parse(byte[] cert, int offset, int length) {
				boolean isTag = false;
				// pull individual entries from a binary Chip Constraints map
				int index = 0; // index relative to the beginning of the Chip Constraints map
				short tag=0;
				short len=0;
				
				if ((null == cert) || ((length + offset) > cert.length)) {
					logger.error("Invalid length for binary Chip Constraints map");
					return false;
				}
				
				//
				// get the tag and length
				//
				if ((index + 4) < length) { // ensure some value will be in the field
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					isTag = true;
				}
				
				// Root Keyset Version (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.ROOT_KSET_VERSION.getValue()))) {
					// Fixed-size fields must carry exactly 4 bytes and must fit inside the map.
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid RootKeysetVersion length");
						return false;
					}
					// Root Keyset Version
					this.RootKeysetVersion = new Integer(ByteArray.littleEndianToInt(cert, offset + index));
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// SoC Hardware Version (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.SOC_HW_VERSION.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid SocHardwareVersion length");
						return false;
					}
					// SoC Hardware Version
					this.SocHardwareVersion = new Integer(ByteArray.littleEndianToInt(cert, offset + index));
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// Chip OEM Identifier (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.OEM_ID.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid OemIdentifier length");
						return false;
					}
					// OEM Identifier
					this.OemIdentifier = new Integer(ByteArray.littleEndianToInt(cert, offset + index));
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// OEM Product Identifier (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.OEM_PROD_ID.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid OemProductIdentifier length");
						return false;
					}
					// OEM Product Identifier
					this.OemProductIdentifier = new Integer(ByteArray.littleEndianToInt(cert, offset + index));
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// Soc Life-Cycle State (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.SOC_LCS.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid SocLifeCycleState length");
						return false;
					}
					// Soc Life-Cycle State
					int lcs = ByteArray.littleEndianToInt(cert, offset + index);
					// Each set bit is converted on its own, so the value must be a union of
					// single-bit states. A bit with no matching state rejects the whole map. A
					// value of 0 leaves SocLifeCycleState null, which validate() treats as absent.
					for (int i=0; i < 32; i++) {
						if (0 != (lcs & (1 << i))) {
							TME_TAGS.SOC_LCS state = TME_TAGS.SOC_LCS.convert(lcs & (1 << i));
							if (state == TME_TAGS.SOC_LCS.UNKNOWN) {
								logger.error("Unknown SocLifeCycleState set");
								return false;
							}
							// EnumSet.of needs at least one element, so the set is created at the
							// first set bit and added to afterwards.
							if (null == this.SocLifeCycleState) {
								this.SocLifeCycleState = EnumSet.of(state);
							} else {
								this.SocLifeCycleState.add(state);
							}
						}
					}
					index += len;
				
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// SoC Feature Identifier (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.SOC_FEATURE_ID.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid SocFeatureIdentifier length");
						return false;
					}
					// Soc Feature Identifier
					this.SocFeatureIdentifier = new Integer(ByteArray.littleEndianToInt(cert, offset + index));
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// SoC JTAG Identifier (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.SOC_JTAG_ID.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid SocJtagIdentifier length");
						return false;
					}
					// SoC JTAG Identifier
					this.SocJtagIdentifier = new Integer(ByteArray.littleEndianToInt(cert, offset + index));
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// OEM Life-Cycle State (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.OEM_LCS.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid OemLifeCycleState length");
						return false;
					}
					// OEM Life-Cycle State
					this.OemLifeCycleState = TME_TAGS.OEM_LCS.convert(ByteArray.littleEndianToInt(cert, offset + index));
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// Chip Unique ID (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.CHIP_UNIQUE_ID.getValue()))) {
					if ((len <= 0) || ((index + len) > length)) {
						logger.error("Invalid ChipUniqueIdentifier length");
						return false;
					}
					// Chip Unique Identifier
					this.ChipUniqueIdentifier = new chipUniqueIdentifierMap();
					// The nested parse gets the absolute offset and only the nested length, so it
					// reads nothing beyond its own value.
					if (!this.ChipUniqueIdentifier.parse(cert, offset + index, len)) {
						logger.error("Invalid ChipUniqueIdentifier map");
						return false;
					}
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// Current OEM RC Hash Values (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.OEM_RC_HASH.getValue()))) {
					if ((len <= 0) || ((index + len) > length)) {
						logger.error("Invalid OemRcHash length");
						return false;
					}
					// Current OEM RC Hash Values
					this.OemRcHash = new hashValuesMap();
					if (!this.OemRcHash.parse(cert, offset + index, len)) {
						logger.error("Invalid OemRcHash map");
						return false;
					}
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// Current OEM Batch Key Hash Values (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.OEM_BATCH_KEY_HASH.getValue()))) {
					if ((len <= 0) || ((index + len) > length)) {
						logger.error("Invalid OemBatchKeyHash length");
						return false;
					}
					// Current OEM Batch Key Hash Values
					this.OemBatchKeyHash = new hashValuesMap();
					if (!this.OemBatchKeyHash.parse(cert, offset + index, len)) {
						logger.error("Invalid OemBatchKeyHash map");
						return false;
					}
					index += len;
				}
				
				if (index != length) 
					logger.error("Chip Constraints map not properly parsed");
				else
					return true;
					
				return false;
			}
			
			/**
			 * Checks only the fields that are present. RootKeysetVersion must be non-zero, a
			 * life-cycle set must be non-empty, OemLifeCycleState must not be UNKNOWN, and nested
			 * maps must pass their own validate().
			 */
			public boolean validate() {
			
				//
				// optional fields
				//
				
				if ((null != this.RootKeysetVersion) && (0 == this.RootKeysetVersion.intValue())) {
					logger.error("\"RootKeysetVersion\" value cannot be zero.");
					return false;
				}
				
				if ((null != this.SocLifeCycleState) && (this.SocLifeCycleState.size() == 0)) {
					logger.error("Optional field \"SocLifeCycleState\" specified, but empty.");
					return false;
				}
				
				if ((null != this.OemLifeCycleState) && (this.OemLifeCycleState == TME_TAGS.OEM_LCS.UNKNOWN)) {
					logger.error("Optional field \"OemLifeCycleState\" invalid.");
					return false;
				}

				if ( (null != this.ChipUniqueIdentifier) && (!this.ChipUniqueIdentifier.validate())) {
					logger.error("Error encountered in \"ChipUniqueIdentifier\".");
					return false;
				}
				
				if ( (null != this.OemRcHash) && (!this.OemRcHash.validate())) {
					logger.error("Error encountered in \"OemRcHash\".");
					return false;
				}

				if ( (null != this.OemBatchKeyHash) && (!this.OemBatchKeyHash.validate())) {
					logger.error("Error encountered in \"OemBatchKeyHash\".");
					return false;
				}

				return true;
			}
		}
		
		public static class publicKeyMap {
			public TME_TAGS.CURVE_ID CurveIdentifier;
			public byte[] PublicKeyValue;
			
			public String toString(String indent, int tabSize) {
				String tab = (new String(new char[tabSize])).replace("\0", " ");
				String result = indent;
				
				result += "\"PublicKey\" : {";

				if (null != this.CurveIdentifier) {
					result += "\n" + indent + tab + "\"CurveIdentifier\" : \"" + this.CurveIdentifier + "\"";
				}
				if (null != this.PublicKeyValue) {
					result += ",\n" + indent + tab + "\"PublicKeyValue\" : \"" + ByteArray.toHexString(this.PublicKeyValue) + "\"";
				}
				
				result += "\n" + indent + "}";
				
				return result;
			}
			
			/**
			 * Writes CurveIdentifier, then PublicKeyValue padded to 4 bytes in the same way as
			 * HashArray. Example: a 97-byte key has tag length 97 and 3 pad bytes, giving a map of
			 * 8 + 4 + 97 + 3 = 112 bytes.
			 */
			public byte[] generate() {
				ByteArrayOutputStream cert_builder;
				byte[] map = null;
				int tag;
				int size = 0; // keep track of how many bytes we expect
				try {
					cert_builder = new ByteArrayOutputStream();
					
					// Curve Identifier
					tag = 0x40000 | TME_TAGS.TAGS.CURVE_ID.getValue(); // Tag value
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					cert_builder.write(ByteArray.toLittleEndianByteArray(this.CurveIdentifier.getValue())); // Tag length/value
					size += 8;

					// Public Key
					tag = (this.PublicKeyValue.length << 16) | TME_TAGS.TAGS.PUBLIC_KEY_VALUE.getValue(); // Tag value
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					cert_builder.write(this.PublicKeyValue);
					size += 4 + this.PublicKeyValue.length;
					if ((this.PublicKeyValue.length % 4) != 0) {
						// pad/stuff with 0x00
						int pad_size = 4 - (this.PublicKeyValue.length % 4);
						byte[] padding = new byte[pad_size];
						cert_builder.write(padding);
						size += pad_size;
					}
					
					map = cert_builder.toByteArray();
				} catch (IOException e) {
					logger.error(e.getMessage());
					logger.error("Error generating binary Public Key map.");
					return null;
				}
				
				if (size != map.length) {
					map = null;
				}
				
				return map;
			}
			
			/**
			 * CurveIdentifier must come first. The PublicKeyValue header is read only after the
			 * curve has been accepted.
			 */
			public boolean parse(byte[] cert, int offset, int length) {
				boolean isTag = false;
				// pull individual entries from a binary Public Key map
				int index = 0; // index relative to the beginning of the Public Key map
				short tag=0;
				short len=0;
				
				if ((null == cert) || ((length + offset) > cert.length)) {
					logger.error("Invalid length for binary Public Key map");
					return false;
				}
				
				//
				// get the tag and length
				//
				if ((index + 4) < length) { // ensure some value will be in the field
					isTag = true;
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
				}
				
				// Curve Identifier (Mandatory)
				if (isTag && ((Unsigned.uint(tag) == (TME_TAGS.TAGS.CURVE_ID.getValue())) && (len == 4) && ((index + len) <= length)) ) {
					// Curve Identifier
					this.CurveIdentifier = TME_TAGS.CURVE_ID.convert(ByteArray.littleEndianToInt(cert, offset + index));
					// A value that converts to UNKNOWN is rejected here instead of being kept.
					if (this.CurveIdentifier == TME_TAGS.CURVE_ID.UNKNOWN) {
						logger.error("Invalid Curve Identifier");
						return false;
					}
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				} else {
					logger.error("Invalid Curve Identifier tag or length");
					return false;
				}
					
				// Public Key Value (Mandatory)
				if (isTag && ((Unsigned.uint(tag) == (TME_TAGS.TAGS.PUBLIC_KEY_VALUE.getValue())) && (len > 0) && ((index + len) <= length)) ) {
					// Public Key Value
					this.PublicKeyValue = new byte[len];
					ByteBuffer.wrap(cert, offset + index, len).get(this.PublicKeyValue);
					index += len;
					// Determine if the Public Key Value is aligned to entitlement word boundary (4 bytes)
					if ((len % 4) != 0) {
						index += (4 - (len % 4));
					}
				} else {
					logger.error("Invalid Public Key Value tag or length");
					return false;
				}
				
				if (index != length) 
					logger.error("Public Key map not properly parsed");
				else
					return true;
					
				return false;
			}
			
			public boolean validate() {
			
				if ((null == this.CurveIdentifier) || (this.CurveIdentifier == TME_TAGS.CURVE_ID.UNKNOWN)) {
					logger.error("Required field \"CurveIdentifier\" not specified or invalid.");
					return false;
				}
				
				if ((null == this.PublicKeyValue) || (0 == this.PublicKeyValue.length)) {
					logger.error("Required field \"PublicKeyValue\" not specified.");
					return false;
				}
				
				return true;
			}
		}
		
		public static class oemRootEntitlementMap {
			public int InstanceVersion;
			public EnumSet<TME_TAGS.PUBLIC_KEY_ATTRIBUTES> Attributes;
			public EnumSet<TME_TAGS.INSTANTIATION_CONSTRAINTS> InstantiationConstraints;
			public chipConstraintsMap ChipConstraints;
			public publicKeyMap PublicKey;
		
			/**
			 * InstanceVersion 0 means "not set". validate() rejects it and parse() rejects a
			 * decoded 0, so a usable instance version is non-zero.
			 */
			public oemRootEntitlementMap() {
				this.InstanceVersion = 0;
			}
			
			public String toString(String indent, int tabSize) {
				String tab = (new String(new char[tabSize])).replace("\0", " ");
				String result = indent;
				
				result += "\"OemRootEntitlement\" : {";
				result += "\n" + indent + tab + "\"InstanceVersion\" : " + this.InstanceVersion;
				if (null != this.Attributes) {
					result += ",\n" + indent + tab + "\"Attributes\" : [\n";
					int i = 0;
					for (TME_TAGS.PUBLIC_KEY_ATTRIBUTES c : this.Attributes) {
						result += indent + tab + tab + "\"" + c  + "\"";
						if (i++ < (this.Attributes.size() - 1)) {
							result += ",\n";
						}
					}
					result += "\n" + indent + tab + "]";
				}
				if (null != this.InstantiationConstraints) {
					result += ",\n" + indent + tab + "\"InstantiationConstraints\" : [\n";
					int i = 0;
					for (TME_TAGS.INSTANTIATION_CONSTRAINTS c : this.InstantiationConstraints) {
						result += indent + tab + tab + "\"" + c + "\"";
						if (i++ < (this.InstantiationConstraints.size() - 1)) {
							result += ",\n";
						}
					}
					result += "\n" + indent + tab + "]";
				}
				if (null != this.ChipConstraints) {
					result += ",\n" + this.ChipConstraints.toString(indent + tab, tabSize);
				}
				if (null != this.PublicKey) {
					result += ",\n" + this.PublicKey.toString(indent + tab, tabSize);
				}
				
				result += "\n" + indent + "}";
				
				return result;
			}
			
			/**
			 * InstanceVersion is always written. Attributes and InstantiationConstraints are
			 * written only when non-null. ChipConstraints is always written and must be non-null,
			 * which validate() ensures. PublicKey is written only when non-null. This is the order
			 * parse() requires.
			 */
			public byte[] generate() {
				ByteArrayOutputStream cert_builder;
				byte[] map = null;
				int tag;
				int size = 0; // keep track of how many bytes we expect
				try {
					cert_builder = new ByteArrayOutputStream();
					
					// Instance Version
					tag = 0x40000 | TME_TAGS.TAGS.INSTANCE_VERSION.getValue(); // Tag value
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					cert_builder.write(ByteArray.toLittleEndianByteArray(this.InstanceVersion)); // Tag length/value
					size += 8;
					
					// Attributes
					if (null != this.Attributes) {
						int attributes = 0;
						tag = 0x40000 | TME_TAGS.TAGS.PUBLIC_KEY_ATTRIBUTES.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						// set bits for each attribute
						for (TME_TAGS.PUBLIC_KEY_ATTRIBUTES c : this.Attributes) {
							attributes |= c.getValue();
						}
						cert_builder.write(ByteArray.toLittleEndianByteArray(attributes)); // Tag length/value
						size += 8;
					}
					
					// Instantiation Constraints
					if (null != this.InstantiationConstraints) {
						int constraints = 0;
						tag = 0x40000 | TME_TAGS.TAGS.INSTANTIATION_CONSTRAINTS.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						// set bits for each constraint
						for (TME_TAGS.INSTANTIATION_CONSTRAINTS c : this.InstantiationConstraints) {
							constraints |= c.getValue();
						}
						cert_builder.write(ByteArray.toLittleEndianByteArray(constraints)); // Tag length/value
						size += 8;
					}
					
					// Chip Constraints
					byte[] constraints = this.ChipConstraints.generate();
					if (null == constraints)
						return null;
					tag = (constraints.length << 16) | TME_TAGS.TAGS.CHIP_CONSTRAINTS.getValue(); // Tag value
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					cert_builder.write(constraints);
					size += 4 + constraints.length;
						
					// Public Key
					if (null != this.PublicKey) {
						byte[] key = this.PublicKey.generate();
						if (null == key)
							return null;
						tag = (key.length << 16) | TME_TAGS.TAGS.PUBLIC_KEY.getValue(); // Tag value
						cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
						cert_builder.write(key);
						size += 4 + key.length;
					}
					
					map = cert_builder.toByteArray();
				} catch (IOException e) {
					logger.error(e.getMessage());
					logger.error("Error generating binary OEM Root Entitlement map.");
					return null;
				}
				
				if (size != map.length) {
					map = null;
				}
				
				return map;
			}
			
			/**
			 * Expected order: InstanceVersion (mandatory, non-zero), Attributes and
			 * InstantiationConstraints (optional), ChipConstraints (mandatory), then PublicKey
			 * (optional).
			 */
			public boolean parse(byte[] cert, int offset, int length) {
				boolean isTag = false;
				// pull individual entries from a binary OEM Root Entitlement map
				int index = 0; // index relative to the beginning of the OEM Root Entitlement map
				short tag=0;
				short len=0;
				
				if ((null == cert) || ((length + offset) > cert.length)) {
					logger.error("Invalid length for binary OEM Root Entitlement certificate");
					return false;
				}
				
				//
				// get the tag and length
				//
				if ((index + 4) < length) { // ensure some value will be in the field
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					isTag = true;
				}
				
				// Instance Version (Mandatory)
				if (!isTag || !(Unsigned.uint(tag) == (TME_TAGS.TAGS.INSTANCE_VERSION.getValue())) || (len != 4) || ((index + len) > length) ) {
					logger.error("Invalid OEM Root Entitlement Instance Version tag or length");
					return false;
				}
				// Instance Version
				this.InstanceVersion = ByteArray.littleEndianToInt(cert, offset + index);
				// Zero is reserved for "not set" (see validate()), so a decoded zero is rejected.
				if (this.InstanceVersion == 0) {
					logger.error("Invalid OEM Root Entitlement Instance Version");
					return false;
				}
				index += len;
				// get the tag and length for next tag
				if ((index + 4) < length) { // check for space for another tag
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					isTag = true;
				} else
					isTag = false;
				
				// Attributes (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.PUBLIC_KEY_ATTRIBUTES.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid Attributes length");
						return false;
					}
					// Attributes
					int attributes = ByteArray.littleEndianToInt(cert, offset + index);
					// Uses the same single-bit decoding as SocLifeCycleState. Every set bit must
					// map to a known attribute, and a value of 0 leaves Attributes null.
					for (int i=0; i < 32; i++) {
						if (0 != (attributes & (1 << i))) {
							TME_TAGS.PUBLIC_KEY_ATTRIBUTES attr = TME_TAGS.PUBLIC_KEY_ATTRIBUTES.convert(attributes & (1 << i));
							if (attr == TME_TAGS.PUBLIC_KEY_ATTRIBUTES.UNKNOWN) {
								logger.error("Unknown Attributes set");
								return false;
							}
							if (null == this.Attributes) {
								this.Attributes = EnumSet.of(attr);
							} else {
								this.Attributes.add(attr);
							}
						}
					}
					index += len;
				
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// Instantiation Constraints (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.INSTANTIATION_CONSTRAINTS.getValue()))) {
					if ((4 != len) || ((index + len) > length)) {
						logger.error("Invalid Instantiation Constraints length");
						return false;
					}
					// Instantiation Constraints
					int vector = ByteArray.littleEndianToInt(cert, offset + index);
					// Every set bit must map to a known constraint; a value of 0 leaves
					// InstantiationConstraints null.
					for (int i=0; i < 32; i++) {
						if (0 != (vector & (1 << i))) {
							TME_TAGS.INSTANTIATION_CONSTRAINTS vec = TME_TAGS.INSTANTIATION_CONSTRAINTS.convert(vector & (1 << i));
							if (vec == TME_TAGS.INSTANTIATION_CONSTRAINTS.UNKNOWN) {
								logger.error("Unknown Instantiation Constraints set");
								return false;
							}
							if (null == this.InstantiationConstraints) {
								this.InstantiationConstraints = EnumSet.of(vec);
							} else {
								this.InstantiationConstraints.add(vec);
							}
						}
					}
					index += len;
				
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}
					
				// Chip Constraints (Mandatory)
				if (!isTag || !(Unsigned.uint(tag) == (TME_TAGS.TAGS.CHIP_CONSTRAINTS.getValue())) || (len < 0) || ((index + len) > length)) {
					logger.error("Invalid Chip Constraints tag or length");
					return false;
				}
				// Chip Constraints
				this.ChipConstraints = new chipConstraintsMap();
				if (!this.ChipConstraints.parse(cert, offset + index, len)) {
					logger.error("Invalid Chip Constraints map");
					return false;
				}
				index += len;
				// get the tag and length for next tag
				if ((index + 4) < length) { // check for space for another tag
					isTag = true;
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
				} else
					isTag = false;
				
				// Public Key (Optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.PUBLIC_KEY.getValue()))) {
					if ((len <= 0) || ((index + len) > length)) {
						logger.error("Invalid Public Key length");
						return false;
					}
					// Public Key
					this.PublicKey = new publicKeyMap();
					if (!this.PublicKey.parse(cert, offset + index, len)) {
						logger.error("Invalid Public Key map");
						return false;
					}
					index += len;
				}
				
				if (index != length) 
					logger.error("OEM Root Entitlement map not properly parsed");
				else
					return true;
					
				return false;
			}
		
			public boolean validate() {
				
				if (this.InstanceVersion == 0) {
					logger.error("Required field \"InstanceVersion\" not specified.");
					return false;
				}

				if ((null != this.Attributes) && (this.Attributes.size() == 0)) {
					logger.error("Optional field \"Attributes\" specified, but empty.");
					return false;
				}
				
				if ((null != this.InstantiationConstraints) && (this.InstantiationConstraints.size() == 0)) {
					logger.error("Optional field \"InstantiationConstraints\" specified, but empty.");
					return false;
				}
				
				if (null == this.ChipConstraints) {
					logger.error("Required field \"ChipConstraints\" not specified.");
					return false;
				}
				
				if ((null == this.ChipConstraints) || (!this.ChipConstraints.validate())) {
					logger.error("Error encountered in \"ChipConstraints\".");
					return false;
				}
				
				if ((null != this.PublicKey) && (!this.PublicKey.validate())) {
					logger.error("Error encountered in \"PublicKey\".");
					return false;
				}

				return true;
			}
		}
		
		// Entitlement Certificate may contain one or more of these Entitlements
		// (currently only OEM Root Entitlement supported)
		public oemRootEntitlementMap OemRootEntitlement;
		
		public String toString(String indent, int tabSize) {
			String tab = (new String(new char[tabSize])).replace("\0", " ");
			String result = indent;
			
			result += "\"Entitlements\" : {";
			result += "\n";

			if (null != this.OemRootEntitlement) {
					result += this.OemRootEntitlement.toString(indent + tab, tabSize);
			}
			result += "\n" + indent + "}";
			
			return result;
		}
		
		/**
		 * With no OemRootEntitlement the result is an empty array rather than null. validate() is
		 * what rejects that case.
		 */
		public byte[] generate() {
			ByteArrayOutputStream cert_builder;
			byte[] map = null;
			int tag;
			int size = 0; // keep track of how many bytes we expect
			cert_builder = new ByteArrayOutputStream();
			
			try {
				// Oem Root Entitlement
				if (null != this.OemRootEntitlement) {
					byte[] entitlement = this.OemRootEntitlement.generate();
					if (null == entitlement)
						return null;
					tag = (entitlement.length << 16) | TME_TAGS.TAGS.OEM_ROOT_ENTITLEMENT.getValue();
					cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
					cert_builder.write(entitlement);
					size += 4 + entitlement.length;
				}	

				map = cert_builder.toByteArray();
			} catch (IOException e) {
				logger.error(e.getMessage());
				logger.error("Error generating binary Entitlements map.");
				return null;
			}
			
			if (size != map.length) {
				map = null;
			}
			
			return map;
		}
		
		/**
		 * The only entitlement accepted is OemRootEntitlement. Any other tag leaves it null and
		 * fails below.
		 */
		public boolean parse(byte[] cert, int offset, int length) {
			boolean isTag = false;
			// pull individual entries from a binary Entitlements map provided by caller
			int index = 0; // index relative to the beginning of the Entitlements map
			short tag=0;
			short len=0;
			
			// get 16-bit tag/length values
			//
			// The Entitlements map (including length) must fit within the
			// provided buffer
			if ((null != cert) && ((length + offset) <= cert.length)) {
				//
				// get the tag and length of the Entitlements map
				//
				if ((index + 4) < length) { // ensure some value will be in the field
					tag = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					len = ByteArray.littleEndianToShort(cert, offset + index);
					index += 2;
					isTag = true;
				}

				// at least one Entitlement (optional) is required
				// OEM Root Entitlement (optional)
				if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.OEM_ROOT_ENTITLEMENT.getValue()))) {
					if ((len <= 0) || ((index + len) > length)) {
						logger.error("Invalid Oem Root Entitlement map size");
						return false;
					}
					// Oem Root Entitlement map
					this.OemRootEntitlement = new oemRootEntitlementMap();
					if (!this.OemRootEntitlement.parse(cert, offset + index, len)) { // If Oem Root Entitlement map is not valid return false
						logger.error("Invalid Oem Root Entitlement map");
						return false;
					}
					index += len;
					// get the tag and length for next tag
					if ((index + 4) < length) { // check for space for another tag
						isTag = true;
						tag = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
						len = ByteArray.littleEndianToShort(cert, offset + index);
						index += 2;
					} else
						isTag = false;
				}

				// There must be a valid Entitlement in the Entitlements map
				if (null == this.OemRootEntitlement) {
					logger.error("Entitlements map contains no Entitlement");
					return false;
				}
				
				// Verify all of the data was parsed
				if (index != length) {
					logger.error("Entitlements map not properly parsed");
					return false;
				}
				
				return true;
			}
			
			logger.error("Invalid length for binary Entitlements map");
			return false;
		}
		
		public boolean validate() {
			//
			// At least one entitlement is required
			//
			if ((null == this.OemRootEntitlement)) {
				logger.error("One \"Entitlements\" type (\"OemRootEntitlement\") must be specified.");
				return false;
			}
			else if ((null != this.OemRootEntitlement) && (!this.OemRootEntitlement.validate())) {
				logger.error("Error encountered validating \"BootEntitlement\".");
				return false;
			}
			
			// Currently, only one "entitlement" type is supported

			return true;
		}
	}
	
	//
	// Class variables
	//
	public int CertificateVersion = 0;
	/**
	 * UNKNOWN values and version 0 mark unset fields. validate() rejects them, and reset()
	 * restores them.
	 */
	public TME_TAGS.KEY_ID KeyIdentifier = TME_TAGS.KEY_ID.UNKNOWN;
	public TME_TAGS.ALGO_ID AlgorithmIdentifier = TME_TAGS.ALGO_ID.UNKNOWN;
	public entitlementsMap Entitlements = new entitlementsMap();
	/**
	 * Raw signature bytes in the fixed-length form produced by sign(). Null until the certificate
	 * is signed or parsed.
	 */
	public byte[] Signature_2;
	
	/**
	 * Output is JSON-shaped text for display. indentSize spaces prefix this level and tabSize
	 * spaces are added per nesting level; for example, 0 and 4 indent the top fields by four
	 * spaces.
	 */
	public String toString(int indentSize, int tabSize) {
		String indent = (new String(new char[indentSize])).replace("\0", " ");
		String tab = (new String(new char[tabSize])).replace("\0", " ");
		String result = indent;
		
		result += "\"EntitlementCertificate\" : {";
		result += "\n" + indent + tab + "\"CertificateVersion\" : " + this.CertificateVersion;
		result += ",\n" + indent + tab + "\"KeyIdentifier\" : \"" + this.KeyIdentifier + "\"";
		result += ",\n" + indent + tab + "\"AlgorithmIdentifier\" : \"" + this.AlgorithmIdentifier + "\"";
		
		// recurse through Entitlement Certificate
		
		if (null != this.Entitlements) {
			result += ",\n" + this.Entitlements.toString(indent + tab, tabSize);
		}

		if (null != this.Signature_2) {
			result += ",\n" + indent + tab + "\"Signature\" : \"" + ByteArray.toHexString(this.Signature_2) + "\"";
		}
		
		result += "\n" + indent + "}";
		
		return result;
	}
	
	public String toString(int indentSize) {
		return this.toString(indentSize, 4);
	}
	
	@Override
	public String toString() {
		return this.toString(0, 4);
	}
	
	/**
	 * Requires a certificate that validates with its signature present. Layout: the outer
	 * ENTITLEMENT_CERTIFICATE tag, then CertificateVersion, KeyIdentifier, AlgorithmIdentifier,
	 * Entitlements and Signature, in the order parse() checks them. Returns null on any failure.
	 */
	public byte[] generate() {
		ByteArrayOutputStream cert_builder;
		byte[] cert = null;
		int tag;
		int size = 0; // keep track of how many bytes we expect

		// Verify all required fields are set properly (including the signature)
		if (!this.validate())
			return cert;

		try {
			cert_builder = new ByteArrayOutputStream();
			
			// Certificate Version
			tag = 0x40000 | TME_TAGS.TAGS.CERTIFICATE_VERSION.getValue(); // Tag value (4-byte length in upper 16 bits)
			cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
			cert_builder.write(ByteArray.toLittleEndianByteArray(this.CertificateVersion)); // Tag length/value
			size += 8;
			
			// Key Identifier
			tag = 0x40000 | TME_TAGS.TAGS.KEY_ID.getValue(); // Tag value
			cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
			cert_builder.write(ByteArray.toLittleEndianByteArray(this.KeyIdentifier.getValue())); // Tag length/value
			size += 8;

			// Algorithm Identifier
			tag = 0x40000 | TME_TAGS.TAGS.ALGORITHM_ID.getValue(); // Tag value
			cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
			cert_builder.write(ByteArray.toLittleEndianByteArray(this.AlgorithmIdentifier.getValue())); // Tag length/value
			size += 8;

			// Entitlement
			byte[] entitlements = this.Entitlements.generate();
			if (null == entitlements)
				return null;
			tag = (entitlements.length << 16) | TME_TAGS.TAGS.ENTITLEMENTS.getValue(); // Tag value
			cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
			cert_builder.write(entitlements);
			size += 4 + entitlements.length;

			// Signature
			tag = (this.Signature_2.length << 16) | TME_TAGS.TAGS.SIGNATURE.getValue(); // Tag value
			// The length field holds the unpadded signature length. The pad bytes are counted only
			// in the outer size.
			cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
			cert_builder.write(this.Signature_2);
			size += 4 + this.Signature_2.length;
			// Pad Signature value to the nearest entitlement word boundary
			if ((this.Signature_2.length % 4) != 0) {
				// pad/stuff with 0x00
				int pad_size = 4 - (this.Signature_2.length % 4);
				byte[] padding = new byte[pad_size];
				cert_builder.write(padding);
				size += pad_size;
			}
			
			// Entitlement Certificate payload, now wrap everything in an Entitlement Certificate Tag/Length
			byte[] entitlement_cert = cert_builder.toByteArray();
			// The builder is cleared so the payload can be written again behind its wrapping tag.
			// The copy taken just before holds the payload bytes.
			cert_builder.reset();
			// The outer length is the payload size before these 4 header bytes are added; parse()
			// compares it with length minus 4. Example: a 300-byte payload gives tag (300 << 16) |
			// id, and the final size is 304.
			tag = (size << 16) | TME_TAGS.TAGS.ENTITLEMENT_CERTIFICATE.getValue(); // Tag value
			cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
			cert_builder.write(entitlement_cert);
			size += 4;
			
			// Capture Entitlement Certificate byte array
			cert = cert_builder.toByteArray();
		} catch (IOException e) {
			logger.error(e.getMessage());
			logger.error("Error generating binary Entitlement Certificate.");
			return null;
		}
		
		if (size != cert.length) {
			cert= null;
		}
		
		return cert;
	}
	
	/**
	 * Decodes exactly one certificate from cert[offset, offset + length). CertificateVersion must
	 * be 1, and KeyIdentifier and AlgorithmIdentifier must convert to values other than UNKNOWN.
	 * Entitlements and Signature must be non-empty. On failure, the fields parsed so far remain
	 * set.
	 */
	public boolean parse(byte[] cert, int offset, int length) {
		boolean isTag = false;
		// pull individual entries from a binary Entitlement Certificate
		int index = 0; // index relative to the beginning of the Entitlement Certificate
		short tag=0;
		short len=0;
		
		// get 16-bit tag/length values
		//
		// The Entitlement Certificate (including length) must fit within the
		// provided buffer
		if ((null == cert) || ((length + offset) > cert.length)) {
			logger.error("Invalid length for binary entitlement certificate");
			return false;
		}
		//
		// get the tag and length of the entitlement certificate
		//
		if ((index + 4) < length) { // ensure some value will be in the field
			tag = ByteArray.littleEndianToShort(cert, offset + index);
			index += 2;
			len = ByteArray.littleEndianToShort(cert, offset + index);
			index += 2;
			isTag = true;
		}
		// The outer length must equal exactly the bytes left after this 4-byte header, so any data
		// after the certificate is rejected. Because len is a short, an outer length of 0x8000 or
		// more reads as negative and fails here.
		if (isTag && (Unsigned.uint(tag) == (TME_TAGS.TAGS.ENTITLEMENT_CERTIFICATE.getValue())) && (!(len <= 0)) && (len == (length - index))) {
			//
			// get the tag and length of the entitlement certificate version (field might be empty)
			//
			if ((index + 4) < length) { // ensure some value will be in the field
				tag = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				len = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				isTag = true;
			} else
				isTag = false;
			if (isTag && (Unsigned.uint(tag) == TME_TAGS.TAGS.CERTIFICATE_VERSION.getValue()) && (len == 4) && ((index + len) <= length)) { // ensure the value fits within the remaining buffer
				
				// Certificate Version
				this.CertificateVersion = ByteArray.littleEndianToInt(cert, offset + index);
				// Parsing accepts only version 1, while validate() rejects only 0.
				if (this.CertificateVersion != 1) {
					logger.error("Invalid Certificate Version");
					return false;
				}
				index += len;
			} else {
				logger.error("Invalid Certificate Version tag or length");
				return false;
			}
			
			//
			// get the tag and length of the entitlement certificate Key Identifier (field might be empty)
			//
			if ((index + 4) < length) { // ensure some value will be in the field
				tag = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				len = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				isTag = true;
			} else
				isTag = false;
			if (isTag && (Unsigned.uint(tag) == TME_TAGS.TAGS.KEY_ID.getValue()) && (len == 4) && ((index + len) <= length)) { // ensure the value fits within the remaining buffer
				
				// Key Identifier
				this.KeyIdentifier = TME_TAGS.KEY_ID.convert(ByteArray.littleEndianToInt(cert, offset + index));
				if (this.KeyIdentifier == TME_TAGS.KEY_ID.UNKNOWN) {
					logger.error("Invalid Key Identifier");
					return false;
				}
				index += len;
			} else {
				logger.error("Invalid Key Identifier tag or length");
				return false;
			}
			
			//
			// get the tag and length of the entitlement certificate Algorithm Identifier (field might be empty)
			//
			if ((index + 4) < length) { // ensure some value will be in the field
				tag = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				len = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				isTag = true;
			} else
				isTag = false;
			if (isTag && (Unsigned.uint(tag) == TME_TAGS.TAGS.ALGORITHM_ID.getValue()) && (len == 4) && ((index + len) <= length)) { // ensure the value fits within the remaining buffer
				
				// Algorithm Identifier
				this.AlgorithmIdentifier = TME_TAGS.ALGO_ID.convert(ByteArray.littleEndianToInt(cert, offset + index));
				if (this.AlgorithmIdentifier == TME_TAGS.ALGO_ID.UNKNOWN) {
					logger.error("Invalid Algorithm Identifier");
					return false;
				}
				index += len;
			} else {
				logger.error("Invalid Algorithm Identifier tag or length");
				return false;
			}
			
			//
			// get the tag and length of the entitlement certificate Entitlements map (field might be empty)
			//
			if ((index + 4) < length) { // ensure some value will be in the field
				tag = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				len = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				isTag = true;
			} else
				isTag = false;
			if (isTag && (Unsigned.uint(tag) == TME_TAGS.TAGS.ENTITLEMENTS.getValue()) && (len > 0) && ((index + len) <= length)) { // ensure the value fits within the remaining buffer
				
				// Entitlements map
				if (!this.Entitlements.parse(cert, offset + index, len)) { 
					logger.error("Invalid Entitlements map");
					return false;
				}
				index += len;
			} else {
				logger.error("Invalid Entitlements tag or length");
				return false;
			}

			//
			// get the tag and length of the entitlement certificate Signature (field might be empty)
			//
			if ((index + 4) < length) { // ensure some value will be in the field
				tag = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				len = ByteArray.littleEndianToShort(cert, offset + index);
				index += 2;
				isTag = true;
			} else
				isTag = false;
			if (isTag && Unsigned.uint(tag) == TME_TAGS.TAGS.SIGNATURE.getValue() && (len > 0) && ((index + len) <= length)) { // ensure the value fits within the remaining buffer
				
				// Signature
				this.Signature_2 = new byte[len];
				// The bytes are copied out, so the certificate keeps no reference to the input
				// buffer.
				ByteBuffer.wrap(cert, offset + index, len).get(this.Signature_2);
				index += len;
				// Determine if the signature is aligned to entitlement word boundary (4 bytes)
				if ((len % 4) != 0) {
					index += (4 - (len % 4));
				}
			} else {
				logger.error("Invalid Signature tag or length");
				return false;
			}

			if (index != length) 
				logger.error("Binary certificate not properly parsed");
			else
				return true;
		} else {
			logger.error("Invalid Entitlement Certificate tag or length");
			return false;
		}
			
		return false;
	}
	
	/**
	 * cert must not be null, because cert.length is read before parse() can check it.
	 */
	public boolean parse(byte[] cert) {
		return parse(cert, 0, cert.length);
	}

	/**
	 * True only when the whole chain down to PublicKeyValue is non-null; CurveIdentifier is not
	 * looked at.
	 */
	public boolean hasPublicKey() {
		if ((null != this.Entitlements.OemRootEntitlement)
				&& (null != this.Entitlements.OemRootEntitlement.PublicKey)
				&& (null != this.Entitlements.OemRootEntitlement.PublicKey.PublicKeyValue))
			return true;
		
		return false;
	}
	
	/**
	 * Has an effect only when an OemRootEntitlement already exists; otherwise it returns false and
	 * the key is not stored. Any existing Signature_2 is left as it is, so sign again after
	 * changing the key.
	 */
	public boolean addPublicKey(entitlementsMap.publicKeyMap publicKey) {
		if (null != this.Entitlements.OemRootEntitlement) {
			this.Entitlements.OemRootEntitlement.PublicKey = publicKey;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null both when there is no OemRootEntitlement and when it has no PublicKey.
	 */
	public entitlementsMap.publicKeyMap getPublicKey() {
		if (null != this.Entitlements.OemRootEntitlement)
			return this.Entitlements.OemRootEntitlement.PublicKey;
		
		return null;
	 }

	/**
	 * Reports only that a signature is present; verify() checks it against the key.
	 */
	public boolean isSigned() {
		if ((null != this.Signature_2) && (0 != this.Signature_2.length))
			return true;
		
		return false;
	}
	
	/**
	 * Signs the bytes from Entitlements.generate(), which is the Entitlements map without its own
	 * tag header. verify(), hash() and genHash() rebuild the same bytes, so any change to field
	 * order or padding in the generate() methods invalidates existing signatures and hashes. Only
	 * Entitlements.validate() runs first, because the full validate() would demand a signature
	 * that does not exist yet. The private key must already be registered on this instance with
	 * addPriKey().
	 */
	public boolean sign() {
		String ecdsaAlg;
		Signature signature;
		PrivateKey eccKey;
		int signatureSize;
		
		// Verify the entitlements are set properly
		if (!this.Entitlements.validate())
			return false;

		byte[] payload = this.Entitlements.generate();
		if (null == payload)
			return false;
		
		//
		// The Key Identifier is used to lookup the signing key registered
		// with this class.
		//
		if ((null == this.KeyIdentifier) || (this.KeyIdentifier == TME_TAGS.KEY_ID.UNKNOWN)) {
			logger.error("Required field \"KeyIdentifier\" not specified or an invalid key identifier was specified");
			return false;
		}
		
		if ((null == this.AlgorithmIdentifier) || (this.AlgorithmIdentifier == TME_TAGS.ALGO_ID.UNKNOWN)) {
			logger.error("Required field \"AlgorithmIdentifier\" not specified or an invalid algorithm identifier was specified");
			return false;
		}
		
		logger.debug("Generated binary Entitlement Certificate payload, size: " + payload.length + ", payload: \"" + ByteArray.toHexString(payload) + "\"");
		
		//
		// The Algorithm Identifier specifies which algorithm is used for signing
		//
		switch(this.AlgorithmIdentifier) {
			case ECDSA_P521_SHA512:
				ecdsaAlg = "SHA512withECDSA"; // Implementation in BouncyCastle
				signatureSize = 136; // raw R || S signature length
				break;
			case ECDSA_P384_SHA384:
				ecdsaAlg = "SHA384withECDSA"; // Implementation in BouncyCastle
				signatureSize = 96; // R & S are each 48 bytes
				break;
			default:
				logger.error("Invalid signature algorithm specified");
				return false;
		}
		
		try {
			// The provider instance is passed directly, so BouncyCastle does not need to be
			// registered with java.security.Security.
			signature = Signature.getInstance(ecdsaAlg, provider);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage());
			return false;
		} 
		
		//
		// the key identifier tells us which private key to use for signing
		//
		eccKey = null;
		switch(this.KeyIdentifier) {
		case QTI_ENTITLEMENT_ROOT_KID:
			if (null == RootEntitlementCAPriKey) {
				logger.error("Unable to access signing key. Root Signing Authority is not specified");
				return false;
			}
			eccKey = RootEntitlementCAPriKey;
			break;
		case QTI_CODE_SIGNING_ROOT_KID:
			eccKey = RootCodeSigningCAPriKey;
			break;
		case OEM_ENTITLEMENT_ROOT_KID:
			if (null == OemRootEntitlementCAPriKey) {
				logger.error("Unable to access signing key. Root Signing Authority is not specified");
				return false;
			}
			eccKey = OemRootEntitlementCAPriKey;
			break;
		case QTI_TEST_CODE_SIGNING_ROOT_KID:
			eccKey = RootTestCodeSigningCAPriKey;
			break;
		default:
			logger.error("Invalid key identifier specified");
			return false;
		}
		
		// The two code-signing key ids have no check of their own above; this catches an
		// unregistered key for them.
		if (null == eccKey) {
			logger.error("Unable to access signing key");
			return false;
		}
		
		//
		// Now, generate signature
		//
		try {
			signature.initSign(eccKey);
			// add certificate compendium to signature
			signature.update(payload);
			byte[] asnSignature = signature.sign();
			logger.debug("ASN.1 certificate signature: " + ByteArray.toHexString(asnSignature));
			// Signature.sign() returns an ASN.1 DER signature. It is stored in the fixed-length
			// raw form of signatureSize bytes, and verify() turns it back into ASN.1 with toSequence().
			this.Signature_2 = RawECDSASignature.toOctetString(asnSignature, 0, signatureSize, true);
			logger.debug("Raw certificate signature: " + ByteArray.toHexString(this.Signature_2));
			logger.debug("Length of signature: " + this.Signature_2.length);
		} catch (InvalidKeyException e) {
			logger.error(e.getMessage());
			return false;
		} catch (SignatureException e) {
			logger.error(e.getMessage());
			return false;
		}

		
		return true;
	}
	
	/**
	 * Requires a signature to be present (via validate()) and the public key for KeyIdentifier
	 * registered with addPubKey() on this instance. Every failure, including a signature that does
	 * not match, returns false rather than throwing.
	 */
	public boolean verify() {
		String ecdsaAlg;
		Signature signature;
		PublicKey eccKey;

		// Verify all required fields are set properly (including the signature)
		if (!this.validate())
			return false;

		byte[] payload = this.Entitlements.generate();
		if (null == payload)
			return false;
		
		logger.debug("Generated binary Entitlement Certificate payload, size: " + payload.length + ", payload: \"" + ByteArray.toHexString(payload) + "\"");
		
		//
		// The Algorithm Identifier specifies what algorithm was used for signing
		// so the signature is verified using the same
		//
		switch(this.AlgorithmIdentifier) {
			case ECDSA_P521_SHA512:
				ecdsaAlg = "SHA512withECDSA"; // Implementation in BouncyCastle
				break;
			case ECDSA_P384_SHA384:
				ecdsaAlg = "SHA384withECDSA"; // Implementation in BouncyCastle
				break;
			default:
				logger.error("Invalid signature algorithm specified");
				return false;
		}
		
		try {
			signature = Signature.getInstance(ecdsaAlg, provider);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage());
			return false;
		} 
		
		//
		// the key identifier tells us which public key to use for verification
		//
		eccKey = null;
		switch(this.KeyIdentifier) {
		case QTI_ENTITLEMENT_ROOT_KID:
			if (null == RootEntitlementCAPubKey) {
				logger.error("Unable to access verification key. Root Signing Authority is not specified");
				return false;
			}
			eccKey = RootEntitlementCAPubKey;
			break;
		case QTI_CODE_SIGNING_ROOT_KID:
			eccKey = RootCodeSigningCAPubKey;
			break;
		case OEM_ENTITLEMENT_ROOT_KID:
			if (null == OemRootEntitlementCAPubKey) {
				logger.error("Unable to access verification key. Root Signing Authority is not specified");
				return false;
			}
			eccKey = OemRootEntitlementCAPubKey;
			break;
		case QTI_TEST_CODE_SIGNING_ROOT_KID:
			eccKey = RootTestCodeSigningCAPubKey;
			break;
		default:
			logger.error("Invalid key identifier specified");
			return false;
		}
		
		if (null == eccKey) {
			logger.error("Unable to access signing key");
			return false;
		}
		
		//
		// Now, verify signature
		//
		try {
			logger.debug("Raw certificate signature: " + ByteArray.toHexString(this.Signature_2));
			logger.debug("Length of signature: " + this.Signature_2.length);
			byte[] sig = RawECDSASignature.toSequence(this.Signature_2, true);
			logger.debug("ASN.1 certificate signature: " + ByteArray.toHexString(sig));
			signature.initVerify(eccKey);
			signature.update(payload);
			if (!signature.verify(sig)) {
				logger.error("Signature verification failed");
				return false;
			}
		} catch (InvalidKeyException e) {
			logger.error(e.getMessage());
			return false;
		} catch (SignatureException e) {
			logger.error(e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Recomputes the digest of the Entitlements bytes using hash.AlgorithmIdentifier and compares
	 * it with hash.HashArray. The certificate must validate, signature included. A mismatch
	 * returns false and is logged only at debug level.
	 */
	public boolean hash(entitlementsMap.hashValuesMap hash) {
		byte[] mac; // buffer for the calculated MAC
		int hashAlg = 0; // hash algorithm used for MAC
		
		if ((null == hash) || (null == hash.HashArray))
			return false;
		
		// Verify all required fields are set properly (including the signature)
		if (!this.validate())
			return false;

		byte[] payload = this.Entitlements.generate();
		if (null == payload)
			return false;
		
		logger.debug("Generated binary Entitlement Certificate payload, size: " + payload.length + ", payload: \"" + ByteArray.toHexString(payload) + "\"");
		
		//
		// The hash's Algorithm Identifier selects the digest and its length
		// (4, 5, 6: SHA-256, SHA-384, SHA-512 in Hash.createHash)
		//
		switch(hash.AlgorithmIdentifier) {
			case SHA_256:
				hashAlg = 4;
				mac = new byte[32];
				break;
			case SHA_384:
				hashAlg = 5;
				mac = new byte[48];
				break;
			case SHA_512:
				hashAlg = 6;
				mac = new byte[64];
				break;
			default:
				logger.error("Invalid hash algorithm specified");
				return false;
		}
		// Make sure hash lengths match
		if (hash.HashArray.length != mac.length) {
			logger.error("Hash length does not match algorithm");
			return false;
		}
		
		//
		// Now, calculate MAC and compare
		//
		Digest shaHash = Hash.createHash(hashAlg);
		shaHash.reset();
		shaHash.update(payload, 0, payload.length);
		shaHash.doFinal(mac, 0);
		
		// compare calculated MAC with expected MAC
		if (!Arrays.equals(hash.HashArray, mac)) {
			logger.debug("Hash does not match calculated MAC");
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * The digest is chosen from the certificate's own AlgorithmIdentifier, not from a parameter:
	 * NONE gives SHA-256, ECDSA_P384_SHA384 gives SHA-384 and ECDSA_P521_SHA512 gives SHA-512. The
	 * returned map can be passed to hash() to check the same certificate later.
	 */
	public entitlementsMap.hashValuesMap genHash() {
		byte[] mac; // buffer for the calculated MAC
		int hashAlg = 0; // hash algorithm used for MAC
		
		// Verify all required fields are set properly (including the signature)
		if (!this.validate())
			return null;

		byte[] payload = this.Entitlements.generate();
		if (null == payload)
			return null;
		
		logger.debug("Generated binary Entitlement Certificate payload, size: " + payload.length + ", payload: \"" + ByteArray.toHexString(payload) + "\"");
		
		//
		// The certificate's Algorithm Identifier selects the digest used for the hash
		// (4, 5, 6: SHA-256, SHA-384, SHA-512 in Hash.createHash)
		//
		entitlementsMap.hashValuesMap hashMap;
		TME_TAGS.HASH_ALGORITHM_ID algoId;
		switch(this.AlgorithmIdentifier) {
			case NONE:
				hashAlg = 4;
				algoId = TME_TAGS.HASH_ALGORITHM_ID.SHA_256;
				mac = new byte[32];
				break;
			case ECDSA_P384_SHA384:
				hashAlg = 5;
				algoId = TME_TAGS.HASH_ALGORITHM_ID.SHA_384;
				mac = new byte[48];
				break;
			case ECDSA_P521_SHA512:
				hashAlg = 6;
				algoId = TME_TAGS.HASH_ALGORITHM_ID.SHA_512;
				mac = new byte[64];
				break;
			default:
				logger.error("Invalid hash algorithm specified");
				return null;
		}
		
		//
		// Now, calculate MAC
		//
		Digest shaHash = Hash.createHash(hashAlg);
		shaHash.reset();
		shaHash.update(payload, 0, payload.length);
		shaHash.doFinal(mac, 0);
		
		hashMap = new entitlementsMap.hashValuesMap();
		hashMap.AlgorithmIdentifier = algoId;
		hashMap.HashArray = mac;
		
		return hashMap;
	}

	//
	// Verify all required fields are set properly (optionally checking that a
	// signature value is present).
	//
	public boolean validate(boolean sigCheck) {

		if (this.CertificateVersion == 0) {
			logger.error("Required field \"CertificateVersion\" not specified.");
			return false;
		}
		
		if ((null == this.KeyIdentifier) || (this.KeyIdentifier == TME_TAGS.KEY_ID.UNKNOWN)) {
			logger.error("Required field \"KeyIdentifier\" not specified or an invalid key identifier was specified");
			return false;
		}
		
		if ((null == this.AlgorithmIdentifier) || (this.AlgorithmIdentifier == TME_TAGS.ALGO_ID.UNKNOWN)) {
			logger.error("Required field \"AlgorithmIdentifier\" not specified or an invalid algorithm identifier was specified");
			return false;
		}

		if (null == this.Entitlements) {
			logger.error("Required field \"Entitlements\" not specified.");
			return false;
		}
		if (!this.Entitlements.validate()) {
			logger.error("Error encountered in \"Entitlements\".");
			return false;
		}
		
		// Passing false allows an unsigned certificate to be checked. generate(), verify(), hash()
		// and genHash() all call validate(), so they require a signature.
		if (sigCheck) {
			if ((null == this.Signature_2) || (0 == this.Signature_2.length)) {
				logger.error("Required field \"Signature\" not specified.");
				return false;
			}
		}

 		return true;
	}
	
	public boolean validate() {
		return this.validate(true);
	}
	
	/**
	 * Returns all encoded fields to their unset defaults. Keys registered with addPubKey() and
	 * addPriKey() are kept.
	 */
	public void reset() {
		this.CertificateVersion = 0;
		this.KeyIdentifier = TME_TAGS.KEY_ID.UNKNOWN;
		this.AlgorithmIdentifier = TME_TAGS.ALGO_ID.UNKNOWN;
		this.Entitlements = new entitlementsMap();
		this.Signature_2 = null;
	}
	
	// Save an EntitlementCertificate in JSON format. The signing and
	// verification keys are transient (they are not saved/restored).
	public void save(String file) {
		// The JSON is written as UTF-8 regardless of the platform default charset. Failures are
		// only logged, and the caller gets no indication.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			GsonHex.gson.toJson(this, writer);
		} catch (IOException e) {
			if (null != logger) {
				logger.error(e.getMessage());
				logger.info("Unable to save JSON EntitlementCertificate to: \"" + file + "\"");
			}
		}
	}
	
	/**
	 * The keys are instance fields, not static. Each certificate object, including one from
	 * create() or a parsing constructor, needs its keys added before sign() or verify(). Ids
	 * outside the four handled cases are ignored without any message.
	 */
	public void addPubKey (TME_TAGS.KEY_ID id, PublicKey key) {
		switch (id) {
			case QTI_ENTITLEMENT_ROOT_KID:
				RootEntitlementCAPubKey = key;
				break;
			case OEM_ENTITLEMENT_ROOT_KID:
				OemRootEntitlementCAPubKey = key;
				break;
			case QTI_CODE_SIGNING_ROOT_KID:
				RootCodeSigningCAPubKey = key;
				break;
			case QTI_TEST_CODE_SIGNING_ROOT_KID:
				RootTestCodeSigningCAPubKey = key;
				break;
			default:
				break;
		}
	}
	
	/**
	 * As with addPubKey(), ids outside the four handled cases are ignored. The key is kept only on
	 * this instance.
	 */
	public void addPriKey (TME_TAGS.KEY_ID id, PrivateKey key) {
		switch (id) {
			case QTI_ENTITLEMENT_ROOT_KID:
				RootEntitlementCAPriKey = key;
				break;
			case QTI_CODE_SIGNING_ROOT_KID:
				RootCodeSigningCAPriKey = key;
				break;
			case OEM_ENTITLEMENT_ROOT_KID:
				OemRootEntitlementCAPriKey = key;
				break;
			case QTI_TEST_CODE_SIGNING_ROOT_KID:
				RootTestCodeSigningCAPriKey = key;
				break;
			default:
				break;
		}
	}
	
	// Restore a previously saved EntitlementCertificate from a hex, binary or
	// JSON file. The signing and verification keys are transient (they are
	// not saved/restored).
	public static EntitlementCertificate create(String file) {
		return EntitlementCertificate.create(file, null); // no logger
	}
	/**
	 * The file extension picks the format. ".hex" is hex text decoded to binary, ".bin" is raw
	 * binary, and anything else is read as JSON through Gson. Any exception yields null. The
	 * logger parameter shadows the class logger, so with a null logger nothing is reported.
	 */
	static public EntitlementCertificate create(String file, Logger logger) {
		try (FileInputStream fis = new FileInputStream(file)) {
			if (null != logger)
				logger.info("Restoring Entitlement Certificate from: \"" + file + "\"");
			
			// Detect filename extension
			if (file.endsWith(".hex")) {
				// Hex encoded binary certificate
				Reader reader = new InputStreamReader(fis);
				char[] cert = new char[fis.available()];
				reader.read(cert);
				// Binary input goes through the parsing constructor, so malformed data gives back
				// an object rather than null. Call validate() on the result.
				return new EntitlementCertificate(Hex.decode(String.valueOf(cert)));
			} else if (file.endsWith(".bin")) {
				// Return the certificate in binary format
				byte[] cert = new byte[fis.available()];
				fis.read(cert);
				return new EntitlementCertificate(cert);
			} else {
				// JSON format
				Reader reader = new InputStreamReader(fis);
				
				return GsonHex.gson.fromJson(reader, EntitlementCertificate.class);
			}
		} catch(Exception e) {
			if (null != logger) {
				logger.error(e.getMessage());
				logger.info("Unable to restore Entitlement Certificate from: \"" + file + "\".");
			}
		}
		
		return null;
	}
	
	//
	// Constructors
	//

	public EntitlementCertificate() {
	}
	
	/**
	 * The result of parse() is not kept, and fields decoded before a failure stay set. Use
	 * validate() afterwards to find out whether the input was accepted.
	 */
	public EntitlementCertificate(byte[] input, int offset, int length) {
		this.parse(input, offset, length);
	}
	
	public EntitlementCertificate(byte[] bin) {
		this.parse(bin);
	}
}
