/*
 * Defines one permission-name string constant, reachable as Manifest.permission.C2D_MESSAGE.
 */
package uy.com.zalrolio.icbanking;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.example.mobilebank.permission.C2D_MESSAGE";
	}
}
