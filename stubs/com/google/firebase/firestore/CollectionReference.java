package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubCloudFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for a Firestore collection of the file-backed store.
 */
public class CollectionReference {

    private final String name;

    CollectionReference(String name) {
        this.name = name;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(name, id);
    }

    @SuppressWarnings("unchecked")
    public Task<QuerySnapshot> get() {
        // Reads the whole JSON file on the calling thread and returns an already completed Task,
        // unlike Firestore, whose get() finishes later.
        try {
            List<DocumentSnapshot> documents = new ArrayList<>();
            Map<String, Object> stored = DocumentMapper.collection(StubCloudFile.read(), name, false);
            stored.forEach((id, data) -> documents.add(new DocumentSnapshot(id, (Map<String, Object>) DocumentMapper.decode(data))));
            return Tasks.forResult(new QuerySnapshot(documents));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
