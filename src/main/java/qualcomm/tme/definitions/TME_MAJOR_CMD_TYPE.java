/*
 * Maps major command types to codes 0 and 1, and convert returns INVALID for any other integer.
 */
package qualcomm.tme.definitions;

public enum TME_MAJOR_CMD_TYPE {
	CRYPTO(0),
	SERVICE(1),
	INVALID(-1);
  
	private int _value;

	public int getValue() 
	{
		return _value;
	}
	
	public static TME_MAJOR_CMD_TYPE convert(int val) 
	{
		for (TME_MAJOR_CMD_TYPE type : TME_MAJOR_CMD_TYPE.values()) {
			if (type._value == val)
				return type;
		}
		return INVALID;
	}

	private TME_MAJOR_CMD_TYPE(int value) 
	{
		_value = value;
	}
}
