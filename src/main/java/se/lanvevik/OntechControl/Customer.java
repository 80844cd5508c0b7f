package se.lanvevik.OntechControl;

/**
 * Tells which customer this build is for. This is Lanvevik's build, not LK Systems'.
 */
public class Customer {
	public static boolean isLanvevik() { return true; }

	public static boolean isLKSystems() { return false; }
}
