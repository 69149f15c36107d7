package com.ralvavan.dp.kioskkit.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns serializable values (lists, maps, strings...) into the bytes kept in BYTE_ARRAY columns,
 * and back.
 */
public final class FastSerializer {

    private FastSerializer() {
    }

    /**
     * Serializes the object with Java serialization.
     *
     * @param object a Serializable value, or null
     * @return the bytes, or null when the object is null or cannot be serialized
     */
    public static byte[] toByteArray(Object object) {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Reads back an object written by {@link #toByteArray(Object)}.
     *
     * @param bytes the stored bytes, may be null
     * @return the object, or null when the bytes are null, empty or cannot be decoded
     */
    public static Object fromByteArray(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }
}
