/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not served (NOTES.md
 * "stubs/"). Only what InappGoogleActivity calls: FirebaseFirestore.getInstance().collection(path)
 * .add(data), returning a Task<DocumentReference>. There is no Firestore server: written documents
 * are kept in memory, per collection and in write order, and can be read with getStoredDocuments().
 */
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

	private static FirebaseFirestore instance = null;

	// collection path -> (document id -> document), in write order
	private final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();

	private FirebaseFirestore() {
	}

	public static synchronized FirebaseFirestore getInstance() {
		if (instance == null) {
			instance = new FirebaseFirestore();
		}
		return instance;
	}

	/** A reference to the collection at the path, e.g. "AndroidInappLog". */
	public CollectionReference collection(String collectionPath) {
		if (collectionPath == null || collectionPath.isEmpty()) {
			throw new IllegalArgumentException("Provided collection path must not be empty.");
		}
		String[] segments = collectionPath.split("/", -1);
		if (segments.length % 2 == 0) {
			throw new IllegalArgumentException("Invalid collection reference. Collection references must have "
					+ "an odd number of segments, but " + collectionPath + " has " + segments.length);
		}
		for (String segment : segments) {
			if (segment.isEmpty()) {
				throw new IllegalArgumentException("Invalid path: " + collectionPath);
			}
		}
		return new CollectionReference(this, collectionPath);
	}

	synchronized void store(String collectionPath, String documentId, Map<String, Object> data) {
		LinkedHashMap<String, Map<String, Object>> documents = collections.get(collectionPath);
		if (documents == null) {
			documents = new LinkedHashMap<>();
			collections.put(collectionPath, documents);
		}
		documents.put(documentId, Collections.unmodifiableMap(new LinkedHashMap<>(data)));
	}

	synchronized boolean contains(String collectionPath, String documentId) {
		LinkedHashMap<String, Map<String, Object>> documents = collections.get(collectionPath);
		return documents != null && documents.containsKey(documentId);
	}

	/** The documents written to the collection, in write order (ids as keys). */
	public synchronized Map<String, Map<String, Object>> getStoredDocuments(String collectionPath) {
		LinkedHashMap<String, Map<String, Object>> documents = collections.get(collectionPath);
		if (documents == null) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(new LinkedHashMap<>(documents));
	}

	/** Forgets every stored document. */
	public synchronized void clearStoredDocuments() {
		collections.clear();
	}
}
