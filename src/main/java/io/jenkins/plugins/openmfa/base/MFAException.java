package io.jenkins.plugins.openmfa.base;

/**
 * Unchecked failure of an MFA operation; its message is meant for the user.
 */
public class MFAException extends RuntimeException {

	public MFAException(String message) {
		super(message);
	}

	public MFAException(String message, Throwable cause) {
		super(message, cause);
	}
}
