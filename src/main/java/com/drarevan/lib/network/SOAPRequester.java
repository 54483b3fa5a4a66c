package com.drarevan.lib.network;

/**
 * Requester for the SOAP services; the clients receive its answers through SOAPResponder.
 */
public class SOAPRequester {

	public interface SOAPResponder {
		public void handleSOAPResponse(String response);
	}
}
