/*
 * Keeps a process-wide registry of OcspServer instances keyed by config id and picks the one that
 * should answer a request. AddServer and UpdateServer build the full OcspServer before touching
 * the map, so a constructor failure leaves the registry unchanged.
 */
package com.misario.pki.ocspresponder.service;

import com.misario.pki.ocspresponder.model.KeyStoreEntry;
import com.misario.pki.ocspresponder.model.OcspConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.cert.ocsp.CertificateID;

public class OcspServers {

	public static volatile String Hostname;

	/**
	 * ConcurrentHashMap iteration order is not defined, so if two ready servers share a CA, which
	 * one GetServerForRequest returns is not fixed.
	 */
	static volatile ConcurrentHashMap<String, OcspServer> ocspInstances = new ConcurrentHashMap<String, OcspServer>();

	//this indicates that loading has completed
	static volatile boolean loaded = false;

	public static boolean Loaded() {
		return loaded;
	}

	public static void SetLoadingComplete() {
		loaded = true;
	}

	//identify which OCSP server to respond for (based on the issuer in the requested cert ID)
	public static OcspServer GetServerForRequest(CertificateID certId) {
		for (OcspServer s : ocspInstances.values()) {
			if (s.isReady()) {
				if (s.isIssuer(certId)) {
					return s;
				}
			}
		}
		return null;
	}

	public static List<OcspServer> GetAllServers() {
		return new ArrayList<>(ocspInstances.values());
	}

	public static void AddServer(OcspConfig ocspConf, KeyStoreEntry ks) throws Exception {
		//create a new server
		OcspServer newServer = new OcspServer(ocspConf, ks);
		ocspInstances.put(ocspConf.getId(), newServer);
	}

	public static void UpdateServer(OcspConfig ocspConf, KeyStoreEntry ks) throws Exception {
		//create a new server
		OcspServer newServer = new OcspServer(ocspConf, ks);
		// replace acts only when the id is already present; for a new id the built server is
		// discarded.
		ocspInstances.replace(ocspConf.getId(), newServer);
	}

	public static OcspServer GetServer(String id) {
		if (id == null || id.isEmpty()) {
			return null;
		}
		if (ocspInstances.containsKey(id)) {
			return ocspInstances.get(id);
		}
		return null;
	}

	public static void DeleteServer(String id) {
		if (ocspInstances.containsKey(id)) {
			ocspInstances.remove(id);
		}
	}
}
