package app.res.string;

/**
 * Texts shown by classes that have no resources of their own.
 */
public class StringRes {
	public static final String app_needto_opengps = "GPS is off. Please turn on location.";
}
