/*
 * Wraps one parsed SQL statement and answers questions about it: main table, fields, filter,
 * order, limit, relationship fields, DDL column definitions and the GETDELETED date window. For
 * SELECT statements parseOnce builds a QueryParser once and caches the main table and the
 * relationship and inner-join flags, and most getters call it first so the parser exists.
 * GETDELETED start and end dates are pulled from the WHERE tree on demand and kept in two fields.
 * Column values are read through getValueAt, which turns any evaluation failure into an empty
 * string.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;

public class QueryStatementWrapper extends QueryWrapperBase
{

  private String m_sTableName                          = null;
  private String entityName         = null;
  
  /**
   * The same list instance is handed to QueryParser and returned by getValues, so any values the
   * parser adds are what callers see.
   */
  private final ArrayList<Object> params;
  private String startDateText        = null;   // Used for GetDeleted
  private String endDateText          = null;   // Used for GetDeleted
  private QueryParser parser;
  /**
   * Set only on the SELECT path of parseOnce; it keeps the parser and join flags from being
   * rebuilt on later calls.
   */
  private boolean m_bParsed = false;
  private boolean hasRelationship=false;
  private boolean innerJoin=false;
  private final boolean flagged;
      private final SqlStatement query;
    private final QueryContext context;
    /**
     * True when either connection setting UseDisplayNames or StripCustomSuffix is on; it steers
     * both the parser and the field names resolved in getPolymorphicRelations.
     */
    private final boolean useDisplayNames;

    public boolean isAggregate() throws FunctionException {
        parseOnce();
        return query instanceof AggregateStatement;
    }

    public String getJoinName() throws FunctionException{
        parseOnce();
        return parser.getJoin().getName();
    }

    public void ensureParsed() throws FunctionException{
        parseOnce();
    }

    /**
     * Does not call parseOnce, so it reports false until another call has parsed a SELECT with
     * relationship joins.
     */
    public boolean isRelationshipQuery() throws FunctionException {
        return hasRelationship;
    }

    /**
     * True only for a SELECT whose joins the parser counted and whose join type is INNER.
     */
    public boolean isInnerJoin() throws FunctionException {
        parseOnce();
        return innerJoin;
    }

    /**
     * The context must also be a ConnectionContext; the casts here and in parseOnce throw
     * ClassCastException otherwise.
     */
    public QueryStatementWrapper(QueryContext _context,SqlStatement _query,boolean flagged) {
        this.query = _query;
        this.context = _context;
        this.flagged = flagged;

        params = new ArrayList<Object>();
        // Both settings default to false; turning on either one sets useDisplayNames.
        useDisplayNames = ((ConnectionContext) context).getBoolean("UseDisplayNames", false)||
                ((ConnectionContext) context).getBoolean("StripCustomSuffix", false);
    }


    public String getColumnName(String name) throws FunctionException {
        this.parseOnce();

        return parser.getColumnName(name);
    }

    /**
     * The parser's answer is cached after the first non-null result; a null answer is asked for
     * again on the next call.
     */
    public String getEntityName() throws FunctionException {
        this.parseOnce();
        if(entityName!=null) {
            return entityName;
        }
        this.entityName = parser.getEntityName();
        return this.entityName;
    }


    public String getEndDate() throws FunctionException {
        // validateGetDeleted fills both start and end in one pass. A missing value makes the next
        // call validate again.
        if(query instanceof GetDeletedStatement && (this.endDateText==null || endDateText.equals(""))) {
            parseOnce();

            // Only the date fields SchemaHelper reports for the statement's source may appear in
            // the WHERE clause; any other column fails validation.
            String[] dateFields = SchemaHelper.getDateFields(context, query.getSource(), context.getLogger());
            validateGetDeleted(query.getWhere(),dateFields);
        }
        return this.endDateText;
    }


    /**
     * Works like getEndDate; for statements other than GETDELETED it returns null, since only
     * validateGetDeleted sets the field.
     */
    public String getStartDate() throws FunctionException {
        if(query instanceof GetDeletedStatement && (this.startDateText==null || startDateText.equals(""))) {
            parseOnce();

            String[] dateFields = SchemaHelper.getDateFields(context, query.getSource(), context.getLogger());
            validateGetDeleted(query.getWhere(),dateFields);
        }
        return this.startDateText;

    }



    /** The start of the GETDELETED window (getStartDate). */
    public String getStart() throws FunctionException {
        return getStartDate();
    }

    /** The end of the GETDELETED window (getEndDate). */
    public String getEnd() throws FunctionException {
        return getEndDate();
    }

    public String getObjectName() throws FunctionException {
        this.parseOnce();


        return parser.getObjectName();
    }

    public String getRelationshipName() throws FunctionException {
        this.parseOnce();

        return parser.getRelationshipName();
    }

    public String getFieldList() throws FunctionException {
        this.parseOnce();

        return parser.getFieldList();
    }

    public String getOrderBy() throws FunctionException {
        this.parseOnce();

        return parser.getOrderBy();

    }

    public Hashtable<String, String> getRelationshipFields() {
      Hashtable<String, String> relationshipFields = new Hashtable<String, String>();


        // Handle any relationship fields using a Hashtable whose key is the relationship name
        // and whose value the list of returned fields that make up this object.
        for (int i = 0; i < query.getColumns().size(); ++i)
        {
          // Lowercased for the pattern test, so keys of the first branch are lowercase while the
          // second branch uses the name as written.
          String searchField  = query.getColumns().get(i).getName().toLowerCase(); //NO I18N

          // Example: owner__r.name has __r. at 5, its first dot at 8 (5+3) and length 13 above 9,
          // so it matches; a__r.b.c also matches, while x.y__r.z does not, because its first dot
          // comes before __r.
          if (searchField.indexOf("__r.") > 0  && searchField.indexOf("__r.")+3 == searchField.indexOf(".")
                    && searchField.length()> searchField.indexOf(".")+1) //Custom relationship field //NO I18N
          {
            // Get the name of the custom object and the name of the field without the starting __r. //NO I18N
            String childObjectName  = searchField.substring(0, searchField.indexOf('.'));
            // Everything after the first dot, e.g. name for owner__r.name, is passed through
            // StringUtil.toElementName for the element name.
            String childfieldName = searchField.substring(childObjectName.length() + 1);

            String xmlStringForObject = getValueAt(i);
            // An empty string also covers a value that failed to evaluate, since getValueAt
            // returns empty then.
            if (!xmlStringForObject.equals("")) //NO I18N
            {
              String updatedXmlForObject = StringUtil.format("<{0}>{1}</{0}>", new String[] { StringUtil.toElementName(childfieldName),
                                                             xmlStringForObject });
              // One entry per relationship. A later field of the same relationship follows the
              // earlier one.
              relationshipFields.put(childObjectName, relationshipFields.getOrDefault(childObjectName, "") + updatedXmlForObject);
            }
          }
          else if (searchField.indexOf(".") > 0) //NO I18N
          {
              String[] qualfiedFields = StringUtil.split( query.getColumns().get(i).getName(),true,'.');
            // Names with more than two parts, and columns qualified by the main table itself, are
            // skipped.
            if (qualfiedFields.length == 2 && !StringUtil.equalsIgnoreCase(qualfiedFields[0], query.getTableName()))
            {
              String xmlStringForObject = getValueAt(i);
              if (!xmlStringForObject.equals("")) //NO I18N
              {
                String updatedXmlForObject = StringUtil.format("<{0}>{1}</{0}>", new String[] { qualfiedFields[1],
                                                               xmlStringForObject });

                // The suffix keeps these keys apart from the custom relationship keys; unlike that
                // branch, the field part is used as the element name as written.
                relationshipFields.put(qualfiedFields[0]+"@cdata_relation", relationshipFields.getOrDefault(qualfiedFields[0]+"@cdata_relation", "") + updatedXmlForObject); //NO I18N
              }
            }
          }
        }

      return relationshipFields;
    }

    /**
     * Finds polymorphic relations
     */
    public ArrayList<PolymorphicRelation> getPolymorphicRelations() throws FunctionException
    {
        // First pass: each selected column of the main table whose IsPolymorphic property is true
        // becomes a candidate, with its field name resolved through useDisplayNames; columns the
        // table schema lacks are skipped.
        ArrayList<PolymorphicRelation> relation_candidates=new ArrayList<PolymorphicRelation>();
        TableSchema table=SchemaHelper.getTableSchema(context,query.getTableName());
        ResultList<ResultRow> fields=query.getColumns();
        for(int i=0;i<fields.size();i++) {
            String search_name=fields.get(i).getName();
            if(table.hasColumn(search_name, fields.get(i).isQuoted())) {
                Column c=table.getColumn(search_name);
                if(StringUtil.toBoolean(c.getProperty("IsPolymorphic"),false)) {
                    PolymorphicRelation relation=new PolymorphicRelation();
                    relation.fieldName=SalesforceFunction.resolveFieldName(useDisplayNames, table, search_name);
                    relation.fieldValue=getValueAt(i);
                    relation.relationshipName=c.getProperty("RelationShipName");
                    relation_candidates.add(relation);
                }
            }
        }

        // Second pass keeps a candidate only if the selected columns hold non-empty values for
        // both companions, named by appending Type and ExternalFieldName; for a field Foo these
        // are FooType and FooExternalFieldName, matched ignoring case.
        ArrayList<PolymorphicRelation> relations=new ArrayList<PolymorphicRelation>();
        for(PolymorphicRelation relation : relation_candidates) {
            String type_field_name=relation.fieldName + "Type";
            String external_field_name=relation.fieldName + "ExternalFieldName";

            for(int i=0;i<fields.size();i++) {
                if(StringUtil.equalsIgnoreCase(type_field_name,fields.get(i).getName())) {
                    // If a companion name is selected more than once, the last one in column order
                    // wins.
                    relation.typeValue=getValueAt(i);
                } else if(StringUtil.equalsIgnoreCase(external_field_name,fields.get(i).getName())) {
                    relation.externalFieldValue=getValueAt(i);
                }
            }
            if(!StringUtil.isNullOrEmpty(relation.typeValue) && !StringUtil.isNullOrEmpty(relation.externalFieldValue)) {
                relations.add(relation);
            }
        }
        return relations;
    }

    /**
     * Any exception is logged at level 3 when a logger exists and yields an empty string, so
     * callers cannot tell a failure from an empty value.
     */
    private String getValueAt(int index) {
        String value="";
        try {
            value=query.getColumns().get(index).getValue().evaluate().asString("");
        } catch (Exception e) {
            if(context.getLogger()!=null) {
                context.getLogger().log(3, "", e); //NO I18N
            }
        }
        return value;
    }
                    
    /**
     * Any statement other than CREATE TABLE yields an empty list; a failure reading the
     * definitions is rethrown as a StatementException carrying the described cause.
     */
    public ResultList<ColumnDefinition> getCreateStatements() throws FunctionException{
        if(query instanceof CreateTableStatement) {
            try {
                return ((CreateTableStatement) query).getColumnDefinitions();
			} catch (Exception e) {
				throw new StatementException("Create table exception: "
						+ StringUtil.describeException(e));
			}
		}
        else {
            return new ResultList<ColumnDefinition>();
        }
    }

    public ResultList<ColumnDefinition> getAlterStatements() throws FunctionException{
        if(query instanceof AlterTableStatement) {
            try {
                return ((AlterTableStatement) query).getAlterClause().getColumns();
			} catch (Exception e) {
				throw new StatementException("Alter table exception: "
						+ StringUtil.describeException(e));
			}
		}
        else {
			return new ResultList<ColumnDefinition>();
		}
    }

    /**
     * Unlike the two methods above, a statement that is not ALTER TABLE throws instead of yielding
     * an empty result.
     */
    public AlterPayload getAlterPayload() throws StatementException{
        if(query instanceof AlterTableStatement) {
            return ((AlterTableStatement) query).getAlterClause().getPayload();
        }
        throw new StatementException("Invalid statement type");
    }

    /**
     * Only SELECT statements are parsed, and only once; a GETDELETED statement just has its table
     * name copied on each call, and any other statement leaves the parser null.
     */
    public void parseOnce() throws FunctionException {
        if(query instanceof SelectStatement) {
            if(!m_bParsed) {
                SelectStatement select = (SelectStatement)query;

                // The main table from SelectHelper stands unless the parser counts joins, in which
                // case the join descriptor's main table replaces it.
                m_sTableName=SelectHelper.getMainTable(select);
                parser=new QueryParser((ConnectionContext)this.context, select, params,useDisplayNames,flagged);

                // A null or empty join list, or a descriptor with no joins counted, leaves both
                // flags false.
                if(select.getJoins()!=null && select.getJoins().size()>0) {
                    JoinDescriptor join = parser.getJoin();
                    if(join.getJoinCount()>0) {
                        hasRelationship = join.getRelationshipCount()>0;
                        innerJoin=join.getJoinType()== JoinType.INNER;
                        m_sTableName=join.getMainTable();
                    }


                }
                // Set only after the parser is built, so a call that throws above leaves the next
                // call to parse again.
                m_bParsed=true;
            }
        } else if(query instanceof GetDeletedStatement) {
            m_sTableName=query.getTableName();
        }


    }

    /**
     * Walks the WHERE tree of a GETDELETED statement depth first, checking each comparison and
     * recording its date; a null node passes and records nothing. Example: d > x AND d < y, with d
     * among dateFields, sets startDateText from x, then endDateText from y.
     */
    private void validateGetDeleted(WhereCondition node, String[] dateFields) throws FunctionException {
        if (node == null)
            return;      // no validation on NULL WhereClause

        // The left branch is checked before the operator, so an error on the left is reported even
        // when the operator is OR.
        if (node instanceof LogicalCondition) {
            // WhereCompoundLogicalClause
            LogicalCondition logicalClause = (LogicalCondition) node;

            // Validate left branch
            validateGetDeleted((WhereCondition) logicalClause.getLeft(), dateFields);

            // Validate operator
            switch (logicalClause.getOperator()) { // switch on operator
            // OR is rejected outright; every other logical operator goes on to the right branch.
            case Or:
                throw new FunctionException("InvalidGetDeletedQuery",
                        "The GetDeleted query should " +
                        "be of the form: GETDELETED FROM TABLE WHERE " +
                        "[last updated column name] > DateTime AND " +
                        "[last updated column name] < DateTime;");
            default:
                // Validate right branch
                validateGetDeleted((WhereCondition) logicalClause.getRight(), dateFields);
                break;
            }
        } else {
            // comparison clause
            ComparisonCondition compareClause = (ComparisonCondition) node;

            // Validate field name
            String fieldName = compareClause.getColumnName();
            String operator = compareClause.getOperatorText();

            // With dateFields null no column matches, so every comparison fails validation.
            boolean fieldNameIsSupported = false;
            if (dateFields != null) {
                for (String fieldNameToValidate : dateFields) {
                    if (StringUtil.equalsIgnoreCase(fieldName, fieldNameToValidate)) {
                        fieldNameIsSupported = true;
                        break;
                    }
                }
            }

            // Only <, >, <= and >= pass; equality and any other operator get the same message.
            if (!fieldNameIsSupported ||
                    !(operator.equals("<") || operator.equals(">") || operator.equals("<=") || operator.equals(">="))) {
                throw new FunctionException("InvalidGetDeletedQuery",
                        "The GetDeleted query should " +
                        "be of the form: GETDELETED FROM TABLE WHERE " +
                        "[last updated column name] > DateTime AND " +
                        "[last updated column name] < DateTime;");
            }


            {
                String dateValue = "";                  //NO I18N
                String rawValue;
                try {
                    // Evaluation and parsing failures are both rethrown as FunctionException with
                    // an empty code and the cause's message.
                    rawValue = compareClause.getValue().evaluate().asString(null);
                } catch (Exception ex) {
                    throw new FunctionException("", ExceptionUtil.getMessage(ex));
                }
                try {
                    DateTimeInfo datetime = DateTimeInfo.parse(rawValue, false, true);
                    // Whatever form the value was written in, it is stored in the
                    // yyyy-MM-dd'T'HH:mm:ss pattern followed by the zone.
                    dateValue = datetime.format("yyyy-MM-dd'T'HH:mm:sszzz"); //NO I18N
                } catch (Exception ex) {
                    throw new FunctionException("", ExceptionUtil.getMessage(ex));
                }

                // "<" and "<=" set endDateText; ">" and ">=" set startDateText. With repeated
                // comparisons, the last one wins.
                if (operator.equals("<") || operator.equals("<=")) { //NO I18N
                    endDateText = dateValue;
                }
                if (operator.equals(">") || operator.equals(">=")) { //NO I18N
                    startDateText = dateValue;
                }

            }
        }
    }

    /**
     * This and the getters below parse first and hand back the parser's piece.
     */
    public ArrayList<Integer> getSelectedIndexes() throws FunctionException {
        parseOnce();
        return parser.getSelectedIndexes();
    }

    public QueryFilter getFilter() throws FunctionException {
        parseOnce();
        return parser.getFilter();
    }

    public AggregateFormulaBuilder getSortOrder() throws FunctionException {
        parseOnce();
        return parser.getSortOrder();
    }

    public QueryLimit getLimit() throws FunctionException {
        parseOnce();
        return parser.getLimit();
    }

    public WhereClauseBuilder getFields() throws FunctionException {
        parseOnce();
        return parser.getFields();
    }

    /**
     * Returns the wrapped statement without parsing.
     */
    public SqlStatement getQuery() {
        return query;
    }

    /**
     * The join's main table for a SELECT with joins, otherwise SelectHelper's main table; for
     * GETDELETED the statement's table name, and null for other statements.
     */
    public String getPrimaryTable() throws FunctionException {
        parseOnce();
        return m_sTableName;
    }

    /**
     * Parsing first lets the parser fill params before the list is returned.
     */
    public ArrayList<Object> getValues() throws FunctionException {
        parseOnce();
        return params;
    }

}
