/*
 * Defines the integer code tables used for entitlement certificate data. Each nested enum pairs
 * its constants with an int code and has a static convert that maps a code back to its constant.
 * convert scans values() in declaration order and returns the first exact match. On a miss,
 * TAGS.convert throws IllegalArgumentException, while every other int-based convert returns that
 * enum's UNKNOWN constant. SOC_LCS and COMMAND_AUTHORIZATION_VECTOR also translate from or to
 * TME_LIFECYCLE_STATES and TME_REQUEST_ID. Several tables use single-bit codes, but convert
 * matches whole values only, so a combined mask never maps to one constant.
 */
package qualcomm.tme.definitions;

/**
 * TME Entitlement Certificate Data authored by QTI defined below TAGs
 **/
public class TME_TAGS {

    /** QTI specific Tags defined for an Entitlement certificate data */
    public enum TAGS {
        /**
         * A tag is only recognised when the int passed to convert equals one of these codes
         * exactly. There is no range check, so 0x8500, which sits between listed codes, is still
         * rejected.
         */
        ENTITLEMENT_CERTIFICATE(0x8080),
        CERTIFICATE_VERSION(0x8101),
        KEY_ID(0x8102),
        ALGORITHM_ID(0x8103),
        ENTITLEMENTS(0x8180),
        SIGNATURE(0x81ff),
        CONFIG_DATA(0x8210),
        ATTESTATION_ENTITLEMENT(0x8280),
        BOOT_ENTITLEMENT (0x8281),
        DEBUG_ENTITLEMENT (0x8282),
        COMMAND_ENTITLEMENT (0x8283),
        OEM_ROOT_ENTITLEMENT(0x8284),
        DEBUG_POLICY_DATA(0x8290),
        IMAGE_DESCRIPTOR(0x8291),
        ROM_PATCH_DATA(0x8292),
        FUSE_OVERWRITE_DATA(0x8293),
        BOOT_ENTITLEMENT_DATA(0x8294),
        DEBUG_REENABLE_DATA(0x8295),
        SOC_ACTIVATION_DATA(0x8296),
        INSTANCE_VERSION(0x8300),
        SECURITY_VERSION(0x8301),
        ATTESTATION_CLAIM_SET_VECTOR(0x8310),
        ATTESTATION_MODES(0x8311),
        PUBLIC_KEY_ATTRIBUTES(0x8320),
        AUTHORIZED_DEBUG_VECTOR(0x8330),
        AUTHORIZED_DEBUG_OPTIONS(0x8331),
        AUTHORIZED_TEST_SIGNED_IMAGE_VECTOR(0x8332),
        COMMAND_AUTHORIZATION_VECTOR(0x8340),
        IMAGE_DESC_SOFTWARE_COMPONENT_ID(0x8351),
        MEASUREMENT_REGISTER_TARGET(0x8352),
        DEBUG_VECTOR(0x8360),
        DEBUG_OPTIONS(0x8361),
        CRASH_DUMP_VECTOR(0x8362),
        TEST_SIGNED_IMAGE_VECTOR(0x8363),
        ROM_PATCH_ID(0x8368),
        ROM_PATCH(0x8369),
        WRITE_PROTECTION_OVERWRITE_VECTOR(0x836c),
        OVERWRITE_COMMAND_SEQUENCE(0x836d),
        INSTANTIATION_CONSTRAINTS(0x837f),
        CHIP_CONSTRAINTS(0x8380),
        SUBSYSTEM_AUTHORIZATION_VECTOR(0x8381),
        DEBUG_VECTOR_TO_QAD(0x8382),
        IMAGE_DESC_HASH_VALUES(0x8384),
        ROM_PATCH_DESCRIPTOR(0x8385),
        IMAGE_DESC_ADDRESS_SIZE(0x8386),
        SUBSYSTEM_DEBUG_OPTIONS(0x8388),
        TEST_SIGNED_IMAGE_HASHES (0x8389),
        OEM_TEST_ROOT_CA_CERT_HASHES (0x838a),
        FINGERPRINT_HASH (0x838b),
        OEM_CRASH_DUMP_PUBLIC_KEY(0x838c),
        PUBLIC_KEY(0x8390),
        ROOT_KSET_VERSION(0x8400),
        SOC_HW_VERSION(0x8401),
        OEM_ID(0x8403),
        OEM_PROD_ID(0x8404),
        SOC_LCS(0x8405),
        SOC_FEATURE_ID(0x8407),
        SOC_JTAG_ID(0x8408),
        OEM_LCS(0x8409),
        CURVE_ID(0x8410),
        PUBLIC_KEY_VALUE(0x8411),
        SOFTWARE_COMPONENT_ID(0x8422),
        ROOT_SIGNING_CA_ID(0x8423),
        HASH_ALGORITHM_ID(0x8440),
        HASH_ARRAY(0x8441),
        IMAGE_ADDRESS_SIZE(0x8447),
        IMAGE_ADDRESS(0x8448),
        IMAGE_SIZE(0x8449),
        SUBSYS_DEBUG_ID(0x8450),
        SUBSYS_DEBUG_OPTIONS(0x8451),
        HASH_VALUES(0x8486),
        CHIP_UNIQUE_ID(0x8487),
        OEM_RC_HASH(0x8488),
        OEM_BATCH_KEY_HASH(0x8489),
        CHIP_PRODUCT_ID(0x8510),
        CHIP_SERIAL_NUMBER(0x8511),
        BOOT_MANIFEST(0x8600),
        BOOT_MANIFEST_HASH_TABLE (0x8601),
        BOOT_MANIFEST_HASH_TABLE_ENTRY (0x8602),
        IMAGE_DESCRIPTOR_ARRAY(0x8603),
        /**
         * RESERVED claims code 0, and UNKNOWN claims -1. So convert(0) returns RESERVED and
         * convert(-1) returns UNKNOWN instead of throwing.
         */
        RESERVED(0x0),
        UNKNOWN(-1);

