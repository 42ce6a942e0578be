// Stand-in for the SIP library: the exception its core throws on a bad address or a refused call action.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException(String message) {
		super(message);
	}
}
