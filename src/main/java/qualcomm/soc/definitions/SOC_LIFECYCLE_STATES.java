/*
 * Interface for lifecycle-state types that report an integer value.
 */
package qualcomm.soc.definitions;

public interface SOC_LIFECYCLE_STATES 
{
	public int getValue();
}
