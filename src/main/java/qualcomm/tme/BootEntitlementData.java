/*
 * Holds the optional chip constraints and fingerprint hash of boot entitlement data. It converts
 * them to and from a tag-length binary map, JSON through GsonHex, and indented text. generate()
 * writes each present submap behind a 4-byte little-endian header and wraps both in a
 * BOOT_ENTITLEMENT_DATA header; parse() reverses this. parse() demands the outer header first,
 * then an optional constraints submap, then an optional hash submap, in that order. The byte
 * constructors call parse() and keep whatever fields it filled before any failure.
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

import org.apache.logging.log4j.Logger;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;
import qualcomm.utils.GsonHex;
import qualcomm.utils.SystemLogger;
import qualcomm.utils.Unsigned;

public class BootEntitlementData
{
	// Logger
    private static final transient Logger logger = SystemLogger.getLogger(BootEntitlementData.class);

    // Data members
    public EntitlementCertificate.entitlementsMap.chipConstraintsMap ChipConstraints;
    /**
     * Public fields are what Gson reads and writes, under these exact names.
     */
    public EntitlementCertificate.entitlementsMap.hashValuesMap FingerprintHash;
    
    // Custom indented string form
    public String toString(final int indentSize, final int tabSize) {

		// new char[n] holds n '\0' characters; replacing them gives n spaces, so indentSize 2 and
		// tabSize 4 indent the submaps by 6.
		String indent = new String(new char[indentSize]).replace("\0", " ");
    	String tab = new String(new char[tabSize]).replace("\0", " ");
    	String result = indent;
    	result += "\"BootEntitlementData\" : {";
    	
    	if (this.ChipConstraints != null) {
    		result += "\n"; 
    		result += this.ChipConstraints.toString(indent + tab, tabSize);
    	}

    	if (this.FingerprintHash != null) {
    		// A comma separates the two entries only when constraints were printed first.
    		result += (this.ChipConstraints != null) ? ",\n" : "\n"; 
    		result += this.FingerprintHash.toString("FingerprintHash", indent + tab, tabSize);
    	}

    	result += "\n";
    	result += indent + "}";
    	
    	return result;
	}

    public String toString(final int indentSize) {
    	return toString(indentSize, 4);
    }

    @Override
    public String toString() {
    	return toString(0, 4);
    }

    /**
     * Returns null if any present submap fails to encode, if an IOException occurs, or if the byte
     * count is inconsistent. With both submaps absent it returns only the 4-byte outer header with
     * length 0.
     */
    public byte[] generate() {
		
		byte[] map = null;
		int tag;
		int size = 0;
		byte[] constraints;
		byte[] hash;
		byte[] boot_entitlement_data;

		try {
	        ByteArrayOutputStream data_builder = new ByteArrayOutputStream();

	        if (this.ChipConstraints != null) {
	        	constraints = this.ChipConstraints.generate();
	        	// Constraints that fail to generate fail the whole map, as a failed hash does.
	        	if (constraints != null) {
			        // Tag and length
		    		tag = TME_TAGS.TAGS.CHIP_CONSTRAINTS.getValue() | (constraints.length << 16); 
			        data_builder.write(ByteArray.toLittleEndianByteArray(tag));
					// Constraints map 
			        data_builder.write(constraints);
			        size += constraints.length + 4; // data + tag + length
	        	} else {
	        		return null;
	        	}
	        }

	        if (this.FingerprintHash != null) {
	        	hash = this.FingerprintHash.generate();
	        	if (hash == null) {
	        		// Action on hash map has failed
	        		return null;
	        	}
		        // Tag and length
		    	tag = TME_TAGS.TAGS.FINGERPRINT_HASH.getValue() | (hash.length << 16); 
		        data_builder.write(ByteArray.toLittleEndianByteArray(tag));
				// Hash map 
		        data_builder.write(hash);
		        size += hash.length + 4; // data + tag + length
	        }

	        // Generate the top level Boot Entitlement Data map
	        boot_entitlement_data = data_builder.toByteArray();
	        data_builder.reset();

	        // Tag and length
    		tag = TME_TAGS.TAGS.BOOT_ENTITLEMENT_DATA.getValue() | (boot_entitlement_data.length  << 16); 
	        data_builder.write(ByteArray.toLittleEndianByteArray(tag));
			// boot entitlement data
	        data_builder.write(boot_entitlement_data);
	        // Only the outer header is added here; the inner headers and data were counted as they
	        // were written.
	        size += 4; // TAG and Length

	        map = data_builder.toByteArray();
		} catch (IOException e) {
	        logger.error(e.getMessage());
	        logger.error("Error generating binary Boot Entitlement Data map.");
			return null;
		}
		
		// size is the expected total: for constraints of 20 bytes and a hash of 36, it is 24 + 40
		// + 4 = 68, and any other map length discards the map.
		if (size != map.length) {
			map = null;
		}
		return map;    	
	}

	/**
	 * offset and length mark the outer map inside data. Lengths are read as signed shorts, so any
	 * length of 0x8000 or more is negative and fails the len > 0 tests.
	 */
	public boolean parse(final byte[] data, final int offset, final int length) {
		
		short tag = 0;
		short len = 0;
		boolean valid = true;
		
		int index = 0;
		
        if ((data == null) || ((offset + length) > data.length)) {
            logger.error("Invalid length for binary boot entitlement data");
            return false;
        }
        
        // This needs more than 4 bytes, so a map that is only a header is rejected.
        if (index + 4 < length) {
        	// Tag and size
            tag = ByteArray.littleEndianToShort(data, offset + index);
            index += 2;
            len = ByteArray.littleEndianToShort(data, offset + index);
            index += 2;
        } else {
			valid = false;
		}
    	// The outer length must cover exactly the rest of the map: a 68-byte map must declare 64.
    	if (valid == true && Unsigned.uint(tag) == TME_TAGS.TAGS.BOOT_ENTITLEMENT_DATA.getValue() && (len > 0) && (len == (length - index))) {
    		// tag and len were correct
    	} else {
    		logger.error("Invalid Boot Entitlement Data tag or length");
    		return false;
    	}

        // If 4 or fewer bytes remain, valid becomes false and both submaps are skipped, and the
        // final index check then rejects the map.
        if (index + 4 < length) {
        	// Tag and size
            tag = ByteArray.littleEndianToShort(data, offset + index);
            index += 2;
            len = ByteArray.littleEndianToShort(data, offset + index);
            index += 2;
        } else {
			valid = false;
		}

		// Chip constraints are optional
		if (valid && Unsigned.uint(tag) == TME_TAGS.TAGS.CHIP_CONSTRAINTS.getValue()) {
			// Check length
			if (!((len > 0) && ((index + len) <= length))) {
	    		logger.error("Invalid Chip Constraints length");
				return false;
			}
			
			// parse chip constraints map
        	this.ChipConstraints =  new EntitlementCertificate.entitlementsMap.chipConstraintsMap();
			if (this.ChipConstraints.parse(data, offset + index, len) == false) {
	    		logger.error("Invalid Chip Constraints map");
				return false;
			}
			
	        index += len;

	        // The next header is read only after a constraints submap, so a hash must come after
	        // the constraints.
	        if (index + 4 < length) {
	        	// Tag and size
	            tag = ByteArray.littleEndianToShort(data, offset + index);
	            index += 2;
	            len = ByteArray.littleEndianToShort(data, offset + index);
	            index += 2;
	        } else {
				valid = false;
			}
		}

		if (valid && Unsigned.uint(tag) == TME_TAGS.TAGS.FINGERPRINT_HASH.getValue()) {
			// Check length
			if (!((len > 0) && ((index + len) <= length))) {
	    		logger.error("Invalid Fingerprint Hash length");
				return false;
			}
			
			// parse hash map
        	this.FingerprintHash =  new EntitlementCertificate.entitlementsMap.hashValuesMap();
			if (this.FingerprintHash.parse(data, offset + index, len) == false) {
	    		logger.error("Invalid Fingerprint Hash map");
				return false;
			}
			
	        index += len;
		}
		
        
        // Leftover bytes fail here, as does a header whose tag matched neither submap: index moved
        // past the header but not past its data.
        if (index != length) {
            logger.error("Boot Entitlement Data map not properly parsed");
            return false;
        }

        return true;
	}

	public boolean parse(final byte[] bin) {
		// bin.length is evaluated before parse's null check, so a null array throws instead of
		// returning false.
		return this.parse(bin, 0, bin.length);
	}

	/**
	 * Absent submaps pass; the first present submap that fails stops the check and returns false.
	 */
	public boolean validate() {
    	if ((this.ChipConstraints != null) && (this.ChipConstraints.validate() == false)) {
    		logger.error("Error encountered in \"ChipConstraints\".");
    		return false;
    	}
    	if ((this.FingerprintHash != null) && (this.FingerprintHash.validate() == false)) {
    		logger.error("Error encountered in \"FingerprintHash\".");
    		return false;
    	}
    	return true;
	}
	
	public void reset() {
		
    	this.ChipConstraints = null;
    	this.FingerprintHash = null;
	}
	
	public void save(final String file) {
		// Save the resultant JSON string to the designated file
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            GsonHex.gson.toJson(this, writer);
        } catch (IOException e) {
            if (logger != null) {
            	logger.error(e.getMessage());
                logger.info("Unable to save JSON Boot Entitlement Data to: \"" + file + "\"");
            }
        }
	}

	/**
	 * With no logger, a failed restore returns null without any message.
	 */
	public static BootEntitlementData create(final String file) {
    	return BootEntitlementData.create(file, null);
	}
	
	/**
	 * The reader uses the platform default charset. Any exception, including malformed JSON or a
	 * missing file, returns null and is logged only when both file and logger are non-null; this
	 * logger parameter hides the static one.
	 */
	public static BootEntitlementData create(final String file, Logger logger) {
		try (Reader reader = new InputStreamReader(new FileInputStream(file))) {
            if (logger != null) {
                logger.info("Restoring Boot Entitlement Data from: \"" + file + "\"");
            }
            return GsonHex.gson.fromJson(reader, BootEntitlementData.class);
        } catch (Exception e) {
            if ((file != null) && (logger != null)) {
                logger.error(e.getMessage());
                logger.info("Unable to restore Boot Entitlement Data from: \"" + file + "\".");
            }
			return null;
		}
	}
	
    public BootEntitlementData(final byte[] bin, final int offset, final int length) {

    	// The result of parse is dropped, so after bad input the fields may be null or only partly
    	// set; call parse directly to learn the outcome.
    	this.parse(bin, offset, length);
    }
    
    public BootEntitlementData(final byte[] bin) {

    	this.parse(bin);
    }

    /**
     * Leaves both fields null; Gson and callers fill them afterwards.
     */
    public BootEntitlementData() {
    }
}
