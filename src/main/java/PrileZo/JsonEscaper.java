package PrileZo;

class JsonEscaper {

   /**
    * Null input returns null; every other input gets a new escaped string.
    */
   public static String escape( final String source ) {
      if( source == null ) return source;
      final StringBuffer escaped = new StringBuffer( source.length() );
      escapeInto( source, escaped );
      return escaped.toString();
   }

   /**
    * Appends the escaped form of the source to the given buffer.
    * 
    * @param source
    * @param dest
    */
   static public void escapeInto( final String source, final StringBuffer dest ) {
      // A null source or destination appends nothing.
      if( null == source || null == dest ) return;
     
      // classic string escape
      for( int idx = 0; idx < source.length(); idx++ ) {
         // Escapes quote, backslash, slash, \n, \r, \t, \b and \f; other control characters are
         // written as u escapes of four hex digits. e.g. a"b becomes a\"b.
         final char ch = source.charAt( idx );
         if( ch == '"' ) {
            dest.append( "\\\"" );
         } else if( ch == '\n' ) {
            dest.append( "\\n" );
         } else if( ch == '\r' ) {
            dest.append( "\\r" );
         } else if( ch == '\t' ) {
            dest.append( "\\t" );
         } else if( ch == '\b' ) {
            dest.append( "\\b" );
         } else if( ch == '\f' ) {
            dest.append( "\\f" );
         } else if( ch == '/' ) {
            dest.append( "\\/" );
         } else if( ch == '\\' ) {
            dest.append( "\\\\" );
         } else if( ch < 0x20 ) {
            dest.append( String.format( "\\u%04x", (int) ch ) );
         } else {
            dest.append( ch );
         }
      }
   }
}