        /**
         * Set once in the constructor and only read afterwards, through getValue().
         */
        private int value;

        private TAGS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Each code in the list appears once, so the first match is the only match. For example,
         * convert(0x8102) returns the KEY_ID tag constant, which is distinct from the separate
         * KEY_ID enum below, and convert(0x8500) falls through to the throw.
         */
        public static TAGS convert(int val){
            for (TAGS id : TAGS.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            // Unlike the other tables, an unmatched tag does not map to UNKNOWN here. The caller
            // gets an unchecked exception whose message carries the decimal value of the code.
            throw new IllegalArgumentException("Invalid Entitlement Certificate Key Id ("+val+")");
        }
    };

    /** Entitlement certificate signature algorithm id */
    public enum ALGO_ID {
        /**
         * NONE takes code 0, so convert(0) returns NONE, not UNKNOWN.
         */
        NONE(0x0),
        ECDSA_P384_SHA384(0x1),
        ECDSA_P521_SHA512(0x2),
        ECDSA_P256_SHA256(0x3),
        /**
         * Code 0xff is also what a miss returns, so convert(0xff) and convert(4) both give UNKNOWN
         * and cannot be told apart by the result.
         */
        UNKNOWN(0xff);

        private int value;

        private ALGO_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * For example, convert(2) walks NONE and ECDSA_P384_SHA384, then returns
         * ECDSA_P521_SHA512. convert(7) matches nothing and returns UNKNOWN.
         */
        public static ALGO_ID convert(int val){
            for (ALGO_ID id : ALGO_ID.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /** Entitlement certificate curve id */
    public enum CURVE_ID {
        /**
         * These codes do not line up with ALGO_ID. P_256 is 1 here, while ECDSA_P256_SHA256 is 3
         * in ALGO_ID, so a code from one table cannot be fed to the other's convert.
         */
        P_256(1),
        P_384(2),
        P_521(3),
        /**
         * UNKNOWN holds code 0, so convert(0) and any unmatched code both return UNKNOWN.
         */
        UNKNOWN(0);

        private int value;

        private CURVE_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CURVE_ID convert(int val){
            for (CURVE_ID id : CURVE_ID.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }


    /** Entitlement certificate Hash id */
    public enum HASH_ALGORITHM_ID {
        /**
         * The codes skip 4, so convert(4) returns UNKNOWN even though it lies between SHA_384 and
         * SHA_512.
         */
        SHA_256(2),
        SHA_384(3),
        SHA_512(5),
        UNKNOWN(0);

        private int value;

        private HASH_ALGORITHM_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static HASH_ALGORITHM_ID convert(int val){
            for (HASH_ALGORITHM_ID id : HASH_ALGORITHM_ID.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /** Entitlement certificate key id defined by QTI to represent the signing keys */
    public enum KEY_ID {
        QTI_ENTITLEMENT_ROOT_KID(1),
        QTI_CODE_SIGNING_ROOT_KID(2),
        OEM_ENTITLEMENT_ROOT_KID(3),
        /**
         * convert matches exactly, so only 0x82 yields this constant. convert(0x80) or
         * convert(0x81) returns UNKNOWN.
         */
        QTI_TEST_CODE_SIGNING_ROOT_KID(0x82),
        UNKNOWN(0);

        private int value;

        private KEY_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static KEY_ID convert(int val){
            for (KEY_ID id : KEY_ID.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /** Subsystem ids */
    public enum SUBSYSTEM_ID {
        /**
         * Code 0 belongs to TME_SEQ_SS_MSID, so convert(0) returns a real subsystem. Only 0xff and
         * unlisted codes give UNKNOWN.
         */
        TME_SEQ_SS_MSID(0x0),
        TME_CPU_SS_MSID(0x1),
        AOP_SS_MSID(0x2),
        SHRM_SS_MSID(0x3),
        CPUCP_SS_MSID(0x4),
        AP_SEC_SS_MSID(0x10),
        AP_NSEC_SS_MSID(0x11),
        HYP_SS_MSID(0x12),
        MODEM_SS_MSID(0x20),
        ADSP_SS_MSID(0x30),
        CDSP_SS_MSID(0x31),
        SLPI_SS_MSID(0x32),
        CAMSS_SS_MSID(0x33),
        LPASS_SS_MSID(0x34),
        NSP_SS_MSID(0x35),
        GPU_SS_MSID(0x36),
        WLAN_SS_MSID(0x37),
        UNKNOWN(0xff);

        private int value;

        private SUBSYSTEM_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SUBSYSTEM_ID convert(int val){
            for (SUBSYSTEM_ID id : SUBSYSTEM_ID.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The codes start at 1, so convert(0) returns UNKNOWN.
     */
    public enum ROM_IDS {
        TME_SEQ_RID(0x1),
        TME_CPU_RID(0x2),
        SOC_RID(0x3),
        UNKNOWN(0xff);

        private int value;
        private ROM_IDS(int value) {this.value = value;}
        public int getValue() {return value;}
        public static ROM_IDS convert(int val){
            for (ROM_IDS id : ROM_IDS.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * NONE is 0 and the attributes are single bits. A combined value such as 0x3 matches no
     * constant and converts to UNKNOWN.
     */
    public enum PUBLIC_KEY_ATTRIBUTES {
        NONE(0x0),
        IS_DELEGATE_K_TEST(0x1),
        IS_DELEGATE_K_CA(0x2),
        UNKNOWN(0xff);

        private int value;
        private PUBLIC_KEY_ATTRIBUTES(int value) {this.value = value;}
        public int getValue() {return value;}
        public static PUBLIC_KEY_ATTRIBUTES convert(int val){
            for (PUBLIC_KEY_ATTRIBUTES id : PUBLIC_KEY_ATTRIBUTES.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Each claim is one bit, and 0x1000 is not listed, so convert(0x1000) returns UNKNOWN. To read
     * a claim mask, each bit has to be tested against getValue(), because convert(0x3) also gives
     * UNKNOWN.
     */
    public enum ATTESTATION_CORE_CLAIMS {
        NONCE(0x1),
        UE_ID(0x2),
        SECURE_BOOT_STATE(0x4),
        DEBUG_STATE(0x8),
        SEC_VERS_TME_HW_AGENT_ROM(0x10),
        SEC_VERS_TME_HW_CPU_ROM(0x20),
        SEC_VERS_SOC_ROM(0x40),
        SEC_VERS_TME_HW_CPU_IMAGE(0x80),
        OEM_ID(0x100),
        SP_ID(0x200),
        OEM_PRODUCT_ID(0x400),
        QTI_PRODUCT_ID(0x800),
        SOC_LCS(0x2000),
        FEATURE_STATE(0x4000),
        HW_STATE_REPORT(0x8000),
        CLIENT_CONTEXT(0x10000),
        ROOT_KEYSET_STATE_VECTOR(0x20000),
        SOC_PROVISIONING_KEY_VERSION(0x40000),
        MEASUREMENT_REGISTER_0(0x80000),
        MEASUREMENT_REGISTER_1(0x100000),
        /**
         * UNKNOWN takes 0, so an empty claim set converts to UNKNOWN rather than to a constant
         * meaning no claims.
         */
        UNKNOWN(0x00);

        private int value;
        private ATTESTATION_CORE_CLAIMS(int value) {this.value = value;}
        public int getValue() {return value;}
        public static ATTESTATION_CORE_CLAIMS convert(int val){
            for (ATTESTATION_CORE_CLAIMS id : ATTESTATION_CORE_CLAIMS.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * NONE (0) and UNKNOWN (0xff) are separate codes. A combined mask such as
     * PERMANENT_UNLOCK|PERSIST_ON_RESET = 0x3 still converts to UNKNOWN.
     */
    public enum DEBUG_OPTIONS {
        NONE(0x0),
        PERMANENT_UNLOCK(0x1),
        PERSIST_ON_RESET(0x2),
        ASSERT_QTI_OWNERSHIP(0x4),
        FORCE_SEQ_ROM(0x8),
        DISABLE_SYSTEM_WATCHDOG(0x10),
        ALLOW_SYSTEM_WATCHDOG_ACCESS(0x20),
        UNKNOWN(0xff);

        private int value;
        private DEBUG_OPTIONS(int value) {this.value = value;}
        public int getValue() {return value;}
        public static DEBUG_OPTIONS convert(int val){
            for (DEBUG_OPTIONS id : DEBUG_OPTIONS.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * With UNKNOWN at 0, convert(0) gives UNKNOWN. convert(0x6) for NS_FULL_DUMP|SEC_FULL_DUMP
     * does too.
     */
    public enum CRASH_DUMP_VECTOR {
        MINI_DUMP(0x1),
        NS_FULL_DUMP(0x2),
        SEC_FULL_DUMP(0x4),
        UNKNOWN(0x0);

        private int value;
        private CRASH_DUMP_VECTOR(int value) {this.value = value;}
        public int getValue() {return value;}
        public static CRASH_DUMP_VECTOR convert(int val){
            for (CRASH_DUMP_VECTOR id : CRASH_DUMP_VECTOR.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The fourteen single-bit flags run from 0x1 to 0x2000. For example, convert(0x40) returns
     * IS_SOC_LCS_BOUND, while convert(0x48) returns UNKNOWN because it sets two bits.
     */
    public enum INSTANTIATION_CONSTRAINTS {
        IS_SOC_ROOT_KSET_VER_BOUND(0x1),
        IS_SOC_HW_VERSION_BOUND(0x2),
        IS_CHIP_UNIQUE_ID_BOUND(0x4),
        IS_OEM_ID_BOUND(0x8),
        IS_OEM_PROD_ID_BOUND(0x10),
        IS_OEM_RC_HASH_BOUND(0x20),
        IS_SOC_LCS_BOUND(0x40),
        IS_FEAT_ID_BOUND(0x80),
        IS_JTAG_ID_BOUND(0x100),
        IS_NONCE_BOUND(0x200),
        IS_FINGERPRINT_BOUND(0x400),
        IS_QTI_OWNERSHIP_ASSERTION_BOUND(0x800),
        IS_OEM_LCS_BOUND(0x1000),
        IS_OEM_BATCH_KEY_HASH_BOUND(0x2000),
        UNKNOWN(0x0);

        private int value;
        private INSTANTIATION_CONSTRAINTS(int value) {this.value = value;}
        public int getValue() {return value;}
        public static INSTANTIATION_CONSTRAINTS convert(int val){
            for (INSTANTIATION_CONSTRAINTS id : INSTANTIATION_CONSTRAINTS.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The codes are bits 0x1, 0x2 and 0x4, and unlisted values such as 0x3 return UNKNOWN.
     */
    public enum ROOT_SIGNING_CA_ID {
        QUALCOMM_CA_ID(0x1),
        OEM_CA_ID(0x2),
        DELEGATE_K_ID(0x4),
        UNKNOWN(0x0);

        private int value;
        private ROOT_SIGNING_CA_ID(int value) {this.value = value;}
        public int getValue() {return value;}
        public static ROOT_SIGNING_CA_ID convert(int val){
            for (ROOT_SIGNING_CA_ID id : ROOT_SIGNING_CA_ID.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The codes are not bounded by one byte: TME_SIGNED_CMD_SWID is 0x200 and UNKNOWN is 0xffff. A
     * caller that stores these codes needs at least 16 bits.
     */
    public enum SOFTWARE_COMPONENT_ID {
        MDM_SS_SWID(0x2),
        VIP_SS_SWID(0x3),
        TZ_CONFIG_SS_SWID(0x5),
        QTEE_SS_SWID(0x7),
        UEFI_SS_SWID(0x9),
        QHEE_SS_SWID(0x15),
        SHRM_SS_SWID(0x20),
        AOP_SS_SWID(0x21),
        OEM_MISC_SS_SWID(0x22),
        QTI_MISC_SS_SWID(0x23),
        XBL_CONFIG_SS_SWID(0x25),
        UEFI_FV_SS_SWID(0x27),
        SEC_ELF_SS_SWID(0x2b),
        CPUCP_SS_SWID(0x31),
        APP_SS_SWID(0x32),
        TME_FW_SS_SWID(0x35),
        XBL_SC_SS_SWID(0x36),
        TME_SEQ_SS_SWID(0x37),
        BTSS_SWID(0x38),
        XBL_SC_EXT_SS_SWID(0x41),
        XBL_RAM_DUMP_SS_SWID(0x42),
        BTSS_LIC_SWID(0x48),
        BTSS_CFG_SWID(0x49),
        OEM_BOOT_MANIF_HASH_TBL_SWID(0x4a),
        QTI_BOOT_MANIF_HASH_TBL_SWID(0x4b),
        QTI_BOOT_MANIFEST_SWID(0x4e),
        OEM_BOOT_MANIFEST_SWID(0x4f),
        UPDATE_MANIFEST_SWID(0x50),
        TME_SIGNED_CMD_SWID(0x200),
        UNKNOWN(0xffff);

        private int value;
        private SOFTWARE_COMPONENT_ID(int value) {this.value = value;}
        public int getValue() {return value;}
        public static SOFTWARE_COMPONENT_ID convert(int val){
            for (SOFTWARE_COMPONENT_ID id : SOFTWARE_COMPONENT_ID.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Only 1 and 2 are valid. The value 0, or both bits together (0x3), converts to UNKNOWN.
     */
    public enum ATTESTATION_MODES {
        PRIVACY_PRESERVING(0x1),
        NONPRIVACY_PRESERVING(0x2),
        UNKNOWN(0x0);

        private int value;
        private ATTESTATION_MODES(int value) {this.value = value;}
        public int getValue() {return value;}
        public static ATTESTATION_MODES convert(int val){
            for (ATTESTATION_MODES id : ATTESTATION_MODES.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * NA (0) is a real target distinct from UNKNOWN (0xff). The codes 1 through 6 run
     * sequentially, so convert(7) returns UNKNOWN.
     */
    public enum MEASUREMENT_REGISTER_TARGET {
        NA(0x0),
        HMR_1(0x01),
        HMR_2(0x02),
        FMR_1(0x03),
        FMR_2(0x04),
        FMR_3(0x05),
        FMR_4(0x06),
        UNKNOWN(0xff);

        private int value;
        private MEASUREMENT_REGISTER_TARGET(int value) {this.value = value;}
        public int getValue() {return value;}
        public static MEASUREMENT_REGISTER_TARGET convert(int val){
            for (MEASUREMENT_REGISTER_TARGET id : MEASUREMENT_REGISTER_TARGET.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The states use single-bit codes with gaps, for example nothing at 0x4 or 0x100. convert(int)
     * needs an exact single code, and code 0 gives UNKNOWN.
     */
    public enum SOC_LCS {
        BLANK(0x1),
        PERSONALIZED(0x2),
        OPERATIONAL_EXT(0x20),
        RMA(0x80),
        OPERATIONAL_INT(0x800),
        RECOVERY(0x4000),
        TERMINATED(0x8000),
        UNKNOWN(0x0);

        private int value;
        private SOC_LCS(int value) {this.value = value;}
        public int getValue() {return value;}
        public static SOC_LCS convert(int val){
            for (SOC_LCS id : SOC_LCS.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
        /**
         * Matches states by constant name. Any state not listed returns UNKNOWN, and a null
         * argument makes the switch throw NullPointerException.
         */
        public static SOC_LCS convert(TME_LIFECYCLE_STATES state) {
            switch(state) {
                case BLANK:
                    return BLANK;
                case PERSONALIZED:
                    return PERSONALIZED;
                case OPERATIONAL_EXT:
                    return OPERATIONAL_EXT;
                case RMA:
                    return RMA;
                case OPERATIONAL_INT:
                    return OPERATIONAL_INT;
                case RECOVERY:
                    return RECOVERY;
                case TERMINATED:
                    return TERMINATED;
                default:
                    return UNKNOWN;
            }
        }

    /**
     * This reverse mapping overloads convert inside SOC_LCS. TERMINATED has no case of its own, so
     * it reaches the default arm. UNKNOWN also lands there, which means UNKNOWN becomes
     * TME_LIFECYCLE_STATES.TERMINATED, and a round trip through both converts does not return
     * UNKNOWN. A null argument throws NullPointerException.
     */
    public static TME_LIFECYCLE_STATES convert(SOC_LCS state) {
            switch(state) {
                case BLANK:
                    return TME_LIFECYCLE_STATES.BLANK;
                case PERSONALIZED:
                    return TME_LIFECYCLE_STATES.PERSONALIZED;
                case OPERATIONAL_EXT:
                    return TME_LIFECYCLE_STATES.OPERATIONAL_EXT;
                case RMA:
                    return TME_LIFECYCLE_STATES.RMA;
                case OPERATIONAL_INT:
                    return TME_LIFECYCLE_STATES.OPERATIONAL_INT;
                case RECOVERY:
                    return TME_LIFECYCLE_STATES.RECOVERY;
                default:
                    return TME_LIFECYCLE_STATES.TERMINATED;
            }
        }
    }

    /**
     * Only 0x2 and 0xd are recognised. Any other code, including 0, returns UNKNOWN.
     */
    public enum OEM_LCS {
        DEVELOPMENT(0x2),
        PRODUCTION(0xd),
        UNKNOWN(0xff);
        private int value;
        private OEM_LCS(int value) {this.value = value;}
        public int getValue() {return value;}
        public static OEM_LCS convert(int val){
            for (OEM_LCS id : OEM_LCS.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The codes are single bits with 0x1 and 0x20 unused, so convert(0x20) returns UNKNOWN.
     * UNKNOWN is 0xffff, not 0.
     */
    public enum COMMAND_AUTHORIZATION_VECTOR {
        NONE(0x0),
        SPR(0x2),
        IAR(0x4),
        ADRR(0x08),
        RPR(0x10),
        DPR(0x40),
        SAR(0x80),
        DFOR(0x100),
        SFOR(0x200),
        BER(0x400),
        UNKNOWN(0xffff);
        private int value;
        private COMMAND_AUTHORIZATION_VECTOR(int value) {this.value = value;}
        public int getValue() {return value;}
        public static COMMAND_AUTHORIZATION_VECTOR convert(int val){
            for (COMMAND_AUTHORIZATION_VECTOR id : COMMAND_AUTHORIZATION_VECTOR.values()){
                if (id.getValue() == val) {
                    return id;
                }
            }
            return UNKNOWN;
        }

        /**
         * Maps a request kind to its authorisation bit. For example, ROM_PATCH_REQUEST gives RPR
         * (0x10). No case returns BER or NONE, any other request falls to UNKNOWN, and a null
         * request throws NullPointerException from the switch.
         */
        public static COMMAND_AUTHORIZATION_VECTOR convert(TME_REQUEST_ID request){
            switch (request){
                case SOC_PROVISIONING_REQUEST:
                    return SPR;
                case IMAGE_AUTHENTICATION_REQUEST:
                    return IAR;
                case AUTHENTICATED_DEBUG_REQUEST:
                    return ADRR;
                case ROM_PATCH_REQUEST:
                    return RPR;
                case DEBUG_POLICY_REQUEST:
                    return DPR;
                case SOC_ACTIVATION_REQUEST:
                    return SAR;
                case DYNAMIC_FUSE_OVERWRITE_REQUEST:
                    return DFOR;
                case STATIC_FUSE_OVERWRITE_REQUEST:
                    return SFOR;
                default:
                    return UNKNOWN;
            }
        }
    }
}
