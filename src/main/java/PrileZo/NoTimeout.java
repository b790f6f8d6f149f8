/*
 * A Timeout whose waitFor returns at once and whose remaining() always reports -1.
 */
package PrileZo;

final class NoTimeout extends Timeout {
   public NoTimeout() {
      super(null);
   }

   @Override
   public void waitFor() throws RuntimeException {}

   @Override
   public long remaining() {
      return -1L;
   }
}
