package PrileZo;

/**
 * Row source walked through isEmpty, currentRow and advance.
 */
interface RowCursor2 extends Row {
   boolean isEmpty();

   void advance();

   Node currentRow();
}
