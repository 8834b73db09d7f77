package com.velrerio.da.comms;

/**
 * Represents an external service to which the DA has access.
 */
public interface PeerService {

	/**
	 * Returns the name of the known service.
	 * @return the name of the service
	 */
	String getName();

	/**
	 * Returns the type of the service.
	 * @return the service type
	 */
	Type getType();

	/**
	 * Returns the service host.
	 * @return the network name of the service
	 */
	String getHost();

	/**
	 * Returns the port used to connect to the service.
	 * @return the service port
	 */
	int getPort();

	/**
	 * Returns a boolean value indicating if the service is currently available
	 * @return true if the service is available
	 */
	boolean isAvailable();

	/**
	 * Known service types
	 */
	public enum Type {
		/**
		 * Constant names are lowercase, so name() and valueOf() use exactly these spellings.
		 */
		scanner,
		email;

	}
}
