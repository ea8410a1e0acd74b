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

import qualcomm.tme.EntitlementCertificate.entitlementsMap.chipConstraintsMap;
import qualcomm.tme.EntitlementCertificate.entitlementsMap.hashValuesMap;
import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.tme.definitions.TME_TAGS.TAGS;
import qualcomm.utils.ByteArray;
import qualcomm.utils.GsonHex;
import qualcomm.utils.SystemLogger;
import qualcomm.utils.Unsigned;

/**
 * Encapsulates an image descriptor payload
 *
 * @see EntitlementCertificate  TME Entitlement Certificates
 */
public class ImageDescriptor {
    // Setup local logger context
    private static final transient Logger logger = SystemLogger.getLogger(ImageDescriptor.class);

    // Image Address and Size map
    public static class imageAddressSizeMap {
        // Image address
        public Long Address;
        // Image size
        public Long Size;

        /**
         * Emits a JSON-like fragment with the values in hex. Null fields are omitted.
         */
        public String toString(String indent, int tabSize) {
            // Builds a string of tabSize spaces by replacing the NUL chars of a fresh char
            // array.
            String tab = new String(new char[tabSize]).replace("\0", " ");
            String result = indent;
            result += "\"ImageAddressSize\" : {";
            if (Address != null) {
                // Unsigned hex, so a value with the top bit set prints as a large positive number
                // rather than a negative one.
                result += "\n" + indent + tab + "\"Address\" : " + "\"0x" + Long.toUnsignedString(Address, 16) + "\",";
            }
            if (Size != null) {
                result += "\n" + indent + tab + "\"Size\" : " + "\"0x" + Long.toUnsignedString(Size, 16) + "\"";
            }
            result += "\n" + indent + "}";
            return result;
        }

        /**
         * Builds the optional Address element and the mandatory Size element. Each element is a
         * 4-byte header plus an 8-byte value, so the map is 24 bytes with an Address and 12 bytes
         * without. Returns null on a write error or a size mismatch. Size must be non-null.
         */
        public byte[] generate() {
            // Generate binary 'Image Address and Size Map'
            byte[] map = null;
            int tag;
            int size = 0;
            try {
                ByteArrayOutputStream cert_builder = new ByteArrayOutputStream();
                // Optional 'Image Address' tag and length (8 byte value)
                if (Address != null) {
                    // The header word carries the payload length in the upper 16 bits and the tag
                    // id in the lower 16. Written little-endian, it yields the id first and the
                    // length second, which is the order parse reads them. For a length of 8, the
                    // upper half is 0x0008.
                    tag = ((8 << 16) | TAGS.IMAGE_ADDRESS.getValue());
                    cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
                    // Write 'Image Address' as 64 bit value
                    cert_builder.write(ByteArray.toLittleEndianByteArray(Address.longValue()));
                    // The byte count is tracked separately so the final length check can catch a
                    // helper that wrote an unexpected number of bytes.
                    size += 4 + 8;
                }
                // Mandatory 'Image Size' tag and length (8 byte value)
                tag = ((8 << 16) | TAGS.IMAGE_SIZE.getValue());
                cert_builder.write(ByteArray.toLittleEndianByteArray(tag));
                // Write 'Image Size' as 64 bit value
                cert_builder.write(ByteArray.toLittleEndianByteArray(Size.longValue()));
                size += 4 + 8;
                // Set returned value
                map = cert_builder.toByteArray();
            } catch (IOException e) {
                logger.error(e.getMessage());
                logger.error("Error generating binary Image Address and Size map.");
                return null;
            }
            // Make sure the resulting binary size was properly generated
            if (size != map.length) map = null;
            // Holds null if the counted size and the written length disagree.
            return map;
        }

