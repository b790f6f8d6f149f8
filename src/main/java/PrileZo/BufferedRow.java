package PrileZo;

/**
 * A row a join cursor holds in its row buffer, walked through isEmpty, currentRow and advance.
 */
interface BufferedRow extends Row {
   boolean isEmpty();

   void advance();

   Node currentRow();
}
