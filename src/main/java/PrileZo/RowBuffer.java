/*
 * Buffers every row of a result cursor as a node. collectRows turns each row into a RootNode with
 * one ValueNode per column, typed by that column and converted with the given settings. accepts
 * matches only keys the table already contains.
 */
package PrileZo;

class RowBuffer extends NodeTable {
   public RowBuffer(ConversionContext conversion) {
      super(-99, conversion);
   }

   @Override
   public boolean accepts(NodeKey key) {
      return this.containsKey(key);
   }

   public void collectRows(ResultCursor cursor, ConversionContext conversion) throws Exception {
      Column[] columns = cursor.getColumns();

      while(cursor.next()) {
         Node row = new RootNode();

         for(int index = 0; index < columns.length; ++index) {
            Object value = cursor.getValue(index);
            ValueNode cell = new ValueNode(value, columns[index].getType(), conversion.getSettings());
            row.addChild(cell);
         }

         this.addNode(row);
      }

   }
}
