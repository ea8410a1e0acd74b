/*
 * Builds and reads the boot manifest hash table, a little-endian map with a 2-byte tag and 2-byte
 * length header holding one entry per image. Each entry pairs an image's software component id
 * with a SHA-512 digest of that image descriptor's generated bytes. An entry is itself a tagged
 * map of a SWID field and a HASH_VALUES map. Lengths come from each entry's size(), so generate(),
 * size() and the header length agree. parse() advances through a binary table by those same sizes.
 * Gson save and create store and restore the entry list as JSON.
 */
package qualcomm.tme;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.GsonHex;
import qualcomm.utils.SystemLogger;

public class BootManifestHashTable {
	private static final transient Logger logger = SystemLogger.getLogger(BootManifestHashTable.class);

	/**
	 * length holds an entry's payload bytes after its own 4-byte header. isValid is set only by a
	 * fully successful parse().
	 */
	private class Entry {
		private TME_TAGS.SOFTWARE_COMPONENT_ID SoftwareComponentIdentifier;
		private EntitlementCertificate.entitlementsMap.hashValuesMap HashValues;

		private transient int length;
		private transient boolean isValid;

		private int calculatePaddingLenght(int data_len){
			// Rounds up to a multiple of 4: 10 bytes need 2 more, while 12 or 64 need none.
			if((data_len % 4) != 0){
				return 4 - (data_len % 4);
			}else return 0;
		}

		Entry(ImageDescriptor imageDescriptor) {
			SoftwareComponentIdentifier = imageDescriptor.SoftwareComponentIdentifier;
			HashValues = new EntitlementCertificate.entitlementsMap.hashValuesMap();
			try {
				// The digest covers the descriptor's whole generated byte form and is 64 bytes
				// long.
				HashValues.HashArray = MessageDigest.getInstance("SHA-512").digest(imageDescriptor.generate());
			} catch (NoSuchAlgorithmException e) {
			}
			HashValues.AlgorithmIdentifier = TME_TAGS.HASH_ALGORITHM_ID.SHA_512;

			// Counts 8 bytes of SWID field and 4 of HASH_VALUES header, then 8 + 4 more and the
			// padded hash; a 64-byte digest gives 88. generate() allocates length + 4, so
			// HashValues.generate() must produce exactly 8 + 4 + padded hash bytes or put()
			// overflows the buffer.
			length = 8;
			length += 4;
			length += 8;

			length += 4;
			length += HashValues.HashArray.length + calculatePaddingLenght(HashValues.HashArray.length);

		}

		public byte[] generate() {
			ByteBuffer buffer = ByteBuffer.allocate(this.size());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putShort((short) TME_TAGS.TAGS.BOOT_MANIFEST_HASH_TABLE_ENTRY.getValue());
			buffer.putShort((short) length);
			// The SWID is written as an 8-byte int field: tag, length 4, then the value.
			buffer.put(make_field_int(TME_TAGS.TAGS.SOFTWARE_COMPONENT_ID, SoftwareComponentIdentifier.getValue()));
			{
				byte[] hash_values_bin = HashValues.generate();
				buffer.putShort((short) TME_TAGS.TAGS.HASH_VALUES.getValue());
				// The HASH_VALUES header carries the map's actual byte count, not the precomputed
				// length.
				buffer.putShort((short) hash_values_bin.length);
				buffer.put(hash_values_bin);

					
			}
			return buffer.array();
		}

		/**
		 * Layout, all little-endian: a 2-byte tag, a 2-byte length fixed at 4, then a 4-byte
		 * value; value 1 becomes 01 00 00 00 after the header.
		 */
		private byte[] make_field_int(TME_TAGS.TAGS tag, int value){
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putShort((short) tag.getValue());
			buffer.putShort((short) 4);
			buffer.putInt(value);
			return buffer.array();
		}

		public Entry(byte[] tlv, int offset){
			parse(tlv, offset);
		}