        /**
         * Parses the map from cert[pos, pos+len). Address is optional and must come first; Size is
         * mandatory. Returns true only if exactly len bytes are consumed.
         */
        public boolean parse(byte[] cert, int pos, int len) {
            // Check for valid array
            if ((cert == null) || ((len + pos) > cert.length)) {
                logger.error("Invalid length for binary Image Address and Size map");
                return false;
            }
            // Setup temporary parsing variables
            short tag = 0;
            short length = 0;
            int index = 0;
            // Attempt to read the first tag and length if present
            boolean read = false;
            // The strict "<" reads a header only when at least one payload byte follows it. A bare
            // 4-byte header at the end is left unread and then fails the index check.
            if ((index + 4) < len) {
                tag = ByteArray.littleEndianToShort(cert, pos + index);
                index += 2;
                length = ByteArray.littleEndianToShort(cert, pos + index);
                index += 2;
                read = true;
            }
            // Parse 'Image Address' if found
            if (read && (Unsigned.uint(tag) == TAGS.IMAGE_ADDRESS.getValue())) {
                // Make sure the length is correct
                if ((length != 8) || ((index + length) > len)) {
                    // The Address value is exactly 8 bytes and must fit inside len.
                    logger.error("Invalid Image Address tag or length");
                    return false;
                }
                // Parse 64bit Image Address field
                Address = ByteArray.littleEndianToLong(cert, (pos + index));
                index += length;
                // If successful, try to load next tag and length
                read = false;
                // If no Address tag matched, the header already read is reused below as the Size
                // candidate.
                if ((index + 4) < len) {
                    tag = ByteArray.littleEndianToShort(cert, pos + index);
                    index += 2;
                    length = ByteArray.littleEndianToShort(cert, pos + index);
                    index += 2;
                    read = true;
                }
            }
            // Parse 'Image Size' if found
            if (read && (Unsigned.uint(tag) == TAGS.IMAGE_SIZE.getValue()) && (length == 8) && ((index + length) <= len)) {
                // Parse 64bit Image Size field
                Size = ByteArray.littleEndianToLong(cert, (pos + index));
                index += length;
            } else {
                // Formatting problem
                logger.error("Invalid Image Size tag or length");
                return false;
            }
            // Return true only if all data was read
            if (index != len) {
                // Trailing bytes after Size make the map invalid.
                logger.error("Image Address and Size map not properly parsed");
                return false;
            }
            // Successfully parsed complete 'Image Address and Size map'
            return true;
        }

        /**
         * Only Size is required; Address may be absent.
         */
        public boolean validate() {
            // Image Size present but empty?
            if (Size == null) {
                logger.error("Required field \"Size\" not specified.");
                return false;
            }
            return true;
        }
    }

    // Image descriptor components
    public int SecurityVersion = 0;                 // Software Security Version Number
    /**
     * UNKNOWN marks the field as unset.
     */
    public TME_TAGS.SOFTWARE_COMPONENT_ID SoftwareComponentIdentifier; // Software Component Identifier
    public TME_TAGS.MEASUREMENT_REGISTER_TARGET MeasurementRegisterTarget; // Measurement Register Target
    public chipConstraintsMap ChipConstraints; // Optional chip constraints
    public hashValuesMap HashValues;           // Image hash values
    /**
     * When present, Size is required and Address is optional.
     */
    public imageAddressSizeMap ImageAddressSize; // Optional load address and size of the image
    public hashValuesMap FingerprintHash;      // Optional fingerprint hash

    /**
     * HashValues must be non-null; the other nested maps are printed only when present.
     */
    public String toString(String title, int indentSize, int tabSize) {
        String indent = new String(new char[indentSize]).replace("\0", " ");
        String tab = new String(new char[tabSize]).replace("\0", " ");
        String result = indent;
        if (title != null) {
            result += "\"" + title + "\" " + "{";
        } else {
            result += "{";
        }
        result += "\n" + indent + tab + "\"SecurityVersion\" : " + SecurityVersion;
        result += ",\n" + indent + tab + "\"SoftwareComponentIdentifier\" : " + "\"" + SoftwareComponentIdentifier + "\"";
        result += ",\n" + indent + tab + "\"MeasurementRegisterTarget\" : " + "\"" + MeasurementRegisterTarget + "\"";
        if (ChipConstraints != null) result += ",\n" + ChipConstraints.toString(indent + tab, tabSize);
        result += ",\n" + HashValues.toString("HashValues", indent + tab, tabSize);
        if (ImageAddressSize != null) result += ",\n" + ImageAddressSize.toString(indent + tab, tabSize);
        if (FingerprintHash != null) result += ",\n" + FingerprintHash.toString("FingerprintHash", indent + tab, tabSize);
        result += "\n" + indent + "}";
        return result;
    }
    public String toString(int indentSize, int tabSize) {
        return toString(null, indentSize, tabSize);
    }
    public String toString(int indentSize) {
        return toString(indentSize, 4);
    }
    @Override
    public String toString() {
        return toString(0, 4);
    }

