package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubCloudFile;

import java.io.IOException;
import java.util.Map;

/**
 * STAND-IN for a Firestore document of the file-backed store.
 */
public class DocumentReference {

    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public Task<DocumentSnapshot> get() {
        try {
            Object data = DocumentMapper.collection(StubCloudFile.read(), collection, false).get(id);
            return Tasks.forResult(new DocumentSnapshot(id, (Map<String, Object>) DocumentMapper.decode(data)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Replaces the whole document with the public fields of the object. */
    public Task<Void> set(Object object) {
        // The file is written before this returns an already completed task, whereas Firestore
        // finishes the write later.
        try {
            Map<String, Object> root = StubCloudFile.read();
            DocumentMapper.collection(root, collection, true).put(id, DocumentMapper.encode(DocumentMapper.toData(object)));
            StubCloudFile.write(root);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
