package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the documents of a Firestore query, in stored order.
 */
public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public <T> List<T> toObjects(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            out.add(document.toObject(type));
        }
        return out;
    }
}
