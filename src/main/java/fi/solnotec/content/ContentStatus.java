/*
 * Lists the outcomes a content request can have, from PENDING while unfinished and OK on success
 * to the error cases. Each outcome carries a readable text for logs and error messages.
 */
package fi.solnotec.content;

/**
 * Result of a content request, with a description for log and error texts.
 */
public enum ContentStatus {
	PENDING("Pending"),
	OK("OK"),
	CANCELLED("Cancelled"),
	UNDEFINED_URI("Undefined URI"),
	INVALID_URI("Invalid URI"),
	HTTP_ERROR("HTTP error"),
	HTTP_NOT_FOUND("Not found"),
	UNAUTHORIZED("Unauthorized"),
	CONNECTION_REFUSED("Connection refused"),
	CONNECTION_TIMEOUT("Connection timeout"),
	SOCKET_TIMEOUT("Socket timeout"),
	REMOTE_HOST_ERROR("Remote host error"),
	INVALID_RESPONSE_FORMAT("Invalid response format"),
	INVALID_RESPONSE_CONTENT("Invalid response content"),
	INTERNAL_ERROR("Internal error");

	/**
	 * Final and set by the constructor, so each constant's text is fixed when the enum loads.
	 */
	public final String description;

	ContentStatus(String description) {
		this.description = description;
	}
}
