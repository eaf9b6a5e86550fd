package com.selvalio.ulive;

/**
 * Build constants; each value sits alone between its own pair of marker comments.
 */
public class UBuild {
	public static final String VERSION =
// <VERSION>
			"1.5.3"
// </VERSION>
			;

	public static final boolean DEBUG =
// <DEBUG>
			false;
// </DEBUG>

	public static final String NAME =
// <NAME>
			"ULive";
// </NAME>
}