    /**
     * Emits the fields in this fixed order: SecurityVersion, SoftwareComponentIdentifier,
     * MeasurementRegisterTarget, optional ChipConstraints, HashValues, optional ImageAddressSize,
     * optional FingerprintHash. The whole sequence is wrapped in an IMAGE_DESCRIPTOR header. parse
     * expects the same order. The three fixed fields take 24 bytes.
     */
    public byte[] generate() {
        // Generate binary 'Image Descriptor map'
        byte[] map = null;
        int tag;
        byte[] values;
        int size = 0;
        try {
            ByteArrayOutputStream desc_builder = new ByteArrayOutputStream();
            // add 'Software Security Version Number' tag and data (4 byte value)
            tag = ((4 << 16) | TAGS.SECURITY_VERSION.getValue());
            desc_builder.write(ByteArray.toLittleEndianByteArray(tag));
            desc_builder.write(ByteArray.toLittleEndianByteArray(SecurityVersion));
            size += 4 + 4;
            // add 'Software Component Identifier' tag and data (4 byte value)
            tag = ((4 << 16) | TAGS.IMAGE_DESC_SOFTWARE_COMPONENT_ID.getValue());
            desc_builder.write(ByteArray.toLittleEndianByteArray(tag));
            // SoftwareComponentIdentifier, MeasurementRegisterTarget and HashValues must be
            // non-null here.
            desc_builder.write(ByteArray.toLittleEndianByteArray(SoftwareComponentIdentifier.getValue()));
            size += 4 + 4;
            // add 'Measurement Register Target' tag and data (4 byte value)
            tag = ((4 << 16) | TAGS.MEASUREMENT_REGISTER_TARGET.getValue());
            desc_builder.write(ByteArray.toLittleEndianByteArray(tag));
            desc_builder.write(ByteArray.toLittleEndianByteArray(MeasurementRegisterTarget.getValue()));
            size += 4 + 4;
            // add 'Chip Constraints map' if present
            if (ChipConstraints != null) {
                // A ChipConstraints map that fails to generate fails the whole descriptor, like the
                // other nested maps.
                values = ChipConstraints.generate();
                if (values != null) {
                    // Only the low 16 bits of the header hold the tag id, so the nested length
                    // must fit in the upper 16 bits.
                    tag = (values.length << 16) | TAGS.CHIP_CONSTRAINTS.getValue();
                    desc_builder.write(ByteArray.toLittleEndianByteArray(tag));
                    desc_builder.write(values);
                    size += 4 + values.length;
                } else return null;
            }
            // add 'Hash Values map'
            values = HashValues.generate();
            // HashValues is mandatory; its failure fails the whole descriptor.
            if (values == null) return null;
            tag = (values.length << 16) | TAGS.IMAGE_DESC_HASH_VALUES.getValue();
            desc_builder.write(ByteArray.toLittleEndianByteArray(tag));
            desc_builder.write(values);
            size += 4 + values.length;
            // Add 'Address and Size map' if present
            if (ImageAddressSize != null) {
                values = ImageAddressSize.generate();
                if (values == null) return null;
                tag = (values.length << 16) | TAGS.IMAGE_DESC_ADDRESS_SIZE.getValue();
                desc_builder.write(ByteArray.toLittleEndianByteArray(tag));
                desc_builder.write(values);
                size += 4 + values.length;
            }
            // Add 'Fingerprint Hash map' if present
            if (FingerprintHash != null) {
                values = FingerprintHash.generate();
                if (values == null) return null;
                tag = (values.length << 16) | TAGS.FINGERPRINT_HASH.getValue();
                desc_builder.write(ByteArray.toLittleEndianByteArray(tag));
                desc_builder.write(values);
                size += 4 + values.length;
            }
            // Generate 'image_descriptor' and encapsulate its contents
            byte[] image_descriptor = desc_builder.toByteArray();
            // The inner bytes are already counted in size. Resetting the stream and writing them
            // again behind the outer header adds only the 4 header bytes.
            desc_builder.reset();
            tag = (image_descriptor.length << 16) | TAGS.IMAGE_DESCRIPTOR.getValue();
            desc_builder.write(ByteArray.toLittleEndianByteArray(tag));
            desc_builder.write(image_descriptor);
            size += 4;
            // Set returned value
            map = desc_builder.toByteArray();
        } catch (IOException e) {
            logger.error(e.getMessage());
            logger.error("Error generating binary Image Descriptor map.");
            return null;
        }
        // Make sure the resulting binary size was properly generated
        if (size != map.length) map = null;
        return map;
    }