		void parse(byte[] data, int offset) {
			int index = offset;
			// Each step checks the expected tag and returns early on a mismatch, leaving isValid
			// false for the caller to test. The entry length comes from the header, not from
			// recounting.
			Field_map_header field_bmhte = new Field_map_header(data, index);
			if (field_bmhte.tag != TME_TAGS.TAGS.BOOT_MANIFEST_HASH_TABLE_ENTRY) {
				logger.error("Invalid tag. Expected BOOT_MANIFEST_HASH_TABLE_ENTRY, got " + field_bmhte.tag.toString());
				return;
			}
			this.length = field_bmhte.len;
			index += field_bmhte.size;
			Field_int field_swid = new Field_int(data, index);
			if (field_swid.tag != TME_TAGS.TAGS.SOFTWARE_COMPONENT_ID) {
				logger.error("Invalid tag. Expected SOFTWARE_COMPONENT_ID, got " + field_swid.tag.toString());
				return;
			}
			this.SoftwareComponentIdentifier = TME_TAGS.SOFTWARE_COMPONENT_ID.convert(field_swid.value);

			index += field_swid.size;
			Field_map_header field_hashValues = new Field_map_header(data, index);
			if (field_hashValues.tag != TME_TAGS.TAGS.HASH_VALUES) {
				logger.error("Invalid tag. Expected field_hashValues, got " + field_hashValues.tag.toString());
				return;
			}
			index += field_hashValues.size;

			this.HashValues = new EntitlementCertificate.entitlementsMap.hashValuesMap();
			// The hash map is parsed within the length its header declares.
			if (!this.HashValues.parse(data, index, field_hashValues.len)) {
				logger.error("Invalid Image Descriptor Hash map");
				return;
			}

			isValid = true;
		}	

		public String toString(int indentSize, int tabSize) {
			String indent = new String(new char[indentSize]).replace("\0", " ");
			String tab = new String(new char[tabSize]).replace("\0", " ");

			String result = indent + "{\n";

			// The SWID goes in as a placeholder and is swapped for the enum's text at the end.
			result += indent + tab + "\"SoftwareComponentIdentifier\" : \"__SWID\",\n";
			result	+= HashValues.toString("HashValues", indent + tab, tabSize) + "\n";
			result	+= indent + "}";
			return result.replace("__SWID", SoftwareComponentIdentifier.toString());
		}


		public int size() {
			// length is transient, so an entry restored from JSON has 0: the SWID field and the
			// HASH_VALUES header, then the map that generate() writes.
			if (length == 0) length = 8 + 4 + HashValues.generate().length;
			return length + 4;
		}
	}

	/**
	 * Entry order is kept by generate(), toString() and the swids and hashes accessors.
	 */
	private List<Entry> ImageEntries;

	/**
	 * Counts entries, whereas size() counts bytes.
	 */
	public int length() {
		return ImageEntries.size();
	}

	/**
	 * Sum of entry sizes plus the table's 4-byte header; two 92-byte entries give 188.
	 */
	public int size() {
		int size = 0;
		for (Entry entry : ImageEntries) {
			size += entry.size();
		}

		return size + 4;
	}

	/**
	 * n is a zero-based entry index; List.get throws on an index out of range.
	 */
	public TME_TAGS.SOFTWARE_COMPONENT_ID swids(int n) {
		return ImageEntries.get(n).SoftwareComponentIdentifier;
	}

	public byte[] hashes(int n) {
		return ImageEntries.get(n).HashValues.HashArray;
	}


	public BootManifestHashTable(ImageDescriptor[] imageEntries) {
		ImageEntries = new ArrayList<Entry>();

		for (ImageDescriptor imageDescriptor : imageEntries) {
			ImageEntries.add(new Entry(imageDescriptor));
		}
	}

	public BootManifestHashTable(byte[] data){
		parse(data, 0);
	}

	public BootManifestHashTable(byte[] data, int offset){
		parse(data, offset);
	}

