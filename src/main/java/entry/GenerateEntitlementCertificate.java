/*
 * Command-line tool that turns an unsigned entitlement certificate file into a signed one and
 * writes it out as binary, hex and JSON. _main parses the options, configures the static logger
 * and loads the certificate; an already signed certificate is only logged. Otherwise the EC
 * private key is registered under the OEM entitlement root key id. The EC public key, as a raw
 * octet string with curve P_521, goes into the OEM root entitlement if one exists. The certificate
 * is then signed, validated, given the public key, verified and generated. Every failure returns 1
 * and ends the run.
 */
package entry;

import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

import qualcomm.tme.EntitlementCertificate;
import qualcomm.tme.definitions.TME_TAGS;
import qualcomm.utils.ByteArray;
import qualcomm.utils.PemUtils;
import qualcomm.utils.RawECDSAPublicKey;
import qualcomm.utils.SystemLogger;

public class GenerateEntitlementCertificate {

	/**
	 * Assigned by SystemLogger.configure in _main before any logging, and shared by the rest of
	 * the run.
	 */
	private static Logger logger;
	/**
	 * Replaced on each _main call by the certificate loaded from the --cert file.
	 */
	private static EntitlementCertificate cert;

	/**
	 * _main returns its status instead of exiting, so main alone turns it into the process exit
	 * code.
	 */
	public static void main(final String[] args) throws Exception
	{
        int result = _main(args);
        System.exit(result);
	} // end main

