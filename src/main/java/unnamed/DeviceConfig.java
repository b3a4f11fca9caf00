package unnamed;

/**
 * Build-time device variant. The default variant is neither the plain nor the alternative one:
 * hints start on and the game starts without the special entry.
 */
public class DeviceConfig {
	/**
	 * Compared against variant; only the values 1 and 2 are named.
	 */
	public static final int plainVariant = 1;
	public static final int altVariant = 2;
	public static int variant = 0;
}
