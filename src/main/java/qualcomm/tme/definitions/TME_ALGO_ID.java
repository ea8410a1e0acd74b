/*
 * Enumerates algorithm identifiers, each tagged with an algorithm type and a numeric code. A code
 * is unique only within its type, so it must be read together with that type. convert scans every
 * constant for a matching type and code and returns INVALID when none matches.
 */
package qualcomm.tme.definitions;

public enum TME_ALGO_ID {
    // Symmetric algos supported
    AES_128_ECB(TME_ALGO_TYPE.SYMMETRIC, 0),
    AES_256_ECB(TME_ALGO_TYPE.SYMMETRIC, 1),
    DES_ECB(TME_ALGO_TYPE.SYMMETRIC, 2),
    TDES_ECB(TME_ALGO_TYPE.SYMMETRIC, 3),

    AES_128_CBC(TME_ALGO_TYPE.SYMMETRIC, 4),
    AES_256_CBC(TME_ALGO_TYPE.SYMMETRIC, 5),
    DES_CBC(TME_ALGO_TYPE.SYMMETRIC, 6),
    TDES_CBC(TME_ALGO_TYPE.SYMMETRIC, 7),

    AES_128_CCM_TC(TME_ALGO_TYPE.SYMMETRIC, 8),
    AES_128_CCM_NTC(TME_ALGO_TYPE.SYMMETRIC, 9),
    AES_256_CCM_TC(TME_ALGO_TYPE.SYMMETRIC, 10),
    AES_256_CCM_NTC(TME_ALGO_TYPE.SYMMETRIC, 11),

    AES_256_SIV(TME_ALGO_TYPE.SYMMETRIC, 12),
    AES_128_CTR(TME_ALGO_TYPE.SYMMETRIC, 13),
    AES_256_CTR(TME_ALGO_TYPE.SYMMETRIC, 14),

    AES_128_XTS(TME_ALGO_TYPE.SYMMETRIC, 15),
    AES_256_XTS(TME_ALGO_TYPE.SYMMETRIC, 16),

    AES_128_CMAC(TME_ALGO_TYPE.SYMMETRIC, 19),
    AES_256_CMAC(TME_ALGO_TYPE.SYMMETRIC, 20),

    AES_128_GCM(TME_ALGO_TYPE.SYMMETRIC, 23),
    AES_256_GCM(TME_ALGO_TYPE.SYMMETRIC, 24),

    /**
     * These are declared out of numeric order: the HMAC codes 17, 18, 21 and 22 sit among the CMAC
     * and GCM codes, and together with them fill 0 to 33 with no gaps.
     */
    HMAC_1_SHA(TME_ALGO_TYPE.SYMMETRIC, 17),
    HMAC_256_SHA(TME_ALGO_TYPE.SYMMETRIC, 18),
    HMAC_384_SHA(TME_ALGO_TYPE.SYMMETRIC, 21),
    HMAC_512_SHA(TME_ALGO_TYPE.SYMMETRIC, 22),

    KASUMI(TME_ALGO_TYPE.SYMMETRIC, 25),
    SNOW3G(TME_ALGO_TYPE.SYMMETRIC, 26),
    ZUC(TME_ALGO_TYPE.SYMMETRIC, 27),
    PRINCE(TME_ALGO_TYPE.SYMMETRIC, 28),
    SIPHASH(TME_ALGO_TYPE.SYMMETRIC, 29),

    TDES_2KEY_CBC(TME_ALGO_TYPE.SYMMETRIC, 30),
    TDES_2KEY_ECB(TME_ALGO_TYPE.SYMMETRIC, 31),

    KDF_NIST(TME_ALGO_TYPE.SYMMETRIC, 32),
    KDF_HKDF(TME_ALGO_TYPE.SYMMETRIC, 33),

    // ECC algos supported
    // NIST Curves
    ECDSA_NIST(TME_ALGO_TYPE.ASYMMETRIC_ECC, 0),
    ECDH_NIST(TME_ALGO_TYPE.ASYMMETRIC_ECC, 1),
    SM2_NIST(TME_ALGO_TYPE.ASYMMETRIC_ECC, 2),

    // BrainPool Curves
    ECDSA_BP(TME_ALGO_TYPE.ASYMMETRIC_ECC, 8),
    ECDH_BP(TME_ALGO_TYPE.ASYMMETRIC_ECC, 9),
    SM2_BP(TME_ALGO_TYPE.ASYMMETRIC_ECC, 10),

    // SM2 Curves
    ECDSA_SM2(TME_ALGO_TYPE.ASYMMETRIC_ECC, 16),
    ECDH_SM2(TME_ALGO_TYPE.ASYMMETRIC_ECC, 17),
    SM2_SM2(TME_ALGO_TYPE.ASYMMETRIC_ECC, 18),

    // RSA algos supported
    RSA_DSA(TME_ALGO_TYPE.ASYMMETRIC_RSA, 0),
    RSA_DH(TME_ALGO_TYPE.ASYMMETRIC_RSA, 1),
    
    // Invalid
    INVALID(TME_ALGO_TYPE.UNKNOWN, -1);

    private TME_ALGO_TYPE _type;
    private int _value;

    public TME_ALGO_TYPE getType() {
        return _type;
    }

    public int getValue() {
        return _value;
    }
    
    /**
     * Both fields must match: convert(ASYMMETRIC_ECC, 9) gives ECDH_BP, convert(SYMMETRIC, 9)
     * gives AES_128_CCM_NTC, and convert(ASYMMETRIC_ECC, 3) gives INVALID.
     */
    public static TME_ALGO_ID convert(TME_ALGO_TYPE type, int val) {
        for (TME_ALGO_ID id : TME_ALGO_ID.values()) {
            if (id._type == type && id._value == val)
                return id;
        }
        return TME_ALGO_ID.INVALID;
    }

    
    private TME_ALGO_ID(TME_ALGO_TYPE type, int value) {
        this._type = type;
        this._value = value;
    }
}
