/*
 * Builds a signed boot manifest and an image descriptor array from command-line inputs, and writes
 * each as JSON, raw binary and hex text. _main parses the options and sets up logging. It then
 * loads and checks the entitlement certificate, reads an EC key pair, loads the service level
 * command and attaches the keys and certificate to it, and finally parses the image descriptor
 * files. The static fields carry these objects between steps: saveManifest and saveDescriptors
 * read bootManifest and imageDescriptorMap directly, so each field must be assigned before its
 * save call. Any failure is logged and becomes exit status 1; success returns 0.
 */
package entry;

import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

import qualcomm.tme.BootManifest;
import qualcomm.tme.EntitlementCertificate;
import qualcomm.tme.ImageDescriptor;
import qualcomm.tme.ImageDescriptorArray;
import qualcomm.tme.ServiceLevelCommand;
import qualcomm.utils.ByteArray;
import qualcomm.utils.PemUtils;
import qualcomm.utils.SystemLogger;

public class GenerateBootManifest
{
	/**
	 * Shared state assigned by _main; the save helpers and parseImageDescriptors read these fields
	 * instead of taking them as parameters.
	 */
	private static Logger logger = null;
	private static EntitlementCertificate cert = null;
	private static ServiceLevelCommand serviceRequest = null;
	private static List<ImageDescriptor> imageDescriptors = null;
	private static BootManifest bootManifest = null;
	private static ImageDescriptorArray imageDescriptorMap = null;
	
	/**
	 * Runs _main and hands its 0 or 1 result to System.exit as the process status.
	 */
	public static void main(String[] args) throws Exception {
		int result = _main(args);
		
		System.exit(result);
	}
	
