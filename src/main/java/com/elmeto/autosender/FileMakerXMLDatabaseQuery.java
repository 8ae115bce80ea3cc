/*
 * Builds request URLs for an XML query endpoint from host, port, SSL flag, database and layout.
 * getBase forms the shared prefix, and findAll, find and update each append their parameters and a
 * trailing command.
 */
package com.elmeto.autosender;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FileMakerXMLDatabaseQuery {
	String host = "localhost";
	int port = 80;
	boolean useSSL = false;
	String db = "";
	String layout = "";
	
	FileMakerXMLDatabaseQuery(String nHost, int nPort, String nDb, String nLayout, boolean useSsl) {
		host = nHost;
		port = nPort;
		db = nDb;
		layout = nLayout;
		useSSL = useSsl;
	}
	
	String getBase() {
		String protocolString = "http://";
		int defaultPort = 80;
		if (useSSL) {
			protocolString = "https://";
			defaultPort = 443;
		}
		String base = "/fmi/xml/fmresultset.xml?-db=" + encode(db) + "&-lay=" + encode(layout);
		String result;
		if (port != defaultPort) {
			result = protocolString + host + ":" + Integer.toString(port) + base;
		} else {
			result = protocolString + host + base;
		}
		return result;
	}

	String findAll() {
		return getBase() + "&-findall";
	}
	
	/**
	 * @param criteria - values matching the search criteria fmFieldName => fmValue	 
	 */
	String find(Map<String, String> criteria) {
		// Each entry adds "&field=value", both URL-encoded; an empty map gives a find with no
		// criteria.
		String query = "";
		for (Map.Entry<String,String> entry : criteria.entrySet()) {
			final String fmFieldName = entry.getKey();
			final String fmValue = entry.getValue();
			query = query + "&" + encode(fmFieldName) + "=" + encode(fmValue);
		}
		return getBase() + query + "&-find"; 
	}

	/**
	 * @param data - values to update fmFieldName => fmValue
	 */
	String update(String recordId, Map<String, String> data) {
		String updates = "";
		for (Map.Entry<String, String> entry : data.entrySet()) {
			final String fmFieldName = entry.getKey();
			final String fmValue = entry.getValue();
			updates = updates + "&" + encode(fmFieldName) + "=" + encode(fmValue);
		}
		// recordId is inserted as given, while the field names and values are encoded. An empty
		// map gives an edit with no fields.
		return getBase() + "&-recid=" + recordId + updates + "&-edit"; 
	}

	/**
	 * Form-encodes in UTF-8, so a space becomes "+" and "&" becomes "%26".
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

}
