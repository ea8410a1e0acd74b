/*
 * Maps lifecycle states to sparse numeric codes behind the SOC_LIFECYCLE_STATES interface. convert
 * returns INVALID for any unlisted code, such as 2.
 */
package qualcomm.tme.definitions;

import qualcomm.soc.definitions.SOC_LIFECYCLE_STATES;

public enum TME_LIFECYCLE_STATES implements SOC_LIFECYCLE_STATES 
{
	BLANK(0),
	PERSONALIZED(1),
	OPERATIONAL_EXT(5),
	RMA(7),
	OPERATIONAL_INT(11),
	RECOVERY(14),
	TERMINATED(15),
	INVALID(-1);
  
	private int _value;

	@Override
	public int getValue() 
	{
		return _value;
	}
	
	public static TME_LIFECYCLE_STATES convert(int val) 
	{
		for (TME_LIFECYCLE_STATES lcs : TME_LIFECYCLE_STATES.values()) 
		{
			if (lcs._value == val)
				return lcs;
		}
		return INVALID;
	}

	private TME_LIFECYCLE_STATES(int value) 
	{
		_value = value;
	}
}
