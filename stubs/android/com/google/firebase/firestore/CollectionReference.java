/*
 * Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore for why Firestore
 * stands in). add(data) stores the document in memory under a new random id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference {

	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int ID_LENGTH = 20;
	private static final SecureRandom random = new SecureRandom();

	private final FirebaseFirestore firestore;
	private final String path;

	CollectionReference(FirebaseFirestore firestore, String path) {
		this.firestore = firestore;
		this.path = path;
	}

	public String getId() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getPath() {
		return path;
	}

	/** Adds a new document with the given fields under a new id; the Task gives its reference. */
	public Task<DocumentReference> add(Map<String, Object> data) {
		if (data == null) {
			throw new IllegalArgumentException("Provided data must not be null.");
		}
		String id;
		synchronized (firestore) {
			do {
				id = newDocumentId();
			} while (firestore.contains(path, id));
			firestore.store(path, id, data);
		}
		return Tasks.forResult(new DocumentReference(path + "/" + id));
	}

	// Firestore's automatic ids: 20 letters and digits.
	private static String newDocumentId() {
		StringBuilder id = new StringBuilder(ID_LENGTH);
		for (int i = 0; i < ID_LENGTH; i++) {
			id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		}
		return id.toString();
	}
}