	/**
	 * Returns 0 when files are written or the input is already signed, and 1 on any failure. The
	 * steps run in this order: sign, validate, add the public key, verify, generate.
	 */
	public static int _main(final String[] args) throws Exception
    {
		String outPrefix;
		String logFile;
		String certFile;
		String privateKeyFile;
		String publicKeyFile;
    	String logLevel;
    	Level _logLevel;

        Options options = generateOptions();
        CommandLineParser parser = new DefaultParser(); 
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd = null;
        
        try {
            // Fails when privkey, pubkey or cert is absent, since generateOptions marks those
            // three required; usage is then printed and 1 returned.
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println("ERROR: " + e.getMessage());
            formatter.printHelp("GenerateEntitlementCertificate", options);
            return 1; // error
        }

        // Set up logging
        outPrefix = cmd.getOptionValue("out", "OEM_REC_QCC710");
        logFile = cmd.getOptionValue("log", "output.log");
        logLevel = cmd.getOptionValue("logLevel", "");
        certFile = cmd.getOptionValue("cert");
        privateKeyFile = cmd.getOptionValue("privkey");
        publicKeyFile = cmd.getOptionValue("pubkey");
        // Matching is case-sensitive, so "info" or an omitted --logLevel falls to the default, the
        // same as WARN.
        switch(logLevel) {
	        case "ERROR":
	        	_logLevel = Level.ERROR;
	        	break;
	        	
	        case "WARN":
	        	_logLevel = Level.WARN;
	        	break;
	        case "INFO":
	        	_logLevel = Level.INFO;
	        	break;
	        	
	        case "DEBUG":
	        	_logLevel = Level.DEBUG;
	        	break;
	        	
	        case "OFF":
	        	_logLevel = Level.OFF;
	        	break;
	        	
	        default:
	        	_logLevel = Level.WARN;
	        	break;
        }
        logger = SystemLogger.configure(GenerateEntitlementCertificate.class, _logLevel, logFile);
        logger.info("GenerateEntitlementCertificate entry point.");
        logger.info("Using logger file: " + logFile);
        logger.info("Using Entitlement Certificate output prefix: " + outPrefix);
        logger.info("Using private key file: " + privateKeyFile);
        logger.info("Using public key file: " + publicKeyFile);
        logger.info("Using Entitlement Certificate file: " + certFile);

        // Build the Entitlement Certificate from file
        cert = EntitlementCertificate.create(certFile, logger);
        // A null from create means the input file could not be turned into a certificate.
        if (cert == null) {
        	logger.error("Unable to build certificate from input file.");
        	return 1; // error
        }
        // A signed input is only printed: no keys are read and no output files are written.
        if (cert.isSigned()) {
        	logger.info("Cert is already signed. Contents: \n" + cert.toString(4));
        	return 0; // success. we are done.
        }
        
        logger.info("Building new certificate.");

        // Read in private key.
    	PrivateKey privkey = PemUtils.readPrivateKeyFromFile(privateKeyFile, "EC", logger);
    	if (privkey == null) {
    		logger.error("Unable to read private key from " + privateKeyFile);
    		return 1; // error
    	}
    	// The private key is stored under the same key id that addPubKey uses before verify().
    	cert.addPriKey(TME_TAGS.KEY_ID.OEM_ENTITLEMENT_ROOT_KID, privkey);

        // Read in public key.
      	PublicKey pubkey = PemUtils.readPublicKeyFromFile(publicKeyFile, "EC", logger);
    	if (pubkey == null) {
    		logger.error("Unable to read public key from " + publicKeyFile);
    		return 1; // error
    	}
    	// The curve identifier is set to P_521 here rather than taken from the key file.
    	EntitlementCertificate.entitlementsMap.publicKeyMap pubkeyMap = new EntitlementCertificate.entitlementsMap.publicKeyMap();
    	pubkeyMap.CurveIdentifier = TME_TAGS.CURVE_ID.P_521;
    	pubkeyMap.PublicKeyValue = RawECDSAPublicKey.toOctetString(pubkey, true);
    	
		// Set Enitlement Certs' public key
    	if (cert.Entitlements.OemRootEntitlement != null) {
    		cert.Entitlements.OemRootEntitlement.PublicKey = pubkeyMap;
    	}

    	
        // Generate certificate
        if (cert.sign()) {
        	logger.info("Entitlement Certificate signed correctly.");
        } else {
        	logger.error("Unable to sign Entitlement Certificate.");
        	return 1; // error
        }
        if (cert.validate()) {
        	logger.info("Entitlement Certificate is properly formulated.");
        } else {
        	logger.error("Errors found in Entitlement Certificate configuration.");
        	return 1; // error
        }
        // The public key is added only after signing and validation succeed, just before verify()
        // uses it.
        cert.addPubKey(TME_TAGS.KEY_ID.OEM_ENTITLEMENT_ROOT_KID, pubkey);
        if (cert.verify()) {
        	logger.info("Verified Entitlement Certificate.");
        } else {
        	logger.error("Unable to verify Entitlement Certificate.");
        	return 1; // error
        }
    	byte[] binary = cert.generate();
    	// A null from generate() skips every output file and returns 1.
    	if (binary != null) {
    		logger.info("Generated binary Entitlement Certificate, size: " + binary.length + ", cert: \"" + ByteArray.toHexString(binary) + "\"");
                   
            // Write binary to output
            String outBinFile = outPrefix + ".bin";
            logger.info("Writing binary Entitlement Certificate file: \"" + outBinFile + "\"");
            // Any write error returns 1; logger is always configured by this point, so the check
            // passes.
            try (FileOutputStream fos = new FileOutputStream(outBinFile)) { 
            	fos.write(binary);
            	fos.flush();
            	fos.close();
            } catch (Exception e) {
            	if (logger != null) {
            		logger.error(e.getMessage());
            		logger.error("Unable to write binary Entitlement Certificate file: \"" + outBinFile + "\".");
            		return 1; // error
            	}
            }

            String outHexFile = outPrefix + ".hex";
            logger.info("Writing hex Entitlement Certificate file: \"" + outHexFile + "\"");
            try (FileOutputStream fos = new FileOutputStream(outHexFile)) { 
            	// The hex text is ASCII, so the platform default charset from getBytes() gives one
            	// byte per digit.
            	fos.write(ByteArray.toHexString(binary).getBytes());
            	fos.flush();
            	fos.close();
            } catch (Exception e) {
            	if (logger != null) {
            		logger.error(e.getMessage());
            		logger.error("Unable to write hex Entitlement Certificate file: \"" + outHexFile + "\".");
            		return 1; // error
            	}
            }

            // Build and output hash map
    		EntitlementCertificate.entitlementsMap.hashValuesMap fingerprint = cert.genHash();
            if (fingerprint != null) {
            	logger.info("\n\n" + fingerprint.toString("FingerprintHash", "    ", 4));
            }

            // Write json to output
            logger.info("Writing json Entitlement Certificate file: \"" + outPrefix + ".json\"");
            // The JSON copy is written last, after the .bin and .hex files.
            cert.save(outPrefix + ".json");

            return 0; // success
    	} 
    	else {
    		logger.error("Unable to generate Entitlement Certificate.");
    		return 1; // error
    	}
    }

	/**
	 * Builds the option set. privkey, pubkey and cert are required; out, log and logLevel are
	 * optional. privkey, pubkey and logLevel have long names only, while cert, out and log also
	 * have -c, -o and -l.
	 */
	private final static Options generateOptions() {
		Options options = new Options();

        Option opt = new Option(null, "privkey", true, "Private key file");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option(null, "pubkey", true, "Public key file");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("c", "cert", true, "Entitlement Certificate input file name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("o", "out", true, "Entitlement Certificate output file name prefix");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("l", "log", true, "Log file name");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option(null, "logLevel", true, "Log level: ERROR, WARN, INFO, DEBUG, or OFF");
        opt.setRequired(false);
        options.addOption(opt);
        
		return options;
	}

}