	/**
	 * Returns 0 only after both the manifest and the descriptor array have been written, or 1 at
	 * the first failing step.
	 */
	public static int _main(String[] args) throws Exception {

		Options opts = generateOptions();
		CommandLineParser parser = new DefaultParser();
		HelpFormatter hf = new HelpFormatter();
		
		CommandLine cmd = null;
		
		// A missing required option (privkey, pubkey, cert, IDESC or cmdFile) or an unknown one
		// raises ParseException, which prints usage and returns 1 before any logger exists.
		try {
			cmd = parser.parse(opts, args);
		}
		catch( ParseException e ) {
			System.out.println("ERROR: " + e.getMessage());
			hf.printHelp("GenerateBootManifest", opts);
			return 1;
		}
		
		// Defaults are the output prefix boot_manifest and the log file output.log; with no
		// logLevel given, the empty string falls to the WARN default below.
		String outPrefix = cmd.getOptionValue("out", "boot_manifest");
		String logFile = cmd.getOptionValue("log", "output.log");
		String logLevel = cmd.getOptionValue("logLevel", "");
		String entitlementCertificateFileName = cmd.getOptionValue("cert");
		String privKeyFileName = cmd.getOptionValue("privkey");
		String pubKeyFileName = cmd.getOptionValue("pubkey");
		String[] imageDescArray = cmd.getOptionValues("IDESC");
		String configFileName = cmd.getOptionValue("cmdFile");
		Level actualLevel = null;

		// Matching is case-sensitive, so for example --logLevel debug selects WARN, not DEBUG.
		switch(logLevel) {
			case "OFF":
				actualLevel = Level.OFF;
				break;
				
			case "ERROR":
				actualLevel = Level.ERROR;
				break;
				
			case "WARN":
				actualLevel = Level.WARN;
				break;
				
			case "INFO":
				actualLevel = Level.INFO;
				break;
	
			case "DEBUG":
				actualLevel = Level.DEBUG;
				break;
				
			default:
				actualLevel = Level.WARN;
				break;
		}
		
		// Must run before parseImageDescriptors and saveFiles, which log through this static
		// logger.
		logger = SystemLogger.configure(GenerateBootManifest.class, actualLevel, logFile);
		
		logger.info("GenerateBootManifest entry point.");
		logger.info("Using logger file: " + logFile);
		logger.info("Using output prefix: " + outPrefix);
		logger.info("Using private key file: " + privKeyFileName);
		logger.info("Using public key file: " + pubKeyFileName);
		logger.info("Using Entitlement Certificate file: " + entitlementCertificateFileName);

		// A null return means the named file could not be built into a certificate.
		cert = EntitlementCertificate.create(entitlementCertificateFileName, logger);

		if (cert == null) {
			logger.error("Unable to build certificate from input file.");
			
			return 1;
		}
		
		if (cert != null) {
			logger.info("Certificate contents: \n" + cert.toString());
			
			// The certificate must first pass validation and then already carry a signature; an
			// unsigned one is rejected rather than signed here.
			if (!cert.validate()) {
				logger.error("Invalid Entitlement certificate");
				return 1;
			}

			if (!cert.isSigned()) {
				logger.error("Certificate is unsigned. Discard and generate anew from JSON.");
				
				return 1;
			}
			
			// Both keys are read as EC keys, and a null from either reader ends the run with
			// status 1.
			PrivateKey privkey = PemUtils.readPrivateKeyFromFile(privKeyFileName, "EC", logger);
			
			if (privkey == null) {
				logger.error("Unable to read private key from " + privKeyFileName);
				
				return 1;
			}

			PublicKey pubkey = PemUtils.readPublicKeyFromFile(pubKeyFileName, "EC", logger);

			if (pubkey == null) {
				logger.error("Unable to read public key from " + pubKeyFileName);

				return 1;
			}
			
			// The command is loaded from cmdFile and then receives the private key, the public key
			// and the certificate in that order; each add reports failure by returning false.
			serviceRequest = ServiceLevelCommand.create(configFileName, logger);
			
			if (serviceRequest == null) {
				logger.error("Unable to parse Service Level Command file");
				
				return 1;
			}
			
			if (!serviceRequest.addPriKey(privkey)) {
				logger.error("Unable to add private key to service level command.");
				
				return 1;
			}
			
			if (!serviceRequest.addPubKey(pubkey)) {
				logger.error("Unable to add public key to service level command.");
				
				return 1;
			}
			
			if (!serviceRequest.addEntitlementCertificate(cert)) {
				logger.error("Unable to add root entitlement certificate to service level command.");
				
				return 1;
			}
			
			// A null result means some descriptor file failed to parse, failed validation or had a
			// disallowed SWID.
			imageDescriptors = parseImageDescriptors(imageDescArray);
			
			if (imageDescriptors == null) {
				logger.error("Error parsing image descriptors. Exiting.");
				
				return 1;
			}
			
			// Descriptors keep their command-line order, minus any hash-table descriptors that
			// parseImageDescriptors dropped.
			bootManifest = new BootManifest("OEM", imageDescriptors.toArray(new ImageDescriptor[0]), serviceRequest);
			
			// With the default prefix this writes boot_manifest.json, boot_manifest.bin and
			// boot_manifest.hex.
			if (!saveManifest(outPrefix, bootManifest.generate())) {
				return 1;
			}
			
			// Built only after the manifest is saved, from the same filtered list; its files take
			// the prefix plus -idesc, e.g. boot_manifest-idesc.bin.
			imageDescriptorMap = new ImageDescriptorArray(imageDescriptors);
			
			if (!saveDescriptors(outPrefix + "-idesc", imageDescriptorMap.generate())) {
				return 1;
			}
			
			// Logged after both saves, so these dumps appear only for a fully successful run.
			logger.info("Generated Manifest:" + bootManifest.toString(0, 2));
			logger.info("Generated Image Descriptor Array:" + imageDescriptorMap.toString("ImageDescriptors", 0, 2));
		}
		else {
			logger.error("Unable to parse binary certificate file.");
			
			return 1;
		}
		
		logger.info("Manifest generation completed");
		
		return 0;
	}
	
	/**
	 * Loads each named file as an ImageDescriptor and keeps those whose SWID is allowed. The first
	 * unreadable, invalid or disallowed descriptor makes it return null, discarding any already
	 * collected. Hash-table descriptors are skipped with a warning, so passing only those yields
	 * an empty list.
	 */
	private static List<ImageDescriptor> parseImageDescriptors(String[] imageDescArray) {
		List<ImageDescriptor> ids = new ArrayList<ImageDescriptor>();

		for (String imageDescFileName : imageDescArray) {
			ImageDescriptor id = ImageDescriptor.create(imageDescFileName, logger);
			
			if (id == null) {
				logger.error("Unable to parse Image Descriptor file " + imageDescFileName);
				
				return null;
			}
			
			if (!id.validate()) {
				logger.error("Invalid Image Descriptor file " + imageDescFileName);
				
				return null;
			}
			
			// Only certain SWIDs are allowed in a boot manifest
			switch (id.SoftwareComponentIdentifier) {
				case QTI_BOOT_MANIFEST_SWID:
				case OEM_BOOT_MANIFEST_SWID:
					// No break here: boot manifest SWIDs are logged and then fall through to be
					// added like the image SWIDs below.
					logger.info("Detected a Boot Manifest SWID, this is invalid unless generating an Update Manifest");
					
				case APP_SS_SWID:
				case TME_FW_SS_SWID:
				case BTSS_SWID:
				case BTSS_LIC_SWID:
				case BTSS_CFG_SWID:
					ids.add(id);
					
					logger.debug("Generated ImageDescriptor:\n" + id.toString(0, 2));
					
					break;
					
				// These are not added to the list; a warning is logged and the loop moves on to
				// the next file.
				case OEM_BOOT_MANIF_HASH_TBL_SWID:
				case QTI_BOOT_MANIF_HASH_TBL_SWID:
					logger.warn("Found BMHT ImageDescriptor, tool will generate it instead");
					
					break;
					
				default:
					logger.error("Invalid SWID for TME-L Boot Manifest: " + id.SoftwareComponentIdentifier.toString());
					
					return null;
			}
		}
		
		return ids;
	}
	
