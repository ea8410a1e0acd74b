/*
 * Sorts algorithm identifiers into symmetric, ECC, RSA or unknown families.
 */
package qualcomm.tme.definitions;

public enum TME_ALGO_TYPE {
    SYMMETRIC,
    ASYMMETRIC_ECC,
    ASYMMETRIC_RSA,
    UNKNOWN;
    
}
