package com.velrerio.da.auth;

import java.io.Serializable;

/**
 * The identity of the user on whose behalf a message is sent.  It travels
 * with the MessageProtocol to the server and back.
 */
public interface Identity extends Serializable {

	/**
	 * Returns the name of the user.
	 * @return the user name
	 */
	String getName();
}