	/**
	 * Builds the option set, with privkey, pubkey, cert, IDESC and cmdFile required and out, log
	 * and logLevel optional. IDESC takes any number of values, one descriptor file name each.
	 */
	private static final Options generateOptions() {
		Options opts = new Options();
		
		Option opt = new Option(null, "privkey", true, "Private key file");
		opt.setRequired(true);
		opts.addOption(opt);
		
		opt = new Option(null, "pubkey", true, "Public key file");
		opt.setRequired(true);
		opts.addOption(opt);

		opt = new Option("c", "cert", true, "Entitlement Certificate file name");
		opt.setRequired(true);
		opts.addOption(opt);
		
		opt = new Option("o", "out", true, "Boot Manifest output file name prefix");
		opt.setRequired(false);
		opts.addOption(opt);
		
		opt = new Option("l", "log", true, "Log file name");
		opt.setRequired(false);
		opts.addOption(opt);
		
		opt = new Option(null, "logLevel", true, "Log level: ERROR, WARN, INFO, DEBUG, or OFF");
		opt.setRequired(false);
		opts.addOption(opt);
		
		opt = new Option(null, "IDESC", true, "ID array");
		opt.setArgs(Option.UNLIMITED_VALUES);
		opt.setRequired(true);
		opts.addOption(opt);
		
		opt = new Option(null,  "cmdFile", true, "Service Level Command configuration file");
		opt.setRequired(true);
		opts.addOption(opt);
		
		return opts;		
	}
	
	/**
	 * Saves the static bootManifest as JSON to the prefix plus .json, then writes the given bytes
	 * as .bin and .hex; only the binary and hex writes decide the returned value.
	 */
	private static final boolean saveManifest(String outPrefix, byte[] request) {
		String outJsonFileName = outPrefix + ".json";

		bootManifest.save(outJsonFileName);
		
		return saveFiles(outPrefix, request);
	}

	/**
	 * Works like saveManifest but saves the static imageDescriptorMap as JSON.
	 */
	private static final boolean saveDescriptors(String outPrefix, byte[] request) {
		String outJsonFileName = outPrefix + ".json";

		imageDescriptorMap.save(outJsonFileName);
		
		return saveFiles(outPrefix, request);
	}

	
	/**
	 * Writes the bytes to the prefix plus .bin and their hex-string text to the prefix plus .hex,
	 * returning false if a write throws. The .bin is written first, so a failed hex write leaves
	 * the .bin file on disk.
	 */
	private static final boolean saveFiles(String outPrefix, byte[] request) {
		String outBinFileName = outPrefix + ".bin";
		
		logger.info("Writing binary Manifest file: \"" + outBinFileName + "\"");
		
		try (FileOutputStream fos = new FileOutputStream(outBinFileName)) {
			fos.write(request);
			fos.flush();
		}
		catch(Exception ex) {
			if (logger != null) {
				logger.error(ex.getMessage());

				logger.error("Unable to write binary Boot Manifest file: \"" + outBinFileName + "\".");
				
				return false;
			}
		}

		String outHexFileName = outPrefix + ".hex";
		
		logger.info("Writing hex Manifest file: \"" + outHexFileName + "\"");
		
		try (FileOutputStream fos = new FileOutputStream(outHexFileName)) {
			// getBytes with no argument encodes the hex text using the platform default charset.
			fos.write(ByteArray.toHexString(request).getBytes());
			
			fos.flush();
		}
		catch(Exception ex) {
			if (logger != null) {
				logger.error(ex.getMessage());

				logger.error("Unable to write hex Boot Manifest file: \"" + outHexFileName + "\".");
				
				return false;
			}
		}

		return true;
	}
}
