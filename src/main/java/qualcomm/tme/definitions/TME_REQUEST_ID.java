/*
 * Maps request identifiers to integer codes, and convert returns INVALID for any unlisted code.
 */
package qualcomm.tme.definitions;

public enum TME_REQUEST_ID {
    /**
     * In the 0x18x codes the low byte equals a service minor command code; for example, 0x182 and
     * IMAGE_AUTH at 0x82. 0x185 is not used in this enum.
     */
    SOC_PROVISIONING_REQUEST(0x181),
    IMAGE_AUTHENTICATION_REQUEST(0x182),
    AUTHENTICATED_DEBUG_REQUEST(0x183),
    ROM_PATCH_REQUEST(0x184),
    DEBUG_POLICY_REQUEST(0x186),
    SOC_ACTIVATION_REQUEST(0x187),
    DYNAMIC_FUSE_OVERWRITE_REQUEST(0x188),
    STATIC_FUSE_OVERWRITE_REQUEST(0x189),
    BOOT_ENTITLEMENT_REQUEST(0x18A),
    TERMINATE_REQUEST(0x18B),
    SPU_PROVISIONING_REQUEST(0x7185),
    FUSE_WRITE_REQUEST(0x140),
    SW_FUSE_WRITE_REQUEST(0x142),
    INVALID(-1);
    
    private int _value;

    public int getValue() {
        return this._value;
    }
    
    public static TME_REQUEST_ID convert(int b) {
        for (TME_REQUEST_ID m : TME_REQUEST_ID.values()) {
            if (m._value == b)
                return m;
        }
        return TME_REQUEST_ID.INVALID;
    }
    
    
    private TME_REQUEST_ID(int value) {
        this._value = value;
    }
}