    /**
     * Parses a descriptor from desc[pos, pos+len). The outer IMAGE_DESCRIPTOR header must cover
     * exactly the rest of len. The nested fields must appear in the order generate writes them,
     * and nothing may follow the last one.
     */
    public boolean parse(byte[] desc, int pos, int len) {
        // Check for valid array
        if ((desc == null) || ((len + pos) > desc.length)) {
            logger.error("Invalid length for binary image descriptor");
            return false;
        }
        // Setup temporary parsing variables
        short tag = 0;
        short length = 0;
        int index = 0;
        // Attempt to read the first tag and length if present
        boolean read = false;
        // Headers are read as two little-endian shorts, tag then length. This matches the header
        // word written by generate.
        if ((index + 4) < len) {
            tag = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            length = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            read = true;
        }
        // Parse 'Image Descriptor' tag and length
        if (!read || (Unsigned.uint(tag) != TAGS.IMAGE_DESCRIPTOR.getValue()) || (length <= 0) || (length != len - index)) {
            // length is a signed short, so lengths of 0x8000 and above read as negative and are
            // rejected by "<= 0". The outer length must also equal len minus its own 4-byte
            // header.
            logger.error("Invalid Image Descriptor tag or length");
            return false;
        }
        // Attempt to read the next tag and length if present
        read = false;
        if ((index + 4) < len) {
            tag = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            length = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            read = true;
        }
        // Parse 'Software Security Version Number'
        if (!read || (Unsigned.uint(tag) != TAGS.SECURITY_VERSION.getValue()) || (length != 4) || ((index + length) > len)) {
            logger.error("Invalid Image Descriptor Security Version tag or length");
            return false;
        }
        // Parse 'Software Security Version Number' field
        SecurityVersion = ByteArray.littleEndianToInt(desc, pos + index);
        // Zero is rejected, so a version of 0 never parses even though generate will write it.
        if (SecurityVersion == 0) {
            logger.error("Invalid Image Descriptor Security Version");
            return false;
        }
        index += length;
        // Attempt to read the next tag and length if present
        read = false;
        if ((index + 4) < len) {
            tag = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            length = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            read = true;
        }
        // Parse 'Software Component Identifier'
        if (!read || (Unsigned.uint(tag) != TAGS.IMAGE_DESC_SOFTWARE_COMPONENT_ID.getValue()) || (length != 4) || ((index + length) > len)) {
            logger.error("Invalid Software Component Identifier tag or length");
            return false;
        }
        // An id that converts to UNKNOWN is treated as invalid.
        SoftwareComponentIdentifier = TME_TAGS.SOFTWARE_COMPONENT_ID.convert(ByteArray.littleEndianToInt(desc, pos + index));
        if (SoftwareComponentIdentifier == TME_TAGS.SOFTWARE_COMPONENT_ID.UNKNOWN) {
            logger.error("Invalid Software Component Identifier");
            return false;
        }
        index += length;
        // Attempt to read the next tag and length if present
        read = false;
        if ((index + 4) < len) {
            tag = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            length = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            read = true;
        }
        // Parse 'Measurement Register Target'
        if (!read || (Unsigned.uint(tag) != TAGS.MEASUREMENT_REGISTER_TARGET.getValue()) || (length != 4) || ((index + length) > len)) {
            logger.error("Invalid Measurement Register Target tag or length");
            return false;
        }
        MeasurementRegisterTarget = TME_TAGS.MEASUREMENT_REGISTER_TARGET.convert(ByteArray.littleEndianToInt(desc, pos + index));
        if (MeasurementRegisterTarget == TME_TAGS.MEASUREMENT_REGISTER_TARGET.UNKNOWN) {
            logger.error("Invalid Measurement Register Target");
            return false;
        }
        index += length;
        // Attempt to read the next tag and length if present
        read = false;
        if ((index + 4) < len) {
            tag = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            length = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            read = true;
        }
        // Attempt to parse 'Chip Constraints'
        if (read && (Unsigned.uint(tag) == TAGS.CHIP_CONSTRAINTS.getValue())) {
            // Make sure the length is correct
            if ((length <= 0) || ((index + length) > len)) {
                // The nested map must be non-empty and lie inside len before it is handed to its
                // own parser with exactly that length.
                logger.error("Invalid Chip Constraints length");
                return false;
            }
            // Parse full 'Chip Constraints map'
            ChipConstraints = new chipConstraintsMap();
            if (!ChipConstraints.parse(desc, pos + index, length)) {
                logger.error("Invalid Chip Constraints map");
                return false;
            }
            index += length;
            // Attempt to read the next tag and length if present
            read = false;
            if ((index + 4) < len) {
                tag = ByteArray.littleEndianToShort(desc, pos + index);
                index += 2;
                length = ByteArray.littleEndianToShort(desc, pos + index);
                index += 2;
                read = true;
            }
        }
        // Parse 'Hash Values'
        if (!read || (Unsigned.uint(tag) != TAGS.IMAGE_DESC_HASH_VALUES.getValue()) || (length <= 0) || ((index + length) > len)) {
            // HashValues is mandatory even when ChipConstraints was absent. The same header then
            // serves as the HashValues candidate.
            logger.error("Invalid Hash Values tag or length");
            return false;
        }
        // Parse full 'Hash Values' map
        HashValues = new hashValuesMap();
        if (!HashValues.parse(desc, pos + index, length)) {
            logger.error("Invalid Hash Values map");
            return false;
        }
        index += length;
        // Attempt to read the next tag and length if present
        read = false;
        if ((index + 4) < len) {
            tag = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            length = ByteArray.littleEndianToShort(desc, pos + index);
            index += 2;
            read = true;
        }
        // Attempt to parse 'Image Address and Size'
        if (read && (Unsigned.uint(tag) == TAGS.IMAGE_DESC_ADDRESS_SIZE.getValue())) {
            // Make sure the length is correct
            if ((length <= 0) || ((index + length) > len)) {
                logger.error("Invalid Image Address and Size length");
                return false;
            }
            // Parse full 'Image Address and Size' map
            ImageAddressSize = new imageAddressSizeMap();
            if (!ImageAddressSize.parse(desc, pos + index, length)) {
                logger.error("Invalid Image Address and Size map");
                return false;
            }
            index += length;
            // Attempt to read the next tag and length if present
            read = false;
            if ((index + 4) < len) {
                tag = ByteArray.littleEndianToShort(desc, pos + index);
                index += 2;
                length = ByteArray.littleEndianToShort(desc, pos + index);
                index += 2;
                read = true;
            }
        }
        // Attempt to parse 'Fingerprint Hash map'
        if (read && (Unsigned.uint(tag) == TAGS.FINGERPRINT_HASH.getValue())) {
            // Make sure the length is correct
            if ((length <= 0) || ((index + length) > len)) {
                logger.error("Invalid Fingerprint Hash length");
                return false;
            }
            // Parse full 'Fingerprint Hash' map
            FingerprintHash = new hashValuesMap();
            if (!FingerprintHash.parse(desc, pos + index, length)) {
                logger.error("Invalid Fingerprint Hash map");
                return false;
            }
            index += length;
        }
        // Return true only if all data was read
        if (index != len) {
            // Any unrecognised or trailing element leaves index short of len and fails here.
            logger.error("Image Descriptor map not properly parsed");
            return false;
        }
        // Successfully parsed complete 'Image Descriptor map'
        return true;
    }
    /**
     * desc must be non-null, since its length is read before the null check in parse.
     */
    public boolean parse(byte[] desc) {
        return parse(desc, 0, desc.length);
    }

