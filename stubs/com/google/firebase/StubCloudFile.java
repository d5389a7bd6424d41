package com.google.firebase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN (not Firebase): the one JSON file that the Firebase Auth and Cloud Firestore stand-ins
 * of stubs/ keep their accounts, signed-in user and documents in. The system property
 * "pvm.cloud.file" gives its path (default stubs/cloud-data.json). Layout:
 * {"accounts": [{"uid", "email", "password"}], "currentUser": uid,
 *  "collections": {name: {documentId: {field: value}}}}; a timestamp is {"__timestamp__": ISO-8601}.
 */
public final class StubCloudFile {

    public static final String PATH_PROPERTY = "pvm.cloud.file";
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls()
            .setPrettyPrinting()
            .create();

    private StubCloudFile() {
    }

    public static synchronized Map<String, Object> read() throws IOException {
        File file = new File(System.getProperty(PATH_PROPERTY, "stubs/cloud-data.json"));
        if (!file.exists()) {
            return new LinkedHashMap<>();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Map<String, Object> root = GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
            return root == null ? new LinkedHashMap<>() : root;
        }
    }

    public static synchronized void write(Map<String, Object> root) throws IOException {
        File file = new File(System.getProperty(PATH_PROPERTY, "stubs/cloud-data.json"));
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
    }
}
