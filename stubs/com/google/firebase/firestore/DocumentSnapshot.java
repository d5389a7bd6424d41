package com.google.firebase.firestore;

import java.util.Map;

/**
 * STAND-IN for a read Firestore document; its data is null when the document does not exist.
 */
public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public <T> T toObject(Class<T> type) {
        return data == null ? null : DocumentMapper.toObject(data, type);
    }
}
