/*
 * A key and a value, which DebugOverlay shows as :key=value.
 */
package unnamed;

public interface LabeledValue {
	public String getKey();
	public String getValue();
}