	/**
	 * Reads the table header, then consumes entries while any of the header length remains,
	 * advancing by each entry's size(). A table declaring 184 bytes with two 92-byte entries loops
	 * twice.
	 */
	public boolean parse(byte[] bin, int base) {
		int index = base;
		Field_map_header field_bmht = new Field_map_header(bin, index);
		// A wrong tag returns false before the entry list is replaced.
		if (field_bmht.tag != TME_TAGS.TAGS.BOOT_MANIFEST_HASH_TABLE) {
			return false;
		}
		this.ImageEntries = new ArrayList<Entry>();

		int remain = field_bmht.len;
		index += field_bmht.size;

		while (remain > 0) {
			Entry entry = new Entry(bin, index);
			// A bad entry returns false, keeping the entries already added.
			if (!entry.isValid) {
				logger.error("Error parsing BMHT entry "+this.ImageEntries.size());
				return false;
			}
			this.ImageEntries.add(entry);
			remain -= entry.size();
			index += entry.size();
		}
		return true;
	}

	public byte[] generate() {
		int len = 0;
		for (Entry entry : ImageEntries) {
			len += entry.size();
		}
		// The header length excludes the 4 header bytes that the buffer adds. It is cast to short,
		// so only its low 16 bits are written.
		ByteBuffer buffer = ByteBuffer.allocate(len + 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) TME_TAGS.TAGS.BOOT_MANIFEST_HASH_TABLE.getValue());
		buffer.putShort((short) len);

		for (Entry entry : ImageEntries) {
			buffer.put(entry.generate());
		}
		return buffer.array();
	}

	/**
	 * Both overloads build the table through the ImageDescriptor[] constructor.
	 */
	public static BootManifestHashTable create(ImageDescriptor[] imageEntries) {
		return create(imageEntries, null);
	}

	public static BootManifestHashTable create(ImageDescriptor[] imageEntries, Logger logger) {
		return new BootManifestHashTable(imageEntries);
	}

	/**
	 * Entry length and isValid are transient, so entries read from JSON come back with length 0
	 * until size() works it out. Any failure returns null.
	 */
	public static BootManifestHashTable create(String fileName) {
		try (Reader reader = new InputStreamReader(new FileInputStream(fileName));) {
			if (logger != null) 
				logger.info("Restoring BMHT from: \"" + fileName + "\"");
			return GsonHex.gson.fromJson(reader, BootManifestHashTable.class);
		} catch (Exception e) {
			if (logger != null) {
				logger.error(e.getMessage());
				logger.info("Unable to restore BMHT from: \"" + fileName + "\".");
			}
		}
		return null;
	}

	/**
	 * Entries are listed one tabSize deeper than the title and separated by commas, with none
	 * after the last.
	 */
	public String toString(String title, int indentSize, int tabSize) {
		String indent = new String(new char[indentSize]).replace("\0", " ");

		String result = "";

		result += "\n" + indent + "\"" + title + "\" : [";
		for (int i = 0; i < this.ImageEntries.size(); i++) {
			result += "\n" + this.ImageEntries.get(i).toString(indentSize + tabSize, tabSize);
			if(i != this.ImageEntries.size()-1) result += ",";
		}
		result += "\n" + indent + "]";
		return result;
	}

	public String toString(String title, int indentSize) {
		return toString(title, indentSize, 4);
	}

	public String toString(String title) {
		return toString(title, 0, 4);
	}

	/**
	 * An IOException is caught, not thrown; when the logger exists, the error is logged and false
	 * is returned.
	 */
	public boolean save(String fileName) {
		boolean retval = true;
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8")) {
			GsonHex.gson.toJson(this, writer);
		} catch (IOException e) {
			if (logger != null) {
				logger.error(e.getMessage());
				logger.info("Unable to save JSON BMHT to: \"" + fileName + "\"");
				retval = false;
			}
		}
		return retval;
	}

}
