/*
 * Reads jar resources and keeps small byte and integer records in MIDP record stores. A resource
 * is looked up under its name with "_" before the file part, and the first 64 bytes are XORed with
 * xorKey before the bytes are returned raw, wrapped in a stream, or decoded into an image. Each
 * record helper opens the named store without creating it, does one read or write, and closes the
 * store in a finally block, so the store must already exist, for example through
 * recreateRecordStore. Integers are stored as 4 bytes, least significant first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceStore {

    /**
     * XOR with the same key twice returns the original byte, so one key serves both directions.
     */
    private static byte xorKey = (byte) 0x61;

    // Reads a raw resource from the jar.
    private static byte[] readResourceBytes(String name) {
        DataInputStream dataIn;
        byte[] entryBytes;
        String dummy = "";
        int bytesRead;
        int buffer;
        int fileLength;
        try {
            // A missing resource yields a null stream, and the failure that follows inside the try
            // makes the method print the stack trace and return null.
            InputStream in = dummy.getClass().getResourceAsStream(name);
            dataIn = new DataInputStream(in);
            // available() may report 0, so a 22528-byte buffer is used instead. The buffer doubles
            // when full and is trimmed at the end: a 30000-byte resource grows it to 45056 and is
            // then cut to 30000.
            fileLength = dataIn.available();
            if (fileLength <= 0) {
                fileLength = 22528;
            }
            entryBytes = new byte[fileLength];
            bytesRead = 0;
            while ((buffer = dataIn.read()) != -1) {
                if (bytesRead == entryBytes.length) {
                    byte[] grownBytes = new byte[bytesRead * 2];
                    System.arraycopy(entryBytes, 0, grownBytes, 0, bytesRead);
                    entryBytes = grownBytes;
                }
                entryBytes[bytesRead++] = (byte) buffer;
            }
            dataIn.close();

            if (entryBytes.length != bytesRead) {
                byte[] correctedBytes = new byte[bytesRead];
                System.arraycopy(entryBytes, 0, correctedBytes, 0,
                        bytesRead);
                entryBytes = correctedBytes;
            }
            return entryBytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException through readXoredResource when the resource cannot be read.
     */
    public static InputStream openResourceStream(String name) {
        byte[] data = readXoredResource(name);
        return new ByteArrayInputStream(data);
    }

    public static byte[] readDecodedBytes(String name) {
        return readXoredResource(name);
    }

    /**
     * Adds "/" only when the name has no slash anywhere, and ".png" only when it does not already
     * contain one. For example "hero" becomes "/hero.png", which is read from "/_hero.png".
     */
    public static Image loadImage(String name) {
        byte[] data;
        int index = name.indexOf("/");
        if (index < 0) {
            name = new StringBuffer().append("/").append(name).toString();
        }
        index = name.indexOf(".png");
        if (index < 0) {
            name = new StringBuffer().append(name).append(".png").toString();
        }
        data = readXoredResource(name);
        Image img = Image.createImage(data, 0, data.length);
        data = null;
        return img;
    }

    // Reads "_"-prefixed resource and un-xors its first 64 bytes.
    private static byte[] readXoredResource(String name) {
        // Inserts "_" after the last slash: "/img/a.png" becomes "/img/_a.png". Without a slash,
        // slash is -1 and the result is "_" plus the whole name.
        int slash = name.lastIndexOf('/');
        name = new StringBuffer()
                .append(name.substring(0, slash + 1))
                .append("_")
                .append(name.substring(slash + 1))
                .toString();
        byte[] data = readResourceBytes(name);
        if (data == null) {
            throw new IllegalArgumentException("cannot read resource " + name);
        }
        int i = 0;

        // Decodes in place, covering only the first 64 bytes or the whole array if it is shorter.
        while (true) {
            if (i >= 64 || i >= data.length) {
                return data;
            }

            data[i] = (byte) (data[i] ^ xorKey);
            ++i;
        }
    }

    /**
     * Deletes any store with this name and creates it again empty, so its next added record gets
     * ID 1 under the record store rules. The list is read again before the delete, and errors are
     * printed, not thrown.
     */
    public static void recreateRecordStore(String name) {
        try {
            String[] rmsstrings = RecordStore.listRecordStores();
            for (int i = 0; rmsstrings != null && i < rmsstrings.length; i++) {
                if (rmsstrings[i].equals(name)) {

                    try {
                        String[] rs1 = RecordStore.listRecordStores();
                        for (int i1 = 0; i1 < rs1.length; i1++) {
                            if (rs1[i1].equals(name)) {
                                RecordStore.deleteRecordStore(name);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            RecordStore rs = RecordStore.openRecordStore(name, true);

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening without create throws RecordStoreNotFoundException for a missing store, which leaves
     * exists false. Exceptions are ignored without printing.
     */
    public static boolean recordStoreExists(String name) {
        boolean exists = false;
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore(name, false)) != null) {
                exists = true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * The record gets the store's next ID. Returns false if the store is missing or the add fails.
     */
    public static boolean appendRecord(String name, byte[] newRecord) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                rs.addRecord(newRecord, 0, newRecord.length);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Flattens the rows into one record, with byte i taken from row i / rowLength at column i %
     * rowLength, where rowLength is the length of row 0. Example: 3 rows of 4 give 12 bytes.
     * Shorter rows throw and return false, and longer rows are cut to row 0's length.
     */
    public static boolean appendRecords(String name, byte[][] newRecords) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);

            byte[] packedRecord = new byte[newRecords[0].length
                    * newRecords.length];

            for (int i = 0; i < packedRecord.length; i++) {
                packedRecord[i] = newRecords[i / newRecords[0].length][i
                        % newRecords[0].length];
            }

            try {
                rs.addRecord(packedRecord, 0, packedRecord.length);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void appendInt(String name, int newValue) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] record = new byte[4];

            for (int i = 0; i < record.length; i++) {
                // >> binds looser than *, so this shifts by i * 8. Example: 0x01020304 is stored
                // as 04 03 02 01.
                record[i] = (byte) (newValue >> i * 8);
            }
            try {
                rs.addRecord(record, 0, record.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appendInts(String name, int[] newInts) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[][] values = new byte[newInts.length][4];

            for (int i = 0; i < values.length; i++) {
                for (int i2 = 0; i2 < values[i].length; i2++) {
                    values[i][i2] = (byte) (newInts[i] >> i2 * 8);
                }
            }

            // Four bytes per int, with ints written one after another in array order.
            byte[] newValue = new byte[newInts.length << 2];

            for (int i = 0; i < newValue.length; i++) {
                newValue[i] = values[i / 4][i % 4];
            }

            try {
                rs.addRecord(newValue, 0, newValue.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the store or record is missing, and also when the record holds no data.
     */
    public static byte[] readRecord(String name, int recordID) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);

            byte[] record;
            try {
                record = rs.getRecord(recordID);
            } finally {
                rs.closeRecordStore();
            }
            return record;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces an existing record; an ID not yet in the store makes setRecord throw, and the
     * exception is printed.
     */
    public static void setRecord(String name, int recordID, byte[] newRecord) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                rs.setRecord(recordID, newRecord, 0, newRecord.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void setRecords(String name, int recordID, byte[][] newRecords) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);

            byte[] packedRecord = new byte[newRecords[0].length
                    * newRecords.length];

            for (int i = 0; i < packedRecord.length; i++) {
                packedRecord[i] = newRecords[i / newRecords[0].length][i
                        % newRecords[0].length];
            }

            try {
                rs.setRecord(recordID, packedRecord, 0, packedRecord.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads a record and splits it into rows of rowSize bytes.
    public static byte[][] readRecordAs2D(String name, int recordID, int rowSize) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);

            byte[] results;
            try {
                results = rs.getRecord(recordID);
            } finally {
                rs.closeRecordStore();
            }
            // Bytes after the last whole row are dropped: 10 bytes with rowSize 4 give 2 rows. A
            // rowSize of 0 or an empty record throws inside the try and gives null.
            byte[][] resultsNew = new byte[results.length / rowSize][rowSize];
            for (int i = 0; i < resultsNew.length; i++) {
                for (int i2 = 0; i2 < resultsNew[i].length; i2++) {
                    resultsNew[i][i2] = results[i * rowSize + i2];
                }
            }

            return resultsNew;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Always reads record 9; recordID is not used.
    public static int[] readIntArray(String name, int recordID) {
        // Any trailing bytes after a multiple of 4 are ignored.
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            int rsID = 9;

            byte[] results;
            try {
                results = rs.getRecord(rsID);
            } finally {
                rs.closeRecordStore();
            }

            byte[][] resultsNew2 = new byte[results.length / 4][4];
            for (int i = 0; i < resultsNew2.length; i++) {
                for (int i2 = 0; i2 < resultsNew2[i].length; i2++) {
                    resultsNew2[i][i2] = results[(i << 2) + i2];

                }
            }

            int[] resultsNew = new int[resultsNew2.length];
            for (int i = 0; i < resultsNew.length; i++) {
                for (int i2 = 0; i2 < resultsNew2[i].length; i2++) {
                    // The byte is sign-extended to int, and the mask keeps only its own 8 bits
                    // after shifting. So bytes FF 00 00 00 give 255, while a top byte of FF gives
                    // a negative int. Example: 04 03 02 01 decodes to 0x01020304.
                    int result = resultsNew2[i][i2];
                    resultsNew[i] += ((result << (i2 * 8))
                            & (0xFF << (i2 * 8)));
                }
            }

            return resultsNew;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Always writes record 9; recordID is not used.
    public static void writeIntArray(String name, int recordID, int[] data) {
        // setRecord needs record 9 to exist already; otherwise the exception is printed and
        // nothing is written.
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            int rsID = 9;

            byte[][] values = new byte[data.length][4];

            for (int i = 0; i < values.length; i++) {
                for (int i2 = 0; i2 < values[i].length; i2++) {
                    values[i][i2] = (byte) (data[i] >> i2 * 8);
                }
            }

            byte[] newValue = new byte[data.length << 2];

            for (int i = 0; i < newValue.length; i++) {
                newValue[i] = values[i / 4][i % 4];
            }

            try {
                rs.setRecord(rsID, newValue, 0, newValue.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on any failure, which cannot be told apart from a stored 0. Records shorter than 4
     * bytes decode from the bytes present.
     */
    public static int readInt(String name, int recordID) {
        int result = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);

            byte[] record;
            try {
                record = rs.getRecord(recordID);
            } finally {
                rs.closeRecordStore();
            }
            if (record != null) {
                for (int i = 0; i < record.length; i++) {
                    result += ((record[i] << (i * 8))
                            & (0xFF << (i * 8)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes the same little-endian 4-byte form that readInt decodes, over an existing record ID.
     */
    public static void setInt(String name, int recordID, int value) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] record = new byte[4];

            for (int i = 0; i < record.length; i++) {
                record[i] = (byte) (value >> i * 8);
            }

            try {
                rs.setRecord(recordID, record, 0, record.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
