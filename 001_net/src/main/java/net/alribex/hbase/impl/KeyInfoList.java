/*
 * Holds an ordered list of string keys, each with a fixed row of typed field values described by a
 * schema, all packed into one flat ArrayList where a row is its key followed by its field values.
 * A key-to-row map is built lazily on the first lookup by key and is then kept in step by put and
 * remove. Factory builds the schema field by field and hands that schema object to each list it
 * creates. Serialization writes the schema before the rows, and readFields rebuilds both. Each
 * KeyInfo handed out is a live view onto one row of the flat list.
 */
package net.alribex.hbase.impl;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.alribex.ftindex.indexing.Indexable;

import org.apache.commons.lang.NotImplementedException;
import org.apache.hadoop.io.Writable;

public class KeyInfoList
                 implements Writable, Indexable, Iterable<KeyInfoList.KeyInfo> {
    /**
     * Field name that SchemaImpl.addField treats as the frequency column; that column must be
     * declared as Integer.
     */
    public static final String FREQUENCY = "frequency";
    /**
     * Field name that SchemaImpl.addField treats as the score column; that column must be declared
     * as Double.
     */
    public static final String SCORE = "ranking";

    /**
     * Set by Factory.create or replaced by readFields; numFields + 1 is the row stride used by
     * every offset calculation below.
     */
    private SchemaImpl schema;
    /**
     * Number of rows; after each public call objectList holds exactly (numFields + 1) *
     * numTermInfo objects.
     */
    private int numTermInfo = 0;
    /**
     * Row i starts at (numFields + 1) * i with its key, and field j sits at that offset + j + 1;
     * with 2 fields, row 3 has its key at 9 and its fields at 10 and 11.
     */
    private ArrayList<Object> objectList = null;
    /**
     * Stays null until the first lookup by key; it is created with -1 as the no-entry value, so a
     * missing key reads as -1.
     */
    private TObjectIntMap<String> termIndexMap = null;

    /**
     * Empties the list and preallocates one slot per key and field, for example 12 slots for
     * initialSize 4 and 2 fields; the index map is dropped so it is rebuilt from the new rows.
     */
    private void init(int initialSize) {
        this.numTermInfo = 0;
        this.objectList = new ArrayList<Object>((schema.numFields + 1) * initialSize);
        this.termIndexMap = null;
    }

    /**
     * Builds the map by reading the key slot of each row; if the rows hold a key twice, the later
     * row's index wins.
     */
    private TObjectIntMap<String> getTermIndexMap() {
        if (this.termIndexMap == null) {
            this.termIndexMap = new TObjectIntHashMap<String>(numTermInfo, 0.75f, -1);
            for (int i = 0 ; i < numTermInfo ; i++) {
                String term = (String)objectList.get((schema.numFields + 1) * i);
                termIndexMap.put(term, i);
            }
        }
        return this.termIndexMap;
    }

    public Schema getSchema() {
        return schema;
    }

    public int size() {
        return numTermInfo;
    }

    public Iterator<KeyInfo> iterator() {
        return new KeyInfoImpl();
    }

    public boolean contains(String term) {
        return getTermIndexMap().containsKey(term);
    }

    /**
     * Returns -1 for an absent key, through the map's no-entry value.
     */
    public int indexOf(String term) {
        return getTermIndexMap().get(term);
    }

    /**
     * The returned view reads objectList at call time, so after a remove it may show a different
     * row than it did before.
     */
    public KeyInfo get(int index) {
        if (index >= 0 && index <= numTermInfo - 1)
            return new KeyInfoImpl(index);
        throw new IndexOutOfBoundsException();
    }

    /**
     * Returns null when the key is absent.
     */
    public KeyInfo get(String key) {
        int index = getTermIndexMap().get(key);
        return (index != -1) ? get(index) : null;
    }

    /**
     * Overwrites field slots of an existing row starting with field 0; unlike put(String, ...) it
     * does not check the value count, so passing fewer values leaves the later fields unchanged.
     */
    public void put(int index, Object... values) {
        if (index >= 0 && index <= numTermInfo - 1) {
            // The + 1 skips the key slot at the start of the row.
            int offset = (schema.numFields + 1) * index + 1;
            for (int i = 0 ; i < values.length ; i++) {
                objectList.set(offset + i, values[i]);
            }
        }
        else throw new IndexOutOfBoundsException();
    }

    /**
     * Updates the row in place when the key exists, otherwise appends a new row at the end.
     */
    public void put(String key, Object... values) {
        if (values.length != schema.numFields)
            throw new IllegalArgumentException("Number of values is different from number of data fields");

        int index = getTermIndexMap().get(key);
        if (index != -1) {
            int offset = (schema.numFields + 1) * index + 1;
            for (int i = 0 ; i < values.length ; ++i) {
                objectList.set(offset + i, values[i]);
            }
        }
        else {
            objectList.ensureCapacity(schema.numFields + 1 + (numTermInfo + 1));
            objectList.add(key);
            for (Object value : values)
                objectList.add(value);
            // numTermInfo is still the old count here, which is the index of the row just
            // appended.
            this.getTermIndexMap().put(key, numTermInfo);
            ++numTermInfo;
        }
    }

    /**
     * Removes one row by shifting every later row back by one stride, renumbering the index map,
     * and trimming the leftover tail.
     */
    public String remove(int index) {
        if (index >= 0 && index <= numTermInfo - 1) {
            final int rowSize = schema.numFields + 1;
            final int offset = rowSize * index;

            String term = (String)objectList.get(offset);
            // The map is only patched if it has already been built; otherwise it is built later
            // from the shifted list.
            if (termIndexMap != null) {
                termIndexMap.remove(term);
                // This runs before the shift, so it reads old positions: removing row 1 of 4 maps
                // row 2's key to 1 and row 3's key to 2.
                Iterator<KeyInfo> i = new KeyInfoImpl(index);
                while (i.hasNext()) {
                    KeyInfo termInfo = i.next();
                    termIndexMap.put(termInfo.getKey(), index);
                    ++index;
                }
            }

            // Copies each slot after the removed row back by rowSize, so the last row ends up
            // stored twice.
            for (int i = offset + rowSize ; i < objectList.size() ; i++) {
                objectList.set(i - rowSize, objectList.get(i));
            }
            --numTermInfo;
            // Trims the duplicate last row so the size is again rowSize * numTermInfo.
            while (objectList.size() > rowSize * numTermInfo)
                objectList.remove(objectList.size() - 1);

            return term;
        }
        else throw new IndexOutOfBoundsException();
    }

    /**
     * Returns false and changes nothing when the term is absent.
     */
    public boolean remove(String term) {
        int index = getTermIndexMap().get(term);
        if (index != -1) {
            remove(index);
            return true;
        }
        else return false;
    }

    /**
     * Stream layout is the schema, then the row count, then for each row its key as UTF followed
     * by each field encoded by its declared type.
     */
    public void write(DataOutput out) throws IOException {
        schema.write(out);

        out.writeInt(numTermInfo);
        for (int i = 0 ; i < numTermInfo ; i++) {
            int offset = i * (schema.numFields + 1);
            out.writeUTF((String)objectList.get(offset));
            for (int j = 0 ; j < schema.numFields ; j++) {
                Object value = objectList.get(offset + j + 1);
                Class<?> fieldType = schema.getFieldType(j);

                // The declared schema type picks the encoding; a value of another type fails the
                // cast, and a null wrapper value fails on unboxing.
                if (fieldType.equals(Boolean.class))
                    out.writeBoolean((Boolean)value);
                else if (fieldType.equals(Byte.class))
                    out.writeByte((Byte)value);
                else if (fieldType.equals(Integer.class))
                    out.writeInt((Integer)value);
                else if (fieldType.equals(Long.class))
                    out.writeLong((Long)value);
                else if (fieldType.equals(Float.class))
                    out.writeFloat((Float)value);
                else if (fieldType.equals(Double.class))
                    out.writeDouble((Double)value);
                else if (fieldType.equals(String.class))
                    out.writeUTF((String)value);
                else if (Writable.class.isAssignableFrom(fieldType)) {
                    ((Writable)value).write(out);
                }
                else throw new RuntimeException("Unsupported type: " + fieldType.getCanonicalName());
            }
        }
    }

    /**
     * Replaces the schema with a fresh instance, so a list that has been read no longer shares its
     * factory's schema.
     */
    public void readFields(DataInput in) throws IOException {
        schema = new SchemaImpl();
        schema.readFields(in);

        // This local shadows the field; init resets the field to 0, and the field is incremented
        // once per row as it is read.
        final int numTermInfo = in.readInt();
        init(numTermInfo);

        for (int i = 0 ; i < numTermInfo ; i++) {
            objectList.add(in.readUTF());
            for (int j = 0 ; j < schema.numFields ; j++) {
                Class<?> fieldType = schema.getFieldType(j);
                if (fieldType.equals(Boolean.class))
                    objectList.add(in.readBoolean());
                else if (fieldType.equals(Byte.class))
                    objectList.add(in.readByte());
                else if (fieldType.equals(Integer.class))
                    objectList.add(in.readInt());
                else if (fieldType.equals(Long.class))
                    objectList.add(in.readLong());
                else if (fieldType.equals(Float.class))
                    objectList.add(in.readFloat());
                else if (fieldType.equals(Double.class))
                    objectList.add(in.readDouble());
                else if (fieldType.equals(String.class))
                    objectList.add(in.readUTF());
                else if (Writable.class.isAssignableFrom(fieldType)) {
                    try {
                        // Needs an accessible no-argument constructor; any failure here is
                        // rethrown as a RuntimeException naming the class.
                        Writable value = (Writable)fieldType.newInstance();
                        value.readFields(in);
                        objectList.add(value);
                    } catch (Exception ex) {
                        throw new RuntimeException("Failed to read annotation value class: "
                            + fieldType.getCanonicalName(), ex);
                    }
                }
                else throw new RuntimeException("Unsupported type: " + fieldType.getCanonicalName());
            }
            ++this.numTermInfo;
        }
    }

    /**
     * Hashes the flat list and the schema, consistent with equals, so key order affects the hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((objectList == null) ? 0 : objectList.hashCode());
        result = prime * result + ((schema == null) ? 0 : schema.hashCode());
        return result;
    }

    /**
     * Equal only when the schemas match and all keys and values sit in the same order; the same
     * entries in a different order are unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KeyInfoList other = (KeyInfoList) obj;
        if (objectList == null) {
            if (other.objectList != null)
                return false;
        } else if (!objectList.equals(other.objectList))
            return false;
        if (schema == null) {
            if (other.schema != null)
                return false;
        } else if (!schema.equals(other.schema))
            return false;
        return true;
    }

    /**
     * With a score field, each key is repeated ranking.intValue() times followed by a space, so a
     * score of 2.7 gives two copies and a score of 0 or less gives none. Without one, each key
     * appears once and a line is printed to standard output for each key. An empty list gives "".
     */
    @Override
    public String toStringForIndexing() {
        StringBuilder str = null;

        // Holds -1 when there is no score field; it is only read inside the hasScore branch.
        int scoreFieldIndex = schema.getIndexOfScoreField();
        for (KeyInfo termInfo : this) {
            if (str == null)
                str = new StringBuilder();
            String term = termInfo.getKey();
            if(schema.hasScore()) {
                Double ranking = (Double)termInfo.getValue(scoreFieldIndex);
                for(int j = 0; j < ranking.intValue(); j++) {
                    str.append(term).append(" ");
                }
            }
            else {
                System.out.println("Schema doesn't have score.");
                str.append(term).append(" ");
            }
        }
        return (str != null) ? str.toString() : "";
    }

    /**
     * Produces "[key (name: value, name: value), key (...)]", or "[]" for an empty list.
     */
    @Override
    public String toString() {
        StringBuilder str = null;
        Iterator<KeyInfo> i = iterator();
        while (i.hasNext()) {
            if (str == null)
                str = new StringBuilder().append("[");
            KeyInfo termInfo = i.next();

            str.append(termInfo.getKey()).append(" (");
            for (int j = 0 ; j < schema.numFields ; j++) {
                str.append(schema.getFieldName(j)).append(": ").append(termInfo.getValue(j));
                if (j + 1 < schema.numFields)
                    str.append(", ");
            }
            str.append(")");

            if (i.hasNext())
                str.append(", ");
        }
        return (str != null) ? str.append("]").toString() : "[]";
    }

    /**
     * Serves both as a view of one row and as an iterator; next advances this same object and
     * returns it, so entries kept from a for-each loop all end up showing the last row.
     */
    private class KeyInfoImpl implements KeyInfo, Iterator<KeyInfo> {
        private int index;

        /**
         * Index -1 means the first next() moves to row 0.
         */
        public KeyInfoImpl() {
            super();
            this.index = -1;
        }

        /**
         * Starts as a view of the given row; iterating from here continues with the row after it.
         */
        public KeyInfoImpl(int index) {
            this.index = index;
        }

        public boolean hasNext() {
            return index + 1 < KeyInfoList.this.numTermInfo;
        }

        /**
         * Returns null at the end instead of throwing.
         */
        public KeyInfo next() {
            if (hasNext()) {
                ++index;
                return this;
            }
            else return null;
        }

        public void remove() {
            throw new NotImplementedException("remove operation is not implemented.");
        }

        public String getKey() {
            return (String)KeyInfoList.this.objectList.get((KeyInfoList.this.schema.numFields + 1) * index);
        }

        /**
         * Returns null when fieldIndex is numFields or greater.
         */
        public Object getValue(int fieldIndex) {
            return (fieldIndex < KeyInfoList.this.schema.numFields) ?
                KeyInfoList.this.objectList.get((KeyInfoList.this.schema.numFields + 1) * index + fieldIndex + 1) : null;
        }

        /**
         * An unknown name maps to -1 through the schema's index map and gives null.
         */
        public Object getValue(String fieldName) {
            int fieldIndex = KeyInfoList.this.schema.getFieldIndex(fieldName);
            return (fieldIndex != -1) ? getValue(fieldIndex) : null;
        }

        /**
         * Returns -1 when the schema has no frequency field.
         */
        public int getFrequency() {
            return KeyInfoList.this.schema.hasFrequency() ?
                (Integer)getValue(KeyInfoList.this.schema.frequencyFieldIndex) : -1;
        }

        /**
         * The Double score is truncated to an int; returns -1 when there is no score field.
         */
        public int getScore() {
            return KeyInfoList.this.schema.hasScore() ?
                ((Double)getValue(KeyInfoList.this.schema.scoreFieldIndex)).intValue() : -1;
        }
    }

    public static interface KeyInfo {
        public String getKey();
        public Object getValue(int fieldIndex);
        public Object getValue(String fieldName);
        public int getFrequency();
        public int getScore();
    }

    public static interface Schema {
        /**
         * Returned by getFieldIndex for an unknown name, and held as the frequency or score index
         * when that field is absent.
         */
        public static final int UNDEFINED_FIELD = -1;

        public int numFields();
        public int getFieldIndex(String fieldName);
        public String getFieldName(int fieldIndex);
        public Class<?> getFieldType(int fieldIndex);
        public boolean hasFrequency();
        public boolean hasScore();
        public int getIndexOfFrequencyField();
        public int getIndexOfScoreField();
    }

    /**
     * fieldName and fieldType are parallel lists in column order, and indexMap maps each name to
     * its column.
     */
    private static class SchemaImpl implements Writable, Schema {
        private int numFields;
        private List<String> fieldName;
        private List<Class<?>> fieldType;
        private TObjectIntHashMap<String> indexMap;
        private int frequencyFieldIndex;
        private int scoreFieldIndex;

        /**
         * Leaves the lists null; init must run before addField, which both Factory and readFields
         * do.
         */
        public SchemaImpl() {
            this.numFields = 0;
            this.fieldName = null;
            this.fieldType = null;
            this.indexMap = null;
        }

        private void init(int initialSize) {
            this.numFields = 0;
            this.frequencyFieldIndex = -1;
            this.scoreFieldIndex = -1;
            this.fieldName = new ArrayList<String>(initialSize);
            this.fieldType = new ArrayList<Class<?>>(initialSize);
            this.indexMap = new TObjectIntHashMap<String>(initialSize, 0.5f, UNDEFINED_FIELD);
        }

        public int numFields() {
            return numFields;
        }

        /**
         * Appends a column at position numFields and records it as the frequency or score index
         * when its name matches one of those constants. Duplicate names are not rejected here; in
         * indexMap the later position wins.
         */
        public void addField(String fieldName, Class<?> fieldType) {
            int fieldIndex = numFields;
            if (fieldName.equals(FREQUENCY)) {
                if (!fieldType.equals(Integer.class))
                    throw new RuntimeException("Type of frequency fields must be " + Integer.class.getCanonicalName());
                frequencyFieldIndex = fieldIndex;
            }
            if (fieldName.equals(SCORE)) {
                if(!fieldType.equals(Double.class))
                    throw new RuntimeException("Type of ranking fields must be " + Double.class.getCanonicalName());
                scoreFieldIndex = fieldIndex;
            }
            this.fieldName.add(fieldName);
            this.fieldType.add(fieldType);
            this.indexMap.put(fieldName, fieldIndex);
            ++numFields;
        }

        public int getFieldIndex(String fieldName) {
            return indexMap.get(fieldName);
        }

        public String getFieldName(int fieldIndex) {
            return fieldName.get(fieldIndex);
        }

        public Class<?> getFieldType(int fieldIndex) {
            return fieldType.get(fieldIndex);
        }

        public boolean hasFrequency() {
            return frequencyFieldIndex != UNDEFINED_FIELD;
        }

        public boolean hasScore() {
            return scoreFieldIndex != UNDEFINED_FIELD;
        }

        public int getIndexOfFrequencyField() {
            return frequencyFieldIndex;
        }

        public int getIndexOfScoreField(){
            return scoreFieldIndex;
        }

        /**
         * Each type is stored by canonical name and is loaded back with Class.forName in
         * readFields.
         */
        public void write(DataOutput out) throws IOException {
            out.writeInt(numFields());
            for (int i = 0 ; i < numFields() ; i++) {
                out.writeUTF(fieldName.get(i));
                out.writeUTF(fieldType.get(i).getCanonicalName());
            }
        }

        /**
         * Clears the schema and then re-adds every field through addField, so the frequency and
         * score indexes are recomputed from the field names.
         */
        public void readFields(DataInput in) throws IOException {
            int numFields = in.readInt();
            init(numFields);
            for (int i = 0 ; i < numFields ; i++) {
                String fieldName = in.readUTF();
                String fieldClassName = in.readUTF();

                try {
                    Class<?> fieldType = Class.forName(fieldClassName);
                    addField(fieldName, fieldType);
                }
                catch (ClassNotFoundException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        /**
         * Uses only names and types; the other fields are derived from them by addField.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
            result = prime * result + ((fieldType == null) ? 0 : fieldType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SchemaImpl other = (SchemaImpl) obj;
            if (fieldName == null) {
                if (other.fieldName != null)
                    return false;
            } else if (!fieldName.equals(other.fieldName))
                return false;
            if (fieldType == null) {
                if (other.fieldType != null)
                    return false;
            } else if (!fieldType.equals(other.fieldType))
                return false;
            return true;
        }
    };

    /**
     * Builder that owns one schema; add all fields before create, because each list it creates
     * uses this same schema object.
     */
    public static class Factory {
        private final SchemaImpl schema;

        private Factory() {
            this.schema = new SchemaImpl();
            this.schema.init(0);
        }

        public static Factory newInstance() {
            return new Factory();
        }

        public Schema schema() {
            return schema;
        }

        /**
         * Rejects a name that is already defined, then appends the new column.
         */
        public Factory addField(String fieldName, Class<?> fieldType) {
            if (schema.getFieldIndex(fieldName) != Schema.UNDEFINED_FIELD)
                throw new IllegalArgumentException("Data field " + fieldName + " is already defined.");
            schema.addField(fieldName, fieldType);
            return this;
        }

        public Factory addFrequencyField() {
            schema.addField(FREQUENCY, Integer.class);
            return this;
        }

        public Factory addScoreField() {
            schema.addField(SCORE, Double.class);
            return this;
        }

        public KeyInfoList create() {
            return create(0);
        }

        /**
         * The list takes this factory's schema object itself, so add all fields before calling
         * this.
         */
        public KeyInfoList create(int initialSize) {
            KeyInfoList list = new KeyInfoList();
            list.schema = schema;
            list.init(initialSize);
            return list;
        }
    };
}
