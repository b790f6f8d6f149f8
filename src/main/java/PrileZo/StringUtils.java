package PrileZo;

public class StringUtils {



   /**
    * Performs case-insensitive comparison between two provided strings
    *
    * @param lhs one of the strings to be compared for case-insensitive equality.
    * @param rhs one of the strings to be compared for case-insensitive equality.
    * @return the result of a case-insensitive comparison between the provided strings.
    * If the one of the provided strings is null, -1 will be returned.
    */
   public static int compareIgnoreCase(String lhs, String rhs) {
      // A null on either side gives -1, even when both are null.
      return (lhs == null) ? (-1)
         : (rhs == null) ? (-1)
         : String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
   }

   /**
    * Performs case-insensitive comparison between two provided strings, as compareIgnoreCase.
    */
   public static int compare(String lhs, String rhs) {
      return compareIgnoreCase(lhs, rhs);
   }

   public static int compareCaseSensitive(String lhs, String rhs) {
      return (lhs == null) ? (-1)
         : (rhs == null) ? (-1)
         : lhs.compareTo(rhs);
   }

   /**
    * Performs case-insensitive equality between two provided strings
    *
    * @param lhs one of the strings to be checked for case-insensitive equality.
    * @param rhs one of the strings to be checked for case-insensitive equality.
    * @return true iff the case-insensitive comparison between the provided strings yields an equality result.
    */
   public static boolean equalsIgnoreCase(String lhs, String rhs) {
      // Two nulls are therefore not equal.
      return compareIgnoreCase(lhs,rhs) == 0;
   }


   public static boolean sameTable(final ConnectionSettings info,
                                   TableInfo lhs,
                                   final TableInfo rhs){
      // The same reference always matches, including two nulls.
      if(lhs == rhs) return true;
      if(info != null){
         boolean supportedByDefault = false;
         // Catalogs are compared only when supported and at least one is set; null against a set
         // catalog is a mismatch.
         if( info.isSupported( CapabilityKey.SupportsMultipleCatalogs, supportedByDefault ) &&
            (lhs.getCatalog() != null || rhs.getCatalog() != null ) ){
            if(!equalsIgnoreCase(lhs.getCatalog(),
               rhs.getCatalog())){
               return false;
            }
         }
         if( info.isSupported( CapabilityKey.SupportsMultipleSchemas, supportedByDefault ) &&
            (lhs.getSchema() != null || rhs.getSchema() != null ) ){
            if(!equalsIgnoreCase(lhs.getSchema(),
               rhs.getSchema())){
               return false;
            }

         }
      }
      // Names are always compared; a null name never matches.
      return equalsIgnoreCase(lhs.getName(),
         rhs.getName());
   }

   public static boolean isEmpty(final String expression) {
      return (expression == null) || (expression.length() == 0);
   }
}
