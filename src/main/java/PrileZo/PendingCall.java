/*
 * Holds one deferred call to an HttpConnection. A prepare method stores an action code and its
 * arguments. invoke later runs the matching owner callback while holding the owner's syncLock,
 * resets the code to 0 and signals the lock so a waiting thread can continue. Only one call is
 * held: a second prepare before invoke replaces the code and arguments.
 */
package PrileZo;

class PendingCall {
   private HttpConnection owner;
   /**
    * Same object as owner.syncLock, taken once at construction; invoke synchronizes and signals on
    * it.
    */
   private Object lock;
   /**
    * 0 means idle. Codes 2 to 8 select the callback invoke dispatches to.
    */
   private int actionCode;
   private KeyStoreException target;
   private String stringArg;
   private Object headerName;
   private Object headerValue;
   private byte[] data;
   private String contentType;
   private String charset;
   private String query;
   private boolean[] flags;

   PendingCall(HttpConnection owner) {
      this.owner = owner;
      this.lock = owner.syncLock;
   }

   void prepareComplete(KeyStoreException target) {
      this.actionCode = 4;
      this.target = target;
   }

   void prepareNamed(String stringArg, KeyStoreException target) {
      this.actionCode = 7;
      this.stringArg = stringArg;
      this.target = target;
   }

   void prepareFailure(KeyStoreException target) {
      this.actionCode = 5;
      this.target = target;
   }

   void prepareWrite(byte[] data, String contentType, String charset, String query, boolean[] flags) {
      this.actionCode = 3;
      this.data = data;
      this.contentType = contentType;
      this.charset = charset;
      this.query = query;
      this.flags = flags;
   }

   void prepareQuery(String query) {
      this.actionCode = 2;
      this.query = query;
   }

   void prepareHeader(KeyStoreException target, Object headerName, Object headerValue) {
      this.actionCode = 6;
      this.target = target;
      this.headerName = headerName;
      this.headerValue = headerValue;
   }

   void prepareClose(KeyStoreException target) {
      this.actionCode = 8;
      this.target = target;
      // Close clears the header arguments. Other fields keep whatever earlier prepares stored.
      this.headerName = null;
      this.headerValue = null;
   }

   void invoke() {
      synchronized(this.lock) {
         // Cleared before the callback runs, so a prepare made from inside the callback is kept
         // for the next invoke.
         int code = this.actionCode;
         this.actionCode = 0;
         switch(code) {
         case 2:
            this.owner.onQuery(this.query);
            break;
         case 3:
            this.owner.onWrite(this.data, this.contentType, this.charset, this.query, this.flags);
            break;
         case 4:
            this.owner.onComplete(this.target);
            break;
         case 5:
            this.owner.onFailure(this.target);
            break;
         case 6:
            this.owner.onHeader(this.target, this.headerName, this.headerValue);
            break;
         case 7:
            this.owner.onNamed(this.stringArg, this.target);
            break;
         case 8:
            this.owner.onClose(this.target);
         }

         // Signals even when the code was 0 or matched no case, so a waiter wakes after any
         // invoke.
         SyncUtil.signal(this.lock);
      }
   }

   boolean isIdle() {
      return this.actionCode == 0;
   }
}
