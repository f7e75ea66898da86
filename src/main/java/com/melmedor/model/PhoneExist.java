/*
 * Wraps one boolean, is_exists, exposed as a field and through accessors.
 */
package com.melmedor.model;

public class PhoneExist {
	public boolean is_exists;

	public void setIs_exists(boolean is_exists) {
		this.is_exists = is_exists;
	}

	public boolean is_exists() {
		return is_exists;
	}
}
