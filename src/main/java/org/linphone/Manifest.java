package org.linphone;

/**
 * Holds a single permission name string constant, C2D_MESSAGE.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zaldaria.sipclient.permission.C2D_MESSAGE";
	}
}
