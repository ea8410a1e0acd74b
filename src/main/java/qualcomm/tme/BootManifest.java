/*
 * Builds the binary boot manifest in three parts: a 4-byte header holding the BOOT_MANIFEST tag
 * and a length, then a signed image authentication request, then the boot manifest hash table. The
 * constructor hashes the image descriptors into a table and keeps the caller's request. generate()
 * fills that request's image descriptor with a SWID, the table size, a fingerprint and a digest of
 * the table, signs the request if needed and joins the parts. The stored SvcImageAuthentication is
 * the same map object the request holds, so generate()'s edits also reach what save() writes to
 * JSON. The JSON branch of create() rebuilds the request around that map.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;
import qualcomm.utils.GsonHex;
import qualcomm.utils.SystemLogger;

public class BootManifest{

	private static final transient Logger logger = SystemLogger.getLogger(BootManifest.class);
	
	/**
	 * Transient, so Gson neither writes nor restores these two; only SvcImageAuthentication and
	 * BootManifestHashTable appear in saved JSON, and create() rebuilds these from them.
	 */
	private transient ServiceLevelCommand imageAuthRequest;
	private transient String bmht_type;

	
	private ServiceLevelCommand.imageAuthenticationRequestMap SvcImageAuthentication;
	private BootManifestHashTable BootManifestHashTable;

	
	/**
	 * The signatory is later matched case-insensitively against QTI and OEM. iar is dereferenced
	 * at once, so it must not be null. The table is built from the descriptors here, not in
	 * generate().
	 */
	public BootManifest(String signatory, ImageDescriptor[] imageEntries, ServiceLevelCommand iar){
		bmht_type = signatory;
		imageAuthRequest = iar;
		this.SvcImageAuthentication = iar.SvcImageAuthentication;
		BootManifestHashTable = qualcomm.tme.BootManifestHashTable.create(imageEntries);
		
	}
	
	/**
	 * This method constructs binary representation of boot manifest (containing ICAL service request to MSG authorize the hash table of manifest)
	 * @return byte array of the boot manifest command
	 */
	public byte[] generate(){
		// A manifest from the no-argument or byte constructors has no table, so null is returned
		// before the request is touched.
		if(BootManifestHashTable == null) return null;
		
		// The table bytes are generated first but appended last, after the request.
		byte[] bmht_bin = BootManifestHashTable.generate();
		imageAuthRequest.SvcImageAuthentication.ImageDescriptor.MeasurementRegisterTarget = TME_TAGS.MEASUREMENT_REGISTER_TARGET.NA;
		
		// A SWID that already names either hash table is kept. Otherwise the signatory picks it:
		// signatory "oem" gives OEM_BOOT_MANIF_HASH_TBL_SWID, and any signatory other than QTI or
		// OEM stops generation with null.
		if(imageAuthRequest.SvcImageAuthentication.ImageDescriptor.SoftwareComponentIdentifier != TME_TAGS.SOFTWARE_COMPONENT_ID.QTI_BOOT_MANIF_HASH_TBL_SWID && imageAuthRequest.SvcImageAuthentication.ImageDescriptor.SoftwareComponentIdentifier != TME_TAGS.SOFTWARE_COMPONENT_ID.OEM_BOOT_MANIF_HASH_TBL_SWID){
			if(bmht_type.equalsIgnoreCase("QTI")) imageAuthRequest.SvcImageAuthentication.ImageDescriptor.SoftwareComponentIdentifier = TME_TAGS.SOFTWARE_COMPONENT_ID.QTI_BOOT_MANIF_HASH_TBL_SWID;
			else if (bmht_type.equalsIgnoreCase("OEM")) imageAuthRequest.SvcImageAuthentication.ImageDescriptor.SoftwareComponentIdentifier = TME_TAGS.SOFTWARE_COMPONENT_ID.OEM_BOOT_MANIF_HASH_TBL_SWID;
			else{
				logger.error("Signatory must be QTI or OEM");
				return null;
			}
		}
		
		if(imageAuthRequest.SvcImageAuthentication.ImageDescriptor.ImageAddressSize == null) imageAuthRequest.SvcImageAuthentication.ImageDescriptor.ImageAddressSize = new ImageDescriptor.imageAddressSizeMap();
		// The address is cleared and the size is set to the table's full byte count, header
		// included; two 92-byte entries give 2*92+4 = 188.
		imageAuthRequest.SvcImageAuthentication.ImageDescriptor.ImageAddressSize.Address = null;
		
		imageAuthRequest.SvcImageAuthentication.ImageDescriptor.ImageAddressSize.Size = (long) BootManifestHashTable.size();
			
		// The fingerprint hash is taken from the Entitlement Certificate
		try {
			imageAuthRequest.SvcImageAuthentication.ImageDescriptor.FingerprintHash = imageAuthRequest.getEntitlementCertificate().genHash();
			
			String hashName;
			
			// The request's declared hash algorithm picks the JCA name used for the table digest.
			// An unlisted id returns null before anything is signed.
			switch(imageAuthRequest.SvcImageAuthentication.ImageDescriptor.HashValues.AlgorithmIdentifier){
				case SHA_256: hashName = "SHA-256"; break;
				case SHA_384: hashName = "SHA-384"; break;
				case SHA_512: hashName = "SHA-512"; break;
				default: {
					logger.error("Invalid hash type specified in IAR Image Descriptor HashValues");
					return null;
				}
			}
			
			// For an OEM signatory the fingerprint is also written into the chip constraints as
			// OemRcHash. The constraints map is created when it is absent.
			if (bmht_type.equalsIgnoreCase("OEM")) {

				
				if (imageAuthRequest.SvcImageAuthentication.ImageDescriptor.ChipConstraints == null) imageAuthRequest.SvcImageAuthentication.ImageDescriptor.ChipConstraints = new EntitlementCertificate.entitlementsMap.chipConstraintsMap();
				imageAuthRequest.SvcImageAuthentication.ImageDescriptor.ChipConstraints.OemRcHash = imageAuthRequest.SvcImageAuthentication.ImageDescriptor.FingerprintHash;
			}

			MessageDigest digest = MessageDigest.getInstance(hashName);

			// The stored hash covers a fresh generate() of the table, built from the same entries
			// that are appended after the request.
			byte[] hashvalue = digest.digest(BootManifestHashTable.generate());
			
			imageAuthRequest.SvcImageAuthentication.ImageDescriptor.HashValues.HashArray = hashvalue;
			
			
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage());
			return null;
		}
		
		// An already signed request is used unchanged. Otherwise it is signed and then verified,
		// and failure of either step returns null.
		if(!imageAuthRequest.isSigned()){
			
			if(!imageAuthRequest.sign()){
				logger.error("Unable to sign Image Authentication Request");
				return null;
			}
			
			if(!imageAuthRequest.verify()){
				logger.error("Unable to verify Image Authentication Request");
				return null;
			}
		}
		
		
		logger.info("Image Authentication Request: "+imageAuthRequest.toString(4));
		byte[] imageAuthRequestBin = imageAuthRequest.generate();
		
		if (imageAuthRequestBin == null) {
			logger.error("Unable to generate Image Authentication Request for Boot Manifest");
			return null;
		}
		
		logger.info("Image Authentication Request: "+ByteArray.toHexString(imageAuthRequestBin));

		// The header length counts only the request and table bytes, not the 4-byte header. It is
		// written as two bytes, low byte first, so only its low 16 bits survive; 0x0150 is written
		// as 50 01.
		int bm_len = imageAuthRequestBin.length + bmht_bin.length;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try{
			// The tag is likewise written low byte first.
			out.write(((TME_TAGS.TAGS.BOOT_MANIFEST.getValue() >> 0 ) & 0xff));
			out.write(((TME_TAGS.TAGS.BOOT_MANIFEST.getValue() >> 8 ) & 0xff));
			out.write(((bm_len >> 0 ) & 0xff));
			out.write(((bm_len >> 8 ) & 0xff));
			
			out.write(imageAuthRequestBin);
			out.write(bmht_bin);
		} catch (IOException e){
			logger.error(e.getMessage());
			return null;
		}
		
		
		// The result is 4 + bm_len bytes long.
		return out.toByteArray();
	}
	
	/**
	 * Parsing of a binary boot manifest is not supported
	 * @param cmd byte array containing the command
	 * @param offset offset in array
	 * @param length length of the command
	 * @return always false
	 */
	public boolean parse(byte[] cmd, int offset, int length){
		return false;
	}

	
	/**
	 * This inline version parses the entire byte array
	 * @param cmd byte array containing the command
	 * @return result of parse(cmd, 0, cmd.length)
	 */
	public boolean parse(byte[] cmd){
		return parse(cmd, 0, cmd.length);
	}

	public String toString(int indentSize, int tabSize){
		// A char array of indentSize NULs, each replaced by a space, gives the indent; 4 gives
		// four spaces.
		String indent = new String(new char[indentSize]).replace("\0", " ");
		String result = "\n" + indent;
		result+="\"BootManifest\" : {";
		
		// The request's text is appended straight after the opening brace, and the table follows
		// after a comma. Both are nested one tabSize deeper.
		if(imageAuthRequest != null) result+=imageAuthRequest.toString(indentSize + tabSize, tabSize);
		if(BootManifestHashTable != null) result += "," + BootManifestHashTable.toString("BootManifestHashTable", indentSize + tabSize, tabSize);
		
		result+="\n"+indent+"}";
		
		return result;
	}
	
	public void save(String fileName){
		// An IOException is logged, not thrown, and the method returns nothing either way.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8")) {
			GsonHex.gson.toJson(this, writer);
		} catch (IOException e) {
			if(logger != null) {
				logger.error(e.getMessage());
				logger.info("Unable to save JSON Boot Manifest to: \""+fileName + "\"");
			}
		}
	}

	public static BootManifest create(String fileName) {
		// Passing a null logger means this overload logs nothing, even on failure.
		return create(fileName, null);
	}

	/**
	 * The logger parameter hides the static field, so only the passed logger is used. Any
	 * exception, from a missing file to bad JSON, is caught and ends in null.
	 */
	public static BootManifest create(String fileName, Logger logger) {
		try (FileInputStream fis = new FileInputStream(fileName);) {
			if (logger != null)
				logger.info("Restoring Service Level Command from: \"" + fileName + "\"");
			// The extension picks the format: .hex is text decoded to bytes, .bin is raw bytes,
			// and anything else is read as JSON.
			if (fileName.endsWith(".hex")) {
				InputStreamReader reader = new InputStreamReader(fis);
				// Both byte branches size the buffer from available(), read once, and hand the
				// bytes to a parsing constructor.
				char[] cmd = new char[fis.available()];
				reader.read(cmd);

				return new BootManifest(Hex.decode(new String(cmd)));
			} else if (fileName.endsWith(".bin")){
				byte[] cmd = new byte[fis.available()];
				fis.read(cmd);

				return new BootManifest(cmd);
			}else{
				Reader reader = new InputStreamReader(fis);
				BootManifest manifest = GsonHex.gson.fromJson(reader, BootManifest.class);
				// The request and signatory are transient: rebuild them from the restored request,
				// whose SWID names the hash table's signatory.
				manifest.imageAuthRequest = new ServiceLevelCommand();
				manifest.imageAuthRequest.SvcImageAuthentication = manifest.SvcImageAuthentication;
				// Only the QTI hash table SWID maps back to QTI; any other SWID is taken as OEM.
				manifest.bmht_type = (manifest.SvcImageAuthentication.ImageDescriptor.SoftwareComponentIdentifier == TME_TAGS.SOFTWARE_COMPONENT_ID.QTI_BOOT_MANIF_HASH_TBL_SWID) ? "QTI" : "OEM";
				return manifest;
			}

		} catch (Exception e) {
			if (logger != null) {
				logger.error(e.getMessage());
				logger.info("Unable to restore Boot Manifest from: \"" + fileName + "\".");
			}
		}
		return null;
	}

	/**
	 * Leaves every field null, so generate() on this object returns null.
	 */
	public BootManifest(){}
	
	/**
	 * Both byte constructors go through parse(). The fields stay null, so generate() on the result
	 * returns null.
	 */
	public BootManifest(byte[] data, int offset, int length){
		parse(data, offset, length);
	}

	public BootManifest(byte[] data){
		parse(data);
	}

}