    /**
     * The UNKNOWN checks rely on the constructor and reset setting both enums to UNKNOWN rather
     * than null.
     */
    public boolean validate() {
        // Check for present of required fields and validate optional parameters if present
        if (SecurityVersion == 0) {
            logger.error("Required field \"SecurityVersion\" not specified.");
            return false;
        }
        if (SoftwareComponentIdentifier == TME_TAGS.SOFTWARE_COMPONENT_ID.UNKNOWN) {
            logger.error("Optional field \"SoftwareComponentIdentifier\" specified, but empty.");
            return false;
        }
        if (MeasurementRegisterTarget == TME_TAGS.MEASUREMENT_REGISTER_TARGET.UNKNOWN) {
            logger.error("Optional field \"MeasurementRegisterTarget\" specified, but empty.");
            return false;
        }
        if ((ChipConstraints != null) && !ChipConstraints.validate()) {
           logger.error("Error encountered in \"ChipConstraints\".");
           return false;
        }
        if (HashValues == null) {
            logger.error("Required field \"HashValues\" not specified.");
            return false;
        }
        if (!HashValues.validate()) {
            logger.error("Error encountered in \"HashValues\".");
            return false;
        }
        if ((ImageAddressSize != null) && !ImageAddressSize.validate()) {
            logger.error("Error encountered in \"ImageAddressSize\".");
            return false;
        }
        if ((FingerprintHash != null) && !FingerprintHash.validate()) {
            logger.error("Error encountered in \"FingerprintHash\".");
            return false;
        }
        return true;
    }

