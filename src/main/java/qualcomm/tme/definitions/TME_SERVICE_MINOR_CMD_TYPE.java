/*
 * Maps service minor command types to codes in two ranges, 0x40 to 0x4A and 0x81 to 0x8B, with
 * gaps between. convert scans every constant and returns INVALID for a code that falls in a gap,
 * such as 0x43.
 */
package qualcomm.tme.definitions;

public enum TME_SERVICE_MINOR_CMD_TYPE {
    WRITE_OTP_WORD(0x40),
    WRITE_OTP_WORD_FROM_RNG(0x41),
    WRITE_OTP_WORD_FROM_SW(0x42),
    EXIT(0x48),
    VALIDATE_HASH(0x49),
    VALIDATE_SOC_HW_VERSION(0x4A),
    SYMM_PROV(0x81),
    IMAGE_AUTH(0x82),
    AUTH_DEBUG(0x83),
    ROM_PATCH(0x84),
    ASYMM_PROV(0x85),
    DEBUG_POLICY(0x86),
    ACTIVATION(0x87),
    DYNAMIC_FUSE(0x88),
    STATIC_FUSE(0x89),
    BOOT_ENTITLEMENT(0x8A),
    TERMINATE(0x8B),
    INVALID(-1);

    private int _value;

    public int getValue() 
    {
        return _value;
    }
    
    public static TME_SERVICE_MINOR_CMD_TYPE convert(int val) 
    {
        for (TME_SERVICE_MINOR_CMD_TYPE type : TME_SERVICE_MINOR_CMD_TYPE.values()) {
            if (type._value == val)
                return type;
        }
        return INVALID;
    }

    private TME_SERVICE_MINOR_CMD_TYPE(int value) 
    {
        _value = value;
    }
}
