/*
 * Names key-derivation key identifiers, pairing each constant with a display name. The enum has no
 * numeric codes and no lookup from a string back to a constant.
 */
package qualcomm.tme.definitions;

public enum TME_KDF_KEYS {
	// KDF key ids supported
	CHIP_FAM_PROV_K("ChipFamProvKey"),
	CHIP_FAM_SVCS_K("ChipFamSvcsKey"),
	CHIP_UNIQUE_SEED("ChipUniqueSeed"),
	CHIP_RAND_BASE_K("ChipRandBaseKey"),
	CHIP_PROD_PROV_K("ChipProdProvKey"),
	CHIP_PROD_SVCS_K("ChipProdSvcsKey"),
	ENTITY_OTA_PROV_K("EntityOtaProvKey"),
	ENTITY_DEV_FACT_PROV_K("EntityDevFactProvKey"),
	ENTITY_IP_PROTECTION_K("EntityIpProtectionKey"),
	CHIP_ATTESTATION_SRVC_K("ChipAttestationSrvcKey"),
	K_WRAP_SRVC_K("KeyWrapSrvcKey"),
	USR_DATA_PROT_SRVC_K("UsrDataProtSrvcKey"),
	SEC_COMMS_SRVC_K("SecCommsSrvcKey"),
	SEC_STRG_SRVC_K("SecStrgSrvcKey"),
	PER_DEV_OTA_PROV_SRVC_K("PerDevOtaProvSrvcKey"),
	CLIENT_EXTS_SRVC_K("ClientExtsSrvcKey"),
	MACCHIATO_2_SRVC_K("Macchiato2SrvcKey"),
	CHIP_PROD_PROV_SESSION_K("ChipProdProvSessionKey"),
	OTA_PROV_K("OtaProvKey"),
	DEV_FACT_PROV_KWK("DevFactProvKeyWrapKey"),
	DEV_FACT_PROV_K("DevFactProvKey"),
	IMAGE_PROTECTION_K("ImageProtectionKey"),
	ENTITY_ATTESTATION_SRVC_K("EntityAttestationSrvcKey"),
	/**
	 * Display names cannot always be rebuilt from constant names: here SS_ becomes SubSys and
	 * K_WRAP becomes KeyWrap.
	 */
	SS_K_WRAP_K("SubSysKeyWrapKey"),
	SS_USR_DATA_PROT_K("SubSysUsrDataProtKey"),
	DEV_AUTH_K("DevAuthKey"),
	SS_SEC_STRG_K("SubSysSecStrgKey"),
	PER_DEV_OTA_PROV_K("PerDevOtaProvKey"),
	SUB_SYS_EXT_BASE_K("SubSysExtBaseKey"),
	M2_ATTESTATION_K("M2AttestationKey"),
	M2_ENCRYPTION_K("M2EncryptionKey"),
	M2_AUTHN_K("M2AuthnKey"),
	
	CHIP_PROD_PROV_AUTH_K("ChipProdProvAuthKey"),
	INFRA_PROD_PROV_AUTH_K("InfraProdProvAuthKey"),

	CHIP_VOLATILE_DEBUG_REENABLE_DELEGATE_AUTH_K("ChipVolatileDebugReenableDelegateAuthKey"),
	CHIP_INT_PERMANENT_DEBUG_REENABLE_DELEGATE_AUTH_K("ChipIntPermanentDebugReenableDelegateAuthKey"),
	CHIP_RMA_PERMANENT_DEBUG_REENABLE_DELEGATE_AUTH_K("ChipRmaPermanentDebugReenableDelegateAuthKey"),
	CHIP_DEBUG_POLICY_DELEGATE_AUTH_K("ChipDebugPolicyDelegateAuthKey"),
	CHIP_SOC_ACTIVATION_DELEGATE_AUTH_K("ChipSocActivationDelegateAuthKey"),
	CHIP_IMAGE_AUTHENTICATION_DELEGATE_AUTH_K("ChipImageAuthenticationDelegateAuthKey"),
	CHIP_BOOT_ROM_PATCH_DELEGATE_AUTH_K("ChipBootRomPatchDelegateAuthKey"),
	CHIP_FUSE_OVERWRITE_DELEGATE_AUTH_K("ChipFuseOverwriteDelegateAuthKey"),
	CHIP_BOOT_ENTITLEMENT_DELEGATE_AUTH_K("ChipBootEntitlementDelegateAuthKey"),
	CHIP_PRESILICON_DELEGATE_AUTH_K("ChipPreSiliconDelegateAuthKey");
		
	
    private String _name;

    /**
     * Built from the constant's Java name, not from _name: CHIP_FAM_PROV_K gives
     * CHIP_FAM_PROV_K_LBL. Renaming a constant therefore changes its label while its display name
     * stays the same.
     */
    public String getLabel() {
        return this.name() + "_LBL";
    }
    
    /**
     * Returns the string given at declaration, such as ChipFamProvKey for CHIP_FAM_PROV_K.
     */
    public String getName() {
        return this._name;
    }

    private TME_KDF_KEYS(String name) {
        this._name = name;
    }
}