    /**
     * Returns every field to the state validate reports as unset.
     */
    public void reset() {
        SecurityVersion = 0;
        SoftwareComponentIdentifier = TME_TAGS.SOFTWARE_COMPONENT_ID.UNKNOWN;
        MeasurementRegisterTarget = TME_TAGS.MEASUREMENT_REGISTER_TARGET.UNKNOWN;
        ChipConstraints = null;
        HashValues = null;
        ImageAddressSize = null;
        FingerprintHash = null;
    }

    /**
     * Writes this object as JSON in UTF-8. Errors are only logged.
     */
    public void save(String filename) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8")) {
            GsonHex.gson.toJson(this, writer);
        } catch (IOException e) {
            if (logger != null) {
                logger.error(e.getMessage());
                logger.info("Unable to save JSON Image Descriptor to: \"" + filename + "\"");
            }
        }
    }
    /**
     * Nothing is logged on failure, because no logger is passed.
     */
    public static ImageDescriptor create(String filename) {
        return create(filename, null);
    }
    /**
     * The logger parameter shadows the static field. Any exception, including a read or JSON
     * error, yields null.
     */
    public static ImageDescriptor create(String filename, Logger logger) {
        try (Reader reader = new InputStreamReader(new FileInputStream(filename))) {
            if (logger != null) logger.info("Restoring Image Descriptor from: \"" + filename + "\"");
            return GsonHex.gson.fromJson(reader, ImageDescriptor.class);
        } catch (Exception e) {
            if (logger != null) {
                logger.error(e.getMessage());
                logger.info("Unable to restore Image Descriptor from: \"" + filename + "\".");
            }
        }
        return null;
    }

    /**
     * Create an empty image descriptor.  Additional data fields may be set before generating
     * the image descriptor binary.
     */
    public ImageDescriptor() {
        // Unset enums are UNKNOWN, not null, so validate can detect them.
        SoftwareComponentIdentifier = TME_TAGS.SOFTWARE_COMPONENT_ID.UNKNOWN;
        MeasurementRegisterTarget = TME_TAGS.MEASUREMENT_REGISTER_TARGET.UNKNOWN;
    }

    /**
     * Creates an image descriptor from a binary image descriptor payload
     *
     * @param desc an existing binary image descriptor payload
     * @see #generate()
     */
    public ImageDescriptor(byte[] desc) { if (!parse(desc)) reset(); }

    /**
     * Creates an image descriptor from an existing binary image descriptor payload
     *
     * @param desc an existing binary image descriptor payload
     * @param pos the starting offset within the byte array in which the descriptor is contained
     * @param len the length of the descriptor, in bytes, contained within the array
     * @see #generate()
     */
    public ImageDescriptor(byte[] desc, int pos, int len) { if (!parse(desc, pos, len)) reset(); }
}
