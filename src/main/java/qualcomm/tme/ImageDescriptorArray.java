/*
 * Holds an ordered list of image descriptors and converts it between a tagged binary block, JSON
 * files and indented JSON-style text. parse walks the block header by header and hands each
 * entry's bytes to ImageDescriptor.parse and validate. generate joins each descriptor's own
 * encoding behind a fresh array header. The list is the only state, and parse replaces it.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.GsonHex;
import qualcomm.utils.SystemLogger;

public class ImageDescriptorArray 
{
    private static final transient Logger logger = SystemLogger.getLogger(ImageDescriptorArray.class);
    /**
     * After a parse that returns false, this holds the entries accepted before the failing one.
     */
    private List<ImageDescriptor> ImageDescriptors;
    
    public int length() {
        return ImageDescriptors.size();
    }
    
    /**
     * Copies the array into a new ArrayList, so the list can grow and later changes to the array
     * do not reach it.
     */
    public ImageDescriptorArray(ImageDescriptor[] descriptors) {
        this.ImageDescriptors = new ArrayList<ImageDescriptor>(Arrays.asList(descriptors));
    }
    
    /**
     * Keeps the caller's list itself, so changes made through either reference are seen by both.
     */
    public ImageDescriptorArray(List<ImageDescriptor> descriptors) {
        this.ImageDescriptors = descriptors;
    }

    public ImageDescriptorArray(final byte[] binary) {
        this.parse(binary, 0);
    }
    
    public ImageDescriptorArray(final byte[] binary,final int offset) {
        this.parse(binary, offset);
    }

    /**
     * Returns false if the header at base is not an array tag, if an entry header is not a
     * descriptor tag, or if a descriptor fails to parse or validate. It returns true once the
     * declared length is used up. With an array length of 40 and entries whose header size is 4
     * and len 16, each entry spans 20 bytes and the loop ends after two.
     */
    public boolean parse(final byte[] bin, int base) {    
        ImageDescriptors = new ArrayList<ImageDescriptor>();
        int index = base;
        final Field_map_header field_ida = new Field_map_header(bin, index);
        
        if (field_ida.tag != TME_TAGS.TAGS.IMAGE_DESCRIPTOR_ARRAY) {
            return false;
        }
        
        // Skip the 4-byte tag/length header
        index += field_ida.size;
        int remain = field_ida.len;
        int field_length;
        while (remain > 0) {
            final Field_map_header field_id = new Field_map_header(bin, index);

            if (field_id.tag != TME_TAGS.TAGS.IMAGE_DESCRIPTOR) {
                return false;
            }
            // An entry's span includes its own header, so index and remain both move past header
            // and payload together.
            field_length = field_id.size + field_id.len;
            final ImageDescriptor id = new ImageDescriptor();
            // The descriptor gets the offset of its header, not of its payload, along with the
            // full span.
            if (!id.parse(bin, index, field_length) || !id.validate()) 
            {
                logger.error("Error parsing BMHT entry " + ImageDescriptors.size());
                return false;
            }
            
            ImageDescriptors.add(id);
            index += field_length;
            remain = remain - field_length;
        }
        return true;
    }
    
    /**
     * Returns null if writing any descriptor's bytes fails. Otherwise it returns the array tag,
     * then the payload length, then the payload.
     */
    public byte[] generate()
    {
        ByteArrayOutputStream image_descriptors_bin = new ByteArrayOutputStream();
        for(ImageDescriptor imageDescriptor : ImageDescriptors)
        {
            try {
                image_descriptors_bin.write(imageDescriptor.generate());
            } catch (IOException e) {
                logger.error(e.getMessage());
                return null;
            }
        }        
        int length = image_descriptors_bin.toByteArray().length;
        ByteArrayOutputStream image_descriptors_output = new ByteArrayOutputStream();
        // Create BMHT Header
        image_descriptors_output.write((TME_TAGS.TAGS.IMAGE_DESCRIPTOR_ARRAY.getValue() >> 0) & 0xFF);
        image_descriptors_output.write((TME_TAGS.TAGS.IMAGE_DESCRIPTOR_ARRAY.getValue() >> 8) & 0xFF);
        // The length is written as two bytes, low byte first, like the tag: a payload of 0x0123
        // bytes is written as 0x23 then 0x01.
        image_descriptors_output.write((length >> 0) & 0xFF);
        image_descriptors_output.write((length >> 8) & 0xFF);
        
        // Append BMHT entries
        try {
            image_descriptors_output.write(image_descriptors_bin.toByteArray());
        } catch (IOException e) {
            logger.error(e.getMessage());
            return null;
        }    
        return image_descriptors_output.toByteArray();
    }

    public static ImageDescriptorArray create(final ImageDescriptor[] imageDescriptors) {
        return new ImageDescriptorArray(imageDescriptors);
    }
    
    /**
     * Returns null after logging the reason if the file cannot be opened or deserialized.
     */
    public static ImageDescriptorArray create(final String file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file))) {
            if (logger != null)
                logger.info("Restoring Image Descriptor Array from: \"" + file + "\"");
            return GsonHex.gson.fromJson(reader, ImageDescriptorArray.class);
        } catch (Exception e) 
        {
            if (logger != null) {
                logger.error(e.getMessage());
                logger.info("Unable to restore Image Descriptor Array from: \"" + file + "\".");
            }
        }
        return null;
    }
    
    /**
     * Puts the quoted name at indent spaces and renders each descriptor at indent plus spaces.
     * Entries are separated by commas, with none after the last, and the closing bracket is
     * aligned with the name.
     */
    public String toString(final String name, final int indent, final int spaces)
    {
        // Builds a string of indent spaces from a char array of that many zero chars.
        final String indentStr = new String(new char[indent]).replace("\0", " ");        
        String str = "";
        str += "\n" + indentStr + "\"" + name + "\" : [";
        for(int i = 0; i < ImageDescriptors.size(); i++)
        {
            str += "\n" + ImageDescriptors.get(i).toString(indent + spaces, spaces);
            if(i != ImageDescriptors.size() - 1)
                str += ",";
        }
        str += "\n" + indentStr + "]";
        return str;
    }    
    public String toString(final String name, final int indent) { return toString(name, indent, 4); }
    public String toString(final String name) { return toString(name, 0, 4); }

    /**
     * Writes this object as UTF-8 JSON, and returns false when an IOException is logged.
     */
    public boolean save(final String file) {
        boolean retval = true;
        
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file),"UTF-8")) {
            GsonHex.gson.toJson(this, writer);            
        } catch (IOException e) {
            if (logger != null) {
                logger.error(e.getMessage());
                logger.info("Unable to save JSON IDA to: \"" + file + '\"');
                retval = false;
            }
        }

        return retval;
    }
}
