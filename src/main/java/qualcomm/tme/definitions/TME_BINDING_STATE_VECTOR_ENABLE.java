/*
 * Lists binding state vector enable flags, each a distinct single bit from 0x1 to 0x40000, so the
 * flags can be ORed into one mask.
 */
package qualcomm.tme.definitions;

public enum TME_BINDING_STATE_VECTOR_ENABLE {
    KEY_POLICY_VERSION_EN(0x00000001),
    APPS_SECURE_EN(0x00000002),
    MSA_SECURE_EN(0x00000004),
    LCS_FUSE_ROW_EN(0x00000008),
    BOOT_STAGE_OTP_EN(0x00000010),
    SW_CONTEXT_EN(0x00000020),
    CHILD_KEY_POLICY_EN(0x00000040),
    MKS_EN(0x00000080),
    CHIP_UNIQUE_ID_EN(0x00000100),
    CHIP_DEVICE_NUMBER_EN(0x00000200),
    TME_PATCH_VERSION_EN(0x00000400),
    SOC_PATCH_VERSION_EN(0x00000800),
    OEM_ID_EN(0x00001000),
    OEM_PRODUCT_ID_EN(0x00002000),
    TME_IMAGE_SEC_VERSION_EN(0x00004000),
    SOC_INIT_IMAGE_SEC_VERSION_EN(0x00008000),
    OEM_MRC_HASH_EN(0x00010000),
    OEM_PRODUCT_SEED_EN(0x00020000),
    SEQ_PATCH_VERSION_EN(0x00040000),
    INVALID(-1);
    
    private int _value;

    public int getValue() {
        return this._value;
    }
    
    /**
     * Matches one exact value only. A combined mask such as 0x3 matches no single flag and returns
     * INVALID, as does any unlisted value.
     */
    public static TME_BINDING_STATE_VECTOR_ENABLE convert(int b) {
        for (TME_BINDING_STATE_VECTOR_ENABLE m : TME_BINDING_STATE_VECTOR_ENABLE.values()) {
            if (m._value == b)
                return m;
        }
        return TME_BINDING_STATE_VECTOR_ENABLE.INVALID;
    }

    private TME_BINDING_STATE_VECTOR_ENABLE(int value) {
        _value = value;
    }
}
