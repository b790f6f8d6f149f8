package PrileZo;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for result columns.
 */
public abstract class AbstractResultColumn implements ColumnExpression {
   public static String marker = "@Const@";

   private ExpressionType typeInfo;
   private ColumnMetadata columnMeta;
   private ValueExpression value;
   private ExpressionNode parent;

   /**
    * Set at the end of resolve, so later resolve calls return at once.
    */
   private boolean bound = false;
   private String name;
   private String alias;
   private String displayName;
   private TableInfo tableRef;

   private boolean pseudoColumn = false;
   /**
    * -1 means no row position; fetchValue then yields NULL_VALUE instead of reading the row.
    */
   private int ordinal = -1;
   private int columnIndex = -1;
   private int parentIndex = -1;
   private ExpressionType source;

   /**
    * -1 until set through copyAt or setPosition.
    */
   private int position = -1;
   private SelectNode.Item.SelectType selectType;

   /**
    * Constructor.
    * 
    * @param source
    *           the source expression object that defines this result column
    * @param typeInfo
    *           the expression type info for the source expression or <code>null</code> if this column does not define
    *           an expression
    * @param name
    *           the name of the source column.
    * @param tableRef
    *           the table this column is referencing to
    * @param alias
    *           the alias of the source column or <code>null</code> if this column is not aliased
    * @param displayName
    *           the display name, or <code>null</code> to use the name of the table
    * @param parent
    *           the parent of this column.
    */
   protected AbstractResultColumn(ExpressionType source, ExpressionType typeInfo, String name, TableInfo tableRef, String alias,
         String displayName, ExpressionNode parent) {
      this.typeInfo = typeInfo;
      this.source = source;
      this.name = name;
      this.tableRef = tableRef;
      this.alias = alias;
      // Falls back to the table name, or null when there is no table.
      this.displayName = displayName == null ? (tableRef == null ? null : tableRef.getName()) : displayName;
      this.parent = parent;
   }

   /**
    * Returns a new result column for this column.
    */
   @Override
   public ColumnExpression copy() throws Exception {
      // Keeps this column's position and select type.
      return copyAt(this.position, this.selectType);
   }

   @Override
   public ColumnExpression copyAt(int position, SelectNode.Item.SelectType selectType) throws Exception {
      // Copies value, indexes, ordinal and source; the copy shares the same value object. Name,
      // alias, table, type info, parent, metadata and the bound flag come only from
      // createInstance.
      AbstractResultColumn c = this.createInstance();
      c.value = this.value;
      c.columnIndex = this.columnIndex;
      c.parentIndex = this.parentIndex;
      c.ordinal = this.ordinal;
      c.source = this.source;
      c.position = position;
      c.selectType = selectType;
      return c;
   }

   /**
    * Creates a new empty instance of this class
    * 
    * @return a new empty instance of this class
    * @throws Exception
    */
   protected abstract AbstractResultColumn createInstance() throws Exception;

   private ColumnMetadata newPlaceholder(String name, int type, int precision) {
      // Placeholder metadata: index -1, empty table fields, the given name and precision, and this
      // column's alias.
      return new ColumnMetadataImpl(-1, "", "", "", "", name, getAlias(), type, 0, precision, 0, 0, false, false, false, true,
            true, false, false, null,null,null);

   }

   @Override
   public boolean isSource( final Object source ) {
      // Identity comparison, not equals; a null source never matches.
      return ( source != null && this.source == source );
   }

