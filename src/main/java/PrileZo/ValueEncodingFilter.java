/*
 * Builds target columns from source columns, replacing each column's expression, or its name when
 * it has none, with an encoded and/or encrypted value. When neither encoding nor a key is set, the
 * source array is reused as is.
 */
package PrileZo;

import java.util.Hashtable;

class ValueEncodingFilter implements RowTransformer {
    private int encodeLevel = 0;
    private boolean encryptValues = false;
    private String encryptionKey = null;

    public ValueEncodingFilter() {
    }

    public void setEncodeLevel(int encodeLevel) {
        this.encodeLevel = encodeLevel;
    }

    public void setEncryptValues(boolean encryptValues) {
        this.encryptValues = encryptValues;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @Override
    public void transform(RowBatch e) throws Exception {
        // Encoding is on for any positive level or when value encryption is requested; the cipher
        // pass runs only for a non-empty key.
        boolean needsEncode = (encodeLevel > 0 || encryptValues);
        boolean needsEncrypt = !Strings.isEmpty(encryptionKey);

        if (!needsEncode && !needsEncrypt) {
            e.targetColumns = e.sourceColumns;
        } else {
            int numColumns = e.sourceColumns.length;
            e.targetColumns = new Column[numColumns];
            ValueCipher crypt = null;
            // The cache, table info and cipher are created lazily and shared by all columns of one
            // batch.
            Hashtable resolveCache = null;
            TableInfo tableInfo = null;

            for (int i = 0; i < numColumns; i++) {
                Column col = e.sourceColumns[i];
                String value = (col
                        .getExpression() == null) ?
                        col.getName() :
                        col.getExpression();

                if (needsEncode) {
                    if (resolveCache == null)
                        resolveCache = new Hashtable();


                    if (tableInfo == null)
                        tableInfo = new TableInfo("");

                    value = ValueEncoder.encode(resolveCache, tableInfo, value, encodeLevel,
                            encryptValues);

                    // The cache passed to later encode calls gains an entry keyed by the table
                    // name and the escaped encoded value in brackets.
                    resolveCache.put(tableInfo
                            .getName() + "[" +

                            Strings.escape(value) + "]", value);
                }

                if (needsEncrypt) {
                    if (crypt == null)
                        crypt = new ValueCipher(encryptionKey);
                    // Encryption runs after encoding, on the encoded text.
                    value = crypt.encrypt(value);
                }

                // Type, length, scale and name come from the source column; only the value
                // changes.
                e.targetColumns[i] = ColumnFactory.create(col.getType(), col
                        .getLength(), col.getScale(), col.getName(), value, col);
            }
        }
    }
}
