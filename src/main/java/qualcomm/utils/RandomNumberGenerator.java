/*
 * Draws random bytes and a 32-byte nonce from one SecureRandom shared by all instances, and tracks
 * whether each instance's nonce is valid. genNonce or setNonce makes the nonce valid. resetState,
 * or the first isEqualNonce call that matches, invalidates it. Each state change is logged at the
 * STATE level and sent to the Tracer under SysName, so addTracer must be called before any method
 * that logs.
 */
package qualcomm.utils;

import java.security.SecureRandom;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class RandomNumberGenerator {
    private static final transient Logger logger = SystemLogger.getLogger(RandomNumberGenerator.class);
    /**
     * Level 350 sits between WARN (300) and INFO (400), so these entries appear when the logger is
     * set to INFO or more verbose but not when it is set to WARN.
     */
    private static final transient Level STATE = Level.forName("STATE",350);

    private transient Tracer tracer;
    private final String SysName;
    private static final transient SecureRandom secureRandom = new SecureRandom ();
    public static final int NonceSize = 32;
    private boolean NonceValid;
    private byte [] Nonce;
    
    public void resetState () {
        NonceValid = false;  
        
        final String noncevldEntry = "NONCE_VALID = FALSE"; 
        logger.log(STATE,noncevldEntry);
        tracer.log(SysName,noncevldEntry);
        return;
    }
    
    /**
     * Fills the caller's array in place, whatever its length, and always returns true.
     */
    public boolean getRandom (final byte [] value) {
        // Generate the random value 
        secureRandom.nextBytes(value);
        logger.debug("Generated random value: 0x" + ByteArray.toHexString(value));

        final String rngEntry = "RNG = 0x" + ByteArray.toHexString(value); 
        logger.log(STATE,rngEntry);
        tracer.log(SysName,rngEntry);
        return true;
    }
        
    public boolean genNonce () {
        // Generate the nonce
        secureRandom.nextBytes(Nonce);
        NonceValid = true;
        // log
        final String nonceEntry = "NONCE = 0x" + ByteArray.toHexString(Nonce); 
        logger.log(STATE,nonceEntry);
        tracer.log(SysName,nonceEntry);

        final String noncevldEntry = "NONCE_VALID = TRUE"; 
        logger.log(STATE,noncevldEntry);
        tracer.log(SysName,noncevldEntry);
        return NonceValid;
    }
    
    public byte[] getNonce () {
        // Returns the internal array itself, so changes made by the caller alter the stored nonce.
        return Nonce;
    }
    
    /**
     * A length other than 32 returns false and leaves the nonce and its validity unchanged;
     * otherwise the bytes are copied in, so the caller's array is not kept.
     */
    public boolean setNonce (final byte [] nonce) {
        // Check size of nonce
        if (nonce.length != Nonce.length) {
            return false;
        }
        // Set the global nonce
        for (int i = 0; i < Nonce.length; i++) {
            Nonce[i] = nonce[i];
        }
        logger.debug("Overriding Nonce: 0x" + ByteArray.toHexString(Nonce));
        NonceValid = true;
        // log
        final String nonceEntry = "NONCE = 0x" + ByteArray.toHexString(Nonce); 
        logger.log(STATE,nonceEntry);
        tracer.log(SysName,nonceEntry);

        final String noncevldEntry = "NONCE_VALID = TRUE"; 
        logger.log(STATE,noncevldEntry);
        tracer.log(SysName,noncevldEntry);
        return true;
    }
    
    /**
     * Matches only when the nonce is valid and size is exactly 32, comparing data[offset] through
     * data[offset+31]. For example, after genNonce a first call with matching bytes returns true,
     * and an identical second call returns false because the match cleared validity.
     */
    public boolean isEqualNonce (final byte[] data, final int offset, final int size) {
        boolean retVal;
        // Check the validity of the nonce
        if (NonceValid == true && size == NonceSize) {
            // Calculate the comparison and assign the result
            retVal = true;
            for (int i = 0; i < NonceSize; i++) {
                if (Nonce[i] != data[i + offset]) {
                    retVal = false;
                    break;
                }
            }
        }
        else {
            retVal = false;
        }
        // Nonce is consumed once it has matched
        if (retVal) {
            NonceValid = false;  
            final String noncevldEntry = "NONCE_VALID = FALSE"; 
            logger.log(STATE,noncevldEntry);
            tracer.log(SysName,noncevldEntry);
        }
        
        return retVal;
    }
    
    public void addTracer(final Tracer tracer) {
        this.tracer = tracer;
        return;
    }
    
    public RandomNumberGenerator() {
        Nonce = new byte [NonceSize];
        SysName = null;
        NonceValid = false;
    }

    /**
     * Differs from the no-argument constructor only in setting the name used for tracer entries,
     * which stays null there.
     */
    public RandomNumberGenerator(final String sys) {
        Nonce = new byte [NonceSize];
        SysName = sys;
        NonceValid = false;
    }

}