   @Override
   public boolean containsSource( final List<Object> sources ) {
      if( sources == null ) {
         return false;
      }

      Iterator<Object> it = sources.iterator();
      while( it.hasNext() ) {
         if( isSource( it.next() ) ) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean isDefined() {
      return TypeChecks.isDefined( typeInfo );
   }

   @Override
   public ExpressionType getSource() {
      return ( source );
   }

   /**
    * Sets the parent for this column.
    */
   @Override
   public void setParent( final ExpressionNode parent ) {
      this.parent = parent;
   }

   /**
    * Sets the name of this column.
    * 
    * @param name
    *           the new name of this column.
    */
   protected void setName( final String name ) {
      this.name = name;
   }

   /**
    * Sets the tableRef for this column.
    */
   @Override
   public void setTableRef( final TableInfo tableRef ) {
      this.tableRef = tableRef;
      // The display name follows the table only when the table name is non-empty; otherwise the
      // old one stays.
      if( tableRef != null && tableRef.getName() != null && tableRef.getName().length() > 0 )
         this.displayName = tableRef.getName();
   }

   @Override
   public String getName() {
      return ( this.name );
   }

   @Override
   public TableInfo getTableRef() {
      return ( this.tableRef );
   }

   @Override
   public String getAlias() {
      return ( this.alias );
   }

   @Override
   public String getDisplayName() {
      return displayName;
   }

   @Override
   public boolean isNullable() {
      // These flags come from the parent; without a parent they are false.
      return ( this.getParent() != null && this.getParent().isNullable() );
   }

   @Override
   public boolean isReadOnly() {
      return ( this.getParent() != null && this.getParent().isReadOnly() );
   }

   @Override
   public boolean isAutoIncrement() {
      return ( this.getParent() != null && this.getParent().isAutoIncrement() );
   }

   @Override
   public boolean hasSourceExpr() {
      return ( this.typeInfo != null );
   }

   @Override
   public boolean isGrouped() {
      return ( this.getParent() != null && this.getParent().isGrouped() );
   }

   @Override
   public boolean isSorted() {
      return ( this.getParent() != null && this.getParent().isSorted() );
   }

   @Override
   public boolean isAggregate() {
      return ( this.getParent() != null && this.getParent().isAggregate() );
   }

   @Override
   public boolean isDistinct() {
      return ( this.getParent() != null && this.getParent().isDistinct() );
   }

   @Override
   public void applyHint( final QueryHint hint ) {
   }

   @Override
   public boolean isFlagged() {
      return ( this.getParent() != null && this.getParent().isFlagged() );
   }

   @Override
   public ExpressionNode getParent() {
      return ( this.parent );
   }

   @Override
   public Object getValue() {
      // Requires a value set by resolve or fetchValue; with none this throws NullPointerException.
      return ( this.value.getValue() );
   }

   @Override
   public void setValue( final Object value ) {
      // Ignored while no value exists.
      if( this.value != null ){
         this.value.setValue( value );
      }
   }

   /**
    * Resolves the value and the column metadata of this column once.
    * <p>
    * Columns defined by a named type take the value of the column the type refers to; other expressions build a
    * literal value from their type info, using "&lt;null&gt;" as the name when no value is given.
    */
   @Override
   public void resolve( final ResolveContext info ) throws Exception {
      // Resolution runs once; later calls, even with another context, keep the first result.
      if( bound ) return;
      if( this.hasSourceExpr() ) {
         boolean isUnprepared = info.isUnprepared();

         if( this.isDefined() ) {

            // look up the column the type refers to
            ResolvedType tmpMeta = info.lookupColumn( ( ( NamedType ) typeInfo ).getTypeName() );

            // isDefined is taken to mean typeInfo is a NamedType, which the cast above relies on.
            LiteralValue tmpValue = new LiteralValue( tmpMeta.getValue(), tmpMeta.getLiteral(),
                  tmpMeta.getSqlType(), isUnprepared );
            this.value = tmpValue;

            String literalText = tmpValue.toString();
            // Precision is the length of the literal text, e.g. "abc" gives 3.
            this.columnMeta = newPlaceholder( tmpMeta.getName(), tmpMeta.getSqlType(), literalText.length() );
         } else {

            TypedValue tmpTypeInfo = this.typeInfo.getTypedValue();

            // build the value
            String name = tmpTypeInfo.getString( "<null>" );
            // With no string value the name is "<null>", so the precision becomes 6.
            this.value = createValue( tmpTypeInfo, name, isUnprepared );

            // add column metadata
            String alias = this.getAlias();
            if( alias == null || alias.length() == 0 ) {
               // An empty or missing alias falls back to the value text.
               alias = name;
            }

            this.columnMeta = newPlaceholder( alias, tmpTypeInfo.getSqlType(), name.length() );
         }
      }

      // add in the pseudocolumn semantics
      this.pseudoColumn = this.pseudoColumn
            || ( this.columnMeta != null && StringUtils.equalsIgnoreCase(
                  this.columnMeta.getProperty( "IsPseudoColumn" ), "true" ) );
      // pseudoColumn is only ever switched on here, never off. Columns with no source expression
      // reach this with metadata from bindMetadata or none.
      bound = true;
   }

   /**
    * Creates a value defined by the type information and an optional data value.
    */
   public static ValueExpression createValue( final TypedValue typeInfo, final String literalV,
         final boolean id )
               throws Exception {
      // For boolean, date-time and number kinds a null raw value gives a null value. Only DATETIME
      // passes the id flag on; the others pass false.
      ValueExpression bvalue = null;
      final ValueKind type = typeInfo.getKind();
      final int jdbcType = typeInfo.getSqlType();

      if( type == ValueKind.BOOLEAN ) {
         bvalue = new LiteralValue( typeInfo.getRaw() == null ? null : Boolean.valueOf( typeInfo.getBoolean( false ) ),
               literalV, jdbcType, false );
      }

      else if( type == ValueKind.DATETIME ) {
         bvalue = new LiteralValue(
               typeInfo.getRaw() == null ? null : typeInfo.getDateTime( null ),
               literalV, jdbcType, id );
      }

      else if( type == ValueKind.NUMBER ) {
         bvalue = new LiteralValue( typeInfo.getRaw() == null ? null : typeInfo
               .getNumber( Double.valueOf( 0.0 ) ), literalV, jdbcType, false );
      }

      else if( type == ValueKind.NULL ) {
         // The NULL kind reuses the shared NULL_VALUE instance.
         bvalue = LiteralValue.NULL_VALUE;
      }

      else if( type == ValueKind.STRING ) {
         bvalue = new LiteralValue( typeInfo.getString( null ), literalV,
               jdbcType, false );
      }

      else {
         bvalue = new LiteralValue( typeInfo.getRaw(), literalV,
               jdbcType, false );
      }

      return bvalue;
   }

   @Override
   public ValueExpression fetchValue( final Row row ) throws Exception {
      // a pseudo column without ordinal has no value in the row
      if( isPseudoColumn() && ordinal < 0 )
         return LiteralValue.NULL_VALUE;

      // otherwise, rely on the row data
      if( !hasSourceExpr() ) {
         if( ordinal < 0 ) {
            return LiteralValue.NULL_VALUE;
         }
         // Plain columns read their value from the row at ordinal and cache it in value;
         // expression columns return their resolved literal.
         this.value = row.get( ordinal );
      }
      return this.value;
   }

   @Override
   public ValueExpression lookupValue( final Row row ) throws Exception {
      // A negative index, null row or too-short row gives null instead of throwing.
      return ( ( this.columnIndex >= 0 ) && ( row != null ) && ( row
            .size() > this.columnIndex ) ) ? row
                  .get( this.columnIndex ) : null;
   }

   @Override
   public int compareValue( final ValueExpression other, final ResolveContext info ) {

      // Both null compare equal, and null sorts before any value. -(MIN_VALUE + 1) equals
      // MAX_VALUE, so negating either result stays in range.
      return ( this.value == null ) ? ( ( other == null ) ? 0
            : Integer.MIN_VALUE + 1 ) : ( ( other == null ) ? Integer.MAX_VALUE
                  : this.value.compareValue( other, info ) );
   }

   @Override
   public void setOrdinal( final int ordinal ) {
      this.ordinal = ordinal;
   }

   @Override
   public int getOrdinal() {
      return ( this.ordinal );
   }

   @Override
   public void setColumnIndex( final int index ) {
      this.columnIndex = index;
   }

   @Override
   public int getColumnIndex() {
      return ( this.columnIndex );
   }

   @Override
   public void setParentIndex( final int index ) {
      // With a parent the index is stored on the parent and this column's own parentIndex stays
      // unchanged.
      if( getParent() != null ) {
         getParent().setParentIndex( index );
      } else {
         this.parentIndex = index;
      }
   }

   @Override
   public int getParentIndex() {
      return ( this.parentIndex );
   }

   @Override
   public boolean isNull() {
      // A column without a value counts as null.
      return ( ( this.value == null ) ? true : this.value.isNull() );
   }

   /**
    * Type of the value, or the default type while no value is set.
    */
   @Override
   public int getType() {
      return ( ( this.value == null ) ? TypeCodes.DEFAULT.type.getCode()
            : this.value.getType() );
   }

   /**
    * Scale of the value, or -99 while no value is set.
    */
   @Override
   public int getScale() {
      // -99 marks that no value is set yet.
      return ( ( this.value == null ) ? -99 : this.value
            .getScale() );
   }

   @Override
   public void replaceChild( final TreeNode oldValue, final TreeNode newValue ) {
   }

   /**
    * A result column is a leaf expression segment.
    */
   @Override
   public List<TreeNode> getChildren() {
      // null, not an empty list, marks a leaf.
      return null;
   }

   @Override
   public boolean matches( final ExpressionNode astNode, final ResolveContext info )
         throws Exception {
      if( astNode instanceof ColumnExpression ) {
         ColumnExpression colR = ( ColumnExpression ) astNode;
         // columns defined by a named type match by type name
         if( this.isDefined() || colR.isDefined() ) {
            // Type-defined columns match only other type-defined columns, by type name ignoring
            // case.
            if( this.isDefined() && colR.isDefined() ) {
               NamedType typeL = ( NamedType ) this
                     .getTypeInfo();
               NamedType typeR = ( NamedType ) colR
                     .getTypeInfo();
               return ( StringUtils.equalsIgnoreCase( typeL.getTypeName(),
                     typeR.getTypeName() ) );
            }
            return false;
         }
         // A column with a source expression never matches one without.
         if( this.hasSourceExpr() ^ colR.hasSourceExpr() ) {
            return false;
         }
         // expressions match by value
         if( this.hasSourceExpr() ) {
            // Both sides are resolved here as a side effect of matching.
            this.resolve( info );
            colR.resolve( info );
            return ( this.compareValue( colR,
                  info ) == 0 );
         }
         // case is ignored.
         if( !StringUtils.equalsIgnoreCase( this.getName(), colR.getName() )
               || !StringUtils.equalsIgnoreCase( this.getTableRef().getName(), colR.getTableRef().getName() ) ) {
            // Plain columns need a tableRef on both sides, since table names are compared without
            // a null check.
            return false;
         }
      }
      else if( !StringUtils.equalsIgnoreCase( this.getKey(), astNode.getKey() ) ) {
         return false;
      }
      // Name or key matches still require matching children; a result column has none.
      return TreeMatcher.matchChildren( this, astNode, info );
   }

   /**
    * Override and return non-null for constant expressions.
    * 
    * @return the literal value from this fixed value.
    */
   @Override
   public ValueExpression getLiteral() {
      return ( null );
   }

   @Override
   public String getKey() {
      return ( this.getName() );
   }

   @Override
   public ExpressionType getTypeInfo() {
      return ( this.typeInfo );
   }

   /**
    * Plain and vanilla self return array.
    * 
    * @return resolved array of result column headers for for this expression object
    */
   @Override
   public ExpressionNode[] asArray() {
      return ( new ExpressionNode[] { this } );
   }

   @Override
   public ColumnMetadata getResultColumn( int position, int flags ) {
      if( columnMeta == null ) {
         // e.g. column "Id" on a table aliased "t" is reported as "t.Id"; an unaliased table uses
         // its qualified name.
         String name = tableRef == null ? this.name : ( tableRef.isAliased() ? tableRef.getName() : tableRef
               .getQualifiedName() ) + "." + this.name;
         throw new RuntimeException( "Object with name " + name + " is not existing " );
      }
      return ColumnMetadataImpl.derive( position, columnMeta.getTableName(), columnMeta.getTableLabel(),
            columnMeta.getColumnName(),
            columnMeta.getColumnLabel(), columnMeta );
   }

   @Override
   public void bindMetadata( final int ordinal, final ColumnMetadata columnMetadata ) {
      // set the right name for * column
      if( StringUtils.equalsIgnoreCase( this.getName(), "*" ) ) {
         // A "*" column takes the bound column's label as both name and alias.
         this.name = columnMetadata.getColumnLabel();
         this.alias = columnMetadata.getColumnLabel();
      }
      this.ordinal = ordinal;
      // these columns take names from the bound metadata
      String displayName = this.getDisplayName();
      // Subquery columns, and columns whose display name starts with that prefix, take column and
      // table names from the bound metadata.
      boolean isMQSC = ( this instanceof SelectNode.SubqueryColumn )
            || ( !StringUtils.isEmpty( displayName ) && displayName.startsWith( "mq1234567890" ) );
      String displayTableName;
      if( isMQSC ) {
         this.name = columnMetadata.getColumnName();
         displayTableName = columnMetadata.getTableName();
         displayName = columnMetadata.getTableLabel();
      } else {
         // Every other column must have a tableRef here.
         displayTableName = this.getTableRef().getQualifiedName();
         displayName = this.getDisplayName();
      }

      // getKey returns the name, so any rename above is what the metadata carries.
      this.columnMeta = ColumnMetadataImpl.derive( columnMetadata.getIndex(), displayTableName,
            displayName, getKey(), getAlias(), columnMetadata );
   }

   @Override
   public boolean isPseudoColumn() {
      return pseudoColumn;
   }

   /**
    * Sets whether this expression is a pseudo-column.
    */
   @Override
   public void setPseudoColumn( boolean pseudoColumn ) {
      this.pseudoColumn = pseudoColumn;
   }

   @Override
   public boolean isStar() {
      return false;
   }

   @Override
   public int getPosition() {

      return position;
   }

   protected void setPosition( int position ) {

      this.position = position;

   }

   @Override
   public SelectNode.Item.SelectType getSelectTypeInfo() {
      return selectType;
   }

}
