package com.drarara.commons.util.conversion;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

/**
 * Conversions between value types; each maps null to null.
 */
public final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * Reads the 16 bytes as the most then least significant halves of the UUID, big-endian.
     */
    public static UUID byteArray2UUID(byte[] data) {
        if (data == null) {
            return null;
        }
        // ByteBuffer reads big-endian by default; fewer than 16 bytes throws
        // BufferUnderflowException, and bytes past 16 are ignored.
        final ByteBuffer buffer = ByteBuffer.wrap(data);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static byte[] uuid2ByteArray(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // Inverse of byteArray2UUID: 8 bytes of the most, then 8 of the least significant bits.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }

    /**
     * Reads the form {@link Locale#toString()} writes: language, then country and variant
     * separated by underscores, e.g. "fr_FR".
     */
    public static Locale convertStringToLocale(String value) {
        if (value == null) {
            return null;
        }
        // The limit of 3 keeps later underscores in the variant: "de_DE_a_b" gives variant "a_b".
        final String[] parts = value.split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }
}
