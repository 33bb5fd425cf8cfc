/*
 * Checked exception thrown by SiActivity's static accessors, with a message naming the null
 * reference.
 */
package com.ixnotec.nmc.sihome;

/*
 *  Exception thrown when there are problems with SiActivity 
 */
class SiActivityException extends Exception {

	private static final long serialVersionUID = 8921816243525961537L;

	public SiActivityException(String detailMessage) {
		super(detailMessage);
	}

}
