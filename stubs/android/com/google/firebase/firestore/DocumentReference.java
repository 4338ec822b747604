/*
 * Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore for why Firestore
 * stands in): the path of a stored document, as returned by CollectionReference.add.
 */
package com.google.firebase.firestore;

public class DocumentReference {

	private final String path;

	DocumentReference(String path) {
		this.path = path;
	}

	/** The document's id, the last segment of its path. */
	public String getId() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The document's path, "collection/id". */
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "DocumentReference(" + path + ")";
	}
}
