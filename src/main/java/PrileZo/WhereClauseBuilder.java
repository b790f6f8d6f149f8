/*
 * Translates the WHERE and HAVING criteria trees of a parsed SELECT query into SOQL condition
 * text. Criteria that cannot be translated are logged into the caller's errors list, either
 * directly or through ErrorReporter.report. buildQuery passes the WHERE tree through
 * appendCriteriaWithPrefix, appendNode and appendComparison, then appends Id != NULL checks for
 * INNER joins and RecordTypeId filters. buildHaving sends the HAVING tree down the same path,
 * except that comparisons end in appendAggregateHaving. The hasUnfilterable, filterScope and
 * subqueryCount fields carry state between these calls, and schema facts come from SchemaLookup
 * describes fetched through the session.
 */
package PrileZo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class <code>WhereClauseBuilder</code>  builds the "WHERE" clause for the SOQL query.
 */

public class WhereClauseBuilder
{
	/**
	 * Source of the WHERE and HAVING trees, of the table list used by buildQuery, and of the
	 * fallback entity name.
	 */
	private final SelectQuery query;
	private final ReplicationEndpoint session;
	/**
	 * Shared with the caller, which owns it. buildQuery compares its size before and after
	 * checkRelationshipCriteria to find out whether that check logged anything.
	 */
	private final ArrayList <Object> errors;
	/**
	 * May be null. When present with a non-empty name, that name becomes entityName, and its joins
	 * drive the per-table split and the Id/RecordTypeId additions in buildQuery.
	 */
	private final FromClause joinInfo;
	private final FieldResolver fieldResolver;
	private final AggregateFormulaBuilder aggregateWriter;
	/**
	 * Main entity of the query. It qualifies columns, is compared against subquery entities and is
	 * tested by ErrorReporter.isViewEntity.
	 */
	private final String entityName;
	/**
	 * Set by appendComparison when a plain column is not filterable and strict is true. From then
	 * on appendNode leaves out every OR group it reaches, both sides included.
	 */
	private boolean hasUnfilterable;
	/**
	 * Right-hand literal text of a "FilterScope = literal" comparison on an entity that has no
	 * FilterScope column. It is kept out of the SOQL and handed out by getFilterScope, and a later
	 * match overwrites an earlier one.
	 */
	private String filterScope;
	private final boolean strict;
	private final boolean tooling;

	// field to count for # of subqueries in IN criterias
	private int subqueryCount = 0;

	/**
	 * Only stores its collaborators and picks the main entity name; no lookups happen here.
	 */
	public WhereClauseBuilder(
		ReplicationEndpoint session,
		SelectQuery query, 		// The query statement whose criteria needs to be translated to SOQL
		ArrayList <Object> errors,   // This log will contain a list of criteria nodes in the source query that could not be translated.
		FromClause joinInfo,  	  // May be null.
		FieldResolver fieldResolver,
		AggregateFormulaBuilder aggregateWriter,
		boolean strict,
		boolean tooling) throws FunctionException
	{
		this.query = query;
		this.joinInfo = joinInfo;
		this.session = session;
		this.strict = strict;
		this.tooling = tooling;
		this.aggregateWriter = aggregateWriter;
		this.fieldResolver = fieldResolver;
		this.errors = errors;

		// Example: a FromClause named "Account" sets entityName to "Account" even if the query
		// reports another entity; a null joinInfo or an empty name falls back to
		// query.getEntityName().
		if(joinInfo != null && !StringUtil.isEmpty(joinInfo.getName()))
		{
			this.entityName = joinInfo.getName();
		}
		else
		{
			this.entityName = query.getEntityName();
		}
	}

	/**
	 * Writes one HAVING comparison as name(path) op value. For example, SUM over the column Amount
	 * resolved to path "Amount", operator ">" and right value 100 gives "SUM(Amount) > 100". Each
	 * rejected shape is reported under "sql:having" and ends the method early.
	 */
	private void appendAggregateHaving(Comparison compare, StringBuilder string) throws FunctionException
	{
		Expression e = compare.getLeftExpression();
		if(e instanceof FunctionExpression)
		{
			string.append(((FunctionExpression)e).getFunctionName());
			string.append("(");

			// SOQL doesn't support functions of more than 1 parameter.
			if(((FunctionExpression)e).getArguments().size() == 1)
			{
				Expression argument = ((FunctionExpression)e).getArguments().get(0); 	
				if( argument instanceof LiteralValue ||
					argument instanceof Literal)
				{
					ErrorReporter.report(errors, compare, "sql:having","The HAVING clause cannot aggregate functions with values/wildcards.", strict);
					return;
				}
				else if(!(argument instanceof FieldExpression))
				{
					ErrorReporter.report(errors, compare, "sql:having", "The aggregate function  in the HAVING clause must take a column as the parameter.", strict);
					return;
				}

				// The argument has already passed the FieldExpression check, and fieldResolver
				// maps it to the SOQL path placed inside the parentheses.
				ResultRow c = (ResultRow)((FunctionExpression)e).getArguments().get(0);
				string.append(fieldResolver.resolve(c).path);
				string.append(")");

				// SQL null tests are turned into SOQL equality with null: "x IS NULL" becomes " =
				// null " and "IS NOT" becomes " != null ".
				String compareOp = compare.getOperatorText();
				if(compareOp.equals("IS"))
				{
					string.append(" = null ");
				}
				else if(compareOp.equals("IS NOT"))
				{
					string.append(" != null ");
				}
				else
				{
					string.append(" ");
					string.append(compare.getOperatorText());
					string.append(" ");

					try
					{
						// The right value is rendered with the session formatter's text format;
						// any exception here is reported as a HAVING error instead of being
						// thrown.
						string.append(compare.getRightExpression().getValue().toText("", session.getFormatter().getTextFormat()));
					}
					catch(Exception e1)
					{
						ErrorReporter.report(errors, compare, "sql:having", ErrorMessages.of(e1), strict);
						return;
					}
				}
			}
			else
			{
				ErrorReporter.report(errors, compare, "sql:having", "The HAVING clause can only have aggregate funtions with one parameter in criteria.", strict);
				return;
			}
		}
		else
		{
			ErrorReporter.report(errors, compare, "sql:having", "The HAVING clause can only have aggregate functions in the criteria.", strict);
		}
	}

	/**
	 * Translates criteria nodes in a WHERE clause to a SOQL query in the form "WHERE A = B AND C = D"
	 * @return The SOQL query (without the actual WHERE keyword)
	 * @throws FunctionException
	 */
	public String buildQuery() throws FunctionException
	{

		// Works in three stages: translate the criteria, add Id != NULL checks for INNER joins,
		// then add RecordTypeId filters, but only when the ExposeConceptualEntities option is on.
		StringBuilder string = new StringBuilder();
		Criteria c  = query.getWhere();

		if(c instanceof InCriteria)
		{
			// A top-level IN whose subquery reads from a nested query is reported here, but
			// translation still goes on below.
			if(((InCriteria)c).getSubquery() != null && ((InCriteria)c).getSubquery().getFrom().isNestedQuery())
			{
				ErrorReporter.report(errors, c, "sql:in", "The where clause cannot support the 'IN' which has the NestedQuery", strict);
			}
		}

		if(c != null)
		{
			// With relationship joins, the criteria are handled per table. Tables on either side
			// of a child-relationship join are only checked, and all other tables get a translated
			// fragment.
			if(joinInfo != null && joinInfo.getRelationshipCount() > 0)
			{
				ArrayList <String> relationshipNames = new ArrayList <>();
				for (JoinInfo j : joinInfo.getJoins())
				{
					// Names are lower-cased and added once each, so the contains test below is
					// case-insensitive. A right entity equal to the join's own entityName is not
					// added.
					if(j.isChildRelationship())
					{
						if(!relationshipNames.contains(j.leftEntity.toLowerCase()))
						{
							relationshipNames.add(j.leftEntity.toLowerCase());
						}
						if(!StringUtil.equalsValue(j.rightEntity, j.entityName) && !relationshipNames.contains(j.rightEntity.toLowerCase()))
						{
							relationshipNames.add(j.rightEntity.toLowerCase());
						}
					}
				}

				for(TableInfo t : ErrorReporter.getTables(query))
				{
					if(!relationshipNames.contains(t.getName().toLowerCase()))
					{
						// The fragments of several tables are joined by AND.
						StringBuilder fragment = new StringBuilder();
						// The table name is passed as the prefix entity, so appendNode writes only
						// comparisons that ErrorReporter.isUnsupportedCriteria flags for that
						// table.
						appendCriteriaWithPrefix(c, fragment, t.getName(), false, false);
						// " AND " is inserted only when both the text so far and the new fragment
						// are non-empty. For example, "(A = 1)" followed by "(B = 2)" gives "(A =
						// 1) AND (B = 2)", and an empty fragment adds nothing.
						string.append(string.length() > 0 && fragment.length() > 0 ? " AND " : "").append(fragment);
					}
					else
					{
						// If checking a relationship table logs anything new, the whole WHERE
						// clause becomes "", which also skips the Id and RecordTypeId stages.
						int errorCount = errors.size();
						checkRelationshipCriteria(c, t.getName());
						if(errorCount < errors.size())
						{
							return "";
						}
					}
				}
			}
			else
			{
				// Without relationship joins, the whole tree is translated with no prefix entity.
				appendCriteria(c, string, false);
			}
		}

		// Include RecordTypeId in the query for entities that have one
		if(joinInfo != null && joinInfo.getJoins().size() > 0)
		{
			if(joinInfo.getJoinType() == JoinType.INNER)
			{
				// For INNER joins, each joined relationship must exist, so one "path.Id != NULL"
				// term is added per join.
				appendIdNotNull(joinInfo.getJoins(), string);
			}

			// The option defaults to false when absent, and in that case no RecordTypeId filter is
			// ever added.
			if(!StringUtil.parseBoolean(session.getOption("ExposeConceptualEntities"), false))
			{
				return string.toString();
			}

			for(TableInfo t : ErrorReporter.getTables(query))
			{
				// The local entityName shadows the field; it holds the described name of this
				// table.
				SObjectInfo entityInfo = SchemaLookup.getEntity(session, t.getName(), true);
				String entityName = entityInfo.getName();
				// Only tables whose entity carries an other:recordTypeId attribute get a filter,
				// and at most one per table, because every branch that writes one then breaks.
				if(!StringUtil.isEmpty(entityInfo.getAttribute("other:recordTypeId")))
				{
					for(JoinInfo j : joinInfo.getJoins())
					{
						if(!j.isSelfJoin())
						{
							// Stop at the first non-recursive LEFT join.
							if(j.getJoinType() == JoinType.LEFT &&
								!j.isRecursive() && j.isChildRelationship())
							{
								break;
							}

							if(StringUtil.equalsValue(entityName, j.entityName))
							{
								if(string.length() > 0)
								{
									// " AND" plus the leading space of the next append gives " AND
									// RecordTypeId = '<id>'". On an empty builder the clause
									// starts with a single space.
									string.append(" AND");
								}

								string.append(" RecordTypeId = '").append(
								entityInfo.getAttribute("other:recordTypeId")).append("'");
								break;
							}
							else if(StringUtil.equalsValue(entityName, j.leftEntity) ||
								StringUtil.equalsValue(entityName, j.rightEntity))
							{
								if(string.length() > 0)
								{
									string.append(" AND");
								}

								// A table that sits on the left or right of the join is filtered
								// through the relationship path, giving "alias/relationship
								// path.RecordTypeId = '<id>'".
								string.append(" ").append(StringUtil.concatPath(j.alias, j.relationshipName)).append(".RecordTypeId = '").append(entityInfo.getAttribute("other:recordTypeId")).append("'");
								break;
							}

						}
						else
						{
							// For self-joins, ErrorReporter.matchesRecordTypeJoin decides, against
							// the primary table, whether an unqualified RecordTypeId filter
							// applies.
							if(j.isSelfJoin() &&
								ErrorReporter.matchesRecordTypeJoin(j, t, joinInfo.getPrimaryTable()))
							{
								if(string.length() > 0)
								{
									string.append(" AND");
								}

								string.append(" RecordTypeId = '").append(
								entityInfo.getAttribute("other:recordTypeId")).append("'");
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			// Without joins, every table with a record type attribute adds an unqualified filter,
			// and the filters are chained with AND.
			if(!StringUtil.parseBoolean(session.getOption("ExposeConceptualEntities"), false))
			{
				return string.toString();
			}

			for(TableInfo t : ErrorReporter.getTables(query))
			{
				SObjectInfo entityInfo = SchemaLookup.getEntity(session, t.getName(), true);

				if(!StringUtil.isEmpty(entityInfo.getAttribute("other:recordTypeId")))
				{
					if(string.length() > 0)
					{
						string.append(" AND");
					}

					string.append(" RecordTypeId = '").append(entityInfo.getAttribute("other:recordTypeId")).append("'");
				}
			}
		}

		return string.toString();
	}

	/**
	 * Writes no SOQL. It walks compound and NOT nodes down to comparisons and reports each one
	 * that ErrorReporter.isUnsupportedCriteria flags for the entity. buildQuery notices these
	 * reports only through the growth of errors.
	 */
	private void checkRelationshipCriteria(Criteria crit, String entity) throws FunctionException
	{
		if(crit instanceof CompoundCriteria)
		{
			checkRelationshipCriteria((Criteria)((CompoundCriteria)crit).getLeft(), entity);
			checkRelationshipCriteria((Criteria)((CompoundCriteria)crit).getRight(), entity);
		}
		else if(crit instanceof NotCriteria)
		{
			checkRelationshipCriteria((Criteria)((NotCriteria)crit).getOperand(), entity);
		}
		else if(crit instanceof Comparison)
		{
			if(ErrorReporter.isUnsupportedCriteria(entity, ((Comparison) crit)))
			{
				// Failed criteria for SObject.
				if(((Comparison)crit).getOperator() == Operator.IN)
				{
					// An IN comparison is wrapped in a NodeRef with DROP_FULL_NODE mode, while
					// other comparisons are reported as plain nodes with an empty code.
					ErrorReporter.report( errors, new NodeRef(crit, NodeRef.Mode.DROP_FULL_NODE), "sql:in", "SUBSOQL: Criteria that could not be honoured in p2C relationship queries is found!", strict);
				}
				else
				{
					ErrorReporter.report(errors, crit, "", "SUBSOQL: Criteria that could not be honoured in p2C relationship queries is found!", strict);
				}
			}
		}
	}

	/**
	 * Appends one " path.Id != NULL" term per join, where the path comes from
	 * StringUtil.concatPath of alias and relationshipName. Every term after existing text is
	 * preceded by " AND", so two joins on an empty builder give " p1.Id != NULL AND p2.Id !=
	 * NULL".
	 */
	public static void appendIdNotNull(ArrayList<JoinInfo> joinsInfo, StringBuilder string)
	{
		for(JoinInfo info : joinsInfo)
		{
			if(string.length() > 0)
			{
				string.append(" AND");
			}

			string.append(" ").append(StringUtil.concatPath(info.alias, info.relationshipName)).append(".Id != NULL");
		}
	}

	/**
	 * Entry point for WHERE translation with no prefix entity and no HAVING handling.
	 */
	public void appendCriteria(Criteria crit, StringBuilder string, boolean invert) throws FunctionException
	{
		appendCriteriaWithPrefix(crit, string, "", invert, false);
	}

	/**
	 * Generates a WHERE (or HAVING) clause statement recursively for the input criteria
	 * criteria.
	 *
	 * @param crit 			The criteria to be translated.
	 * @param string 			The string that will contain the final statement
	 * @param entity 			the Entity being joined, or empty for the main entity
	 * @param invert		A flag to negate the expression
	 * @param isHaving 		This is a Having clause not a WHERE (so we need to deal with aggregates)
	 */
	public void appendCriteriaWithPrefix(Criteria crit, StringBuilder string, String entity, boolean invert, boolean isHaving) throws FunctionException
	{
		// The counter restarts at every entry, including the recursive call made for a NOT node,
		// so the two-subquery limit applies per call.
		subqueryCount = 0;
		if(crit == null)
		{
			return;
		}

		if(crit instanceof CompoundCriteria)
		{

			// The flags are computed once over the whole tree and passed down unchanged through
			// appendNode's recursion. hasOrLogic stays false unless an IN subquery exists.
			boolean hasInSubquery = hasInSubquery(crit);
			// subqueries support only AND logic.
			boolean hasOrLogic = hasInSubquery && hasOrLogic(crit);
			//for crits with In/Not Int subqueries and no OR logic there must be no brackets around criteria
			boolean skipParentheses = hasInSubquery && !hasOrLogic;
			boolean hasLinkedObjectJoin = false;
			String entityName = StringUtil.concatPath(entity, this.entityName);
			// For ContentDocumentLink, the tree must contain an "=" comparison on a field
			// resolving to LinkedEntityId. Otherwise hasLinkedObjectJoin makes appendNode refuse
			// comparisons on fields that are not reference or id. A describe is fetched only in
			// tooling mode and is null otherwise.
			if(StringUtil.equalsValue(SchemaUtil.resolveEntityName(tooling, session, entityName), "ContentDocumentLink"))
			{
				ObjectDescribe describe = null;
				if(tooling)
				{
					describe = SchemaLookup.getDescribe(session, entityName);
				}
				hasLinkedObjectJoin = !isLinkedEntityCriteria(crit, describe);
			}
			appendNode(crit, string, entity, invert, isHaving, hasOrLogic, skipParentheses, hasLinkedObjectJoin);
		}
		else if(crit instanceof NotCriteria)
		{
			// Not(A) is written as A inverted
			appendCriteriaWithPrefix((Criteria)((NotCriteria)crit).getOperand(), string, entity, !invert, isHaving);
		}
		else
		{
			// A lone comparison cannot hold OR logic or grouping, so all tree flags are false.
			appendNode(crit, string, entity, invert, isHaving, false, false, false);
		}
	}

	/**
	 * Recursive writer. A compound node writes each side into its own builder and then joins them,
	 * while a comparison is checked and passed to appendComparison or appendAggregateHaving. An
	 * empty or refused side simply stays empty.
	 */
	private void appendNode(Criteria crit, StringBuilder string, String entity, boolean invert, boolean isHaving, boolean hasOrLogic, boolean skipParentheses, boolean hasLinkedObjectInLeft)
		throws FunctionException
	{
		if(crit == null)
		{
			return;
		}

		if(crit instanceof CompoundCriteria)
		{
			CompoundCriteria compound = (CompoundCriteria)crit;
			StringBuilder left = new StringBuilder();
			StringBuilder right = new StringBuilder();
			StringBuilder partial = new StringBuilder();
			// An inverted group is written as NOT A OR NOT B for NOT (A AND B), and the reverse.
			LogicalOperator logic = invert ? (compound.getLogic() == LogicOp.And ? LogicOp.Or : LogicOp.And) : compound.getLogic();
			appendNode((Criteria)compound.getLeft(), left, entity, invert, isHaving, hasOrLogic, skipParentheses, hasLinkedObjectInLeft);
			appendNode((Criteria)compound.getRight(), right, entity, invert, isHaving, hasOrLogic, skipParentheses, hasLinkedObjectInLeft);
			String bop = "";
			if(logic == LogicOp.And)
			{
				bop = "AND";
				// Logical Compound Node
			}
			else if(logic == LogicOp.Or)
			{
				// Once an unfilterable column has been met, an OR group is left out entirely,
				// after both sides have already been built.
				if(hasUnfilterable)
				{
					return;
				}

				bop = "OR";
				if(ErrorReporter.isViewEntity(this.entityName))
				{
					// For view entities, any OR is reported and nothing is written for the group.
					ErrorReporter.report(errors, compound, "300", "Only AND logic operator is supported in views", strict);
					return;
				}
			}
			// With one side empty there is no operator. Left "(A = 1)" and empty right give "((A =
			// 1))" without parentheses skipping.
			if(left.length() == 0 || right.length() == 0)
			{
				bop = "";
			}
			else
			{
				bop = " " + bop + " ";
			}
			if(left.length() != 0 || right.length() != 0)
			{
				if(!skipParentheses)
				{
					partial.append("(");
				}
				partial.append(left);
				partial.append(bop);
				partial.append(right);
				if(!skipParentheses)
				{
					partial.append(")");
				}
			}

			// An OR with one side missing is dropped as a whole, because writing only one side of
			// an OR would narrow the result. An AND with one side missing keeps the other side.
			if(logic != LogicOp.Or || !StringUtil.isEmpty(bop))
			{
				string.append(partial);
			}
		}
		else if(crit instanceof NotCriteria)
		{
			// Not(A) is equivalent to NOT A
			appendNode((Criteria)((NotCriteria)crit).getOperand(), string, entity, !invert, isHaving, hasOrLogic, skipParentheses, hasLinkedObjectInLeft);
		}
		else
		{
			// Simple Criteria Node
			Comparison cmp = (Comparison)crit;

			// We don't support the fixed values (integer & string) for SOQL
			if(!(cmp.getLeftExpression() instanceof ResultRow) && !(cmp.getRightExpression() instanceof ResultRow))
			{
				// At least one side must be a ResultRow, so "1 = 1" or "'a' = 'b'" is reported and
				// skipped.
				ErrorReporter.report(errors, cmp, "", "In SOQL criteria, you cannot compare two fixed values.", strict);
				return;
			}
			if (cmp.getLeftExpression() instanceof ResultRow) {
				ResultRow resultRow = (ResultRow) cmp.getLeftExpression();
				if (resultRow.getTable() != null && resultRow.getTable().isNestedQuery()) {
					// A left column that comes from a nested-query table is reported and skipped.
					ErrorReporter.report(errors, cmp, "", "Nested query tables are not allowed in SOQL.", strict);
					return;
				}
			}
			// With a prefix entity, a comparison is written only when
			// isUnsupportedCriteria(entity, cmp) is true; all others are silently skipped.
			if (!StringUtil.isEmpty(entity) && !ErrorReporter.isUnsupportedCriteria(entity, cmp)) {
				return;
			}
			// Null-id comparisons are added to errors directly, not through ErrorReporter.report,
			// so strict has no effect here.
			if (isNullIdCriteria(cmp)) {
				// SF: Null id criteria can't be supported in SOQL
				errors.add(cmp);
				return;
			}
			// The field's sf_type is read from the describe of its table alias, or of the prefixed
			// main entity when there is no alias, and only reference or id types may be filtered.
			if (hasLinkedObjectInLeft && cmp.getLeftExpression() instanceof FieldExpression) {
				FieldExpression field = (FieldExpression) cmp.getLeftExpression();
				String entityField = field.getTableAlias();
				if (StringUtil.isEmpty(entityField)) {
					entityField = StringUtil.concatPath(entity, this.entityName);
				}
				String type = SchemaLookup.getDescribe(session, entityField).getColumn(field.getName()).getAttribute("sf_type");
				if (!StringUtil.equalsValue(type, "reference") && !StringUtil.equalsValue(type, "id")) {
					ErrorReporter.report(errors, cmp, "", "This case does not allow filtering with non-id fields!", strict);
					return;
				}
			}
			// An IN with a subquery runs through the checks below in order. The first failure
			// reports against the SubqueryExpression and returns without writing anything.
			if (crit instanceof InCriteria) {
				InCriteria inCrit = (InCriteria) crit;
				if (inCrit.getRightExpression() instanceof SubqueryExpression && inCrit.getSubquery() != null) {
					SubqueryExpression sqExp = (SubqueryExpression) inCrit.getRightExpression();
					RowSource subq = sqExp.getQuery();

					// invert is true only when the IN sits under a NotCriteria.
					if (invert) {
						ErrorReporter.report(errors, sqExp, "",
							"Criteria nodes with NOT IN operator and subquery are currently not supported.",
							strict);
						return;
					}

					String resolvedEntityName = SchemaUtil
						.resolveEntityName(tooling, session, StringUtil.concatPath(entity, this.entityName));
					if (StringUtil.equalsValue(resolvedEntityName, "ContentDocumentLink") ) {
						ErrorReporter.report(errors, sqExp, "",
							"ContentDocumentLink does not support criteria nodes with IN operator and subquery.",
							strict);
						return;
					}

					if (hasOrLogic) {
						// subqueries cannot be combined with OR logic
						ErrorReporter.report(errors, sqExp, "", "Only AND logic operator is supported with subqueries. ", strict);
						return;
					}

					// The count holds the subqueries accepted so far in this pass: the first two
					// pass with counts 0 and 1, and the third meets 2 and is refused.
					if (subqueryCount == 2) {
						ErrorReporter.report(errors, sqExp, "", "No more than two IN or NOT IN statements per WHERE clause with subqueries.", strict);
						return;
					}

					if (!(inCrit.getLeftExpression() instanceof FieldExpression)) {
						ErrorReporter.report(errors, sqExp, "", "The left operand is not a reference or primary key column.", strict);
						return;
					}

					if ((subq).hasRelationships()) {
						ErrorReporter.report(errors, sqExp, "", "Cannot use relationships in criteria subquery.", strict);
						return;
					}

					if ((subq).getFrom().isNestedQuery()) {
						ErrorReporter.report(errors, sqExp, "", "Nested semi-joins or anti-joins are not supported in SOQL.", strict);
						return;
					}

					// subquery cannot contain orderBy, groupBy and limit statements.
					if ((subq).getGroupBy() != null && (subq).getGroupBy().size() > 0
						|| (subq).getOrderBy() != null && (subq).getOrderBy().size() > 0
						|| (subq).getLimit() != null) {
						ErrorReporter.report(errors, sqExp, "", "GROUP BY, ORDER BY, and LIMIT aren\u2019t supported in subqueries.", strict);
						return;
					}

					// Compares the raw entity names as written, before any name resolution.
					if (StringUtil.equalsValue((subq).getEntityName(), this.entityName)) {
						ErrorReporter.report(errors, sqExp, "", "You can\u2019t query on the same object in a subquery as in the main query.", strict);
						return;
					}

					if ((subq).getColumns().size() != 1) {
						ErrorReporter.report(errors, sqExp, "", "More than one reference in IN condition.", strict);
						return;
					}

					if (!((subq).getColumns().get(0) instanceof FieldExpression)) {
						ErrorReporter.report(errors, sqExp, "", "The selected column in a subquery must be a reference field.", strict);
						return;
					}

					FieldExpression fieldExpression = (FieldExpression) inCrit.getLeftExpression();
					if (!StringUtil.isEmpty(fieldExpression.getTableAlias())
						&& !StringUtil.equalsValue(fieldExpression.getTableAlias(), this.entityName)) {
						ErrorReporter.report(errors, sqExp, "", "The left operand can't use relationships and it should be a column of the main table.", strict);
						return;
					}

					// The subquery entity is resolved first. It is then tested against Tag with
					// StringUtil.matchesName and against the fixed list with exact equality.
					final String subqueryEntityType = SchemaUtil.resolveEntityName(tooling, session, (subq).getEntityName());
					// some criteria subquery can't be supported by SOQL API
					String[] unsupportedEntities = new String[]{
						"ActivityHistory",
						"EventAttendee",
						"OpenActivity",
						"Attachments",
						"Event", "Note", "Task"
					};
					if(StringUtil.matchesName(subqueryEntityType, "Tag", false))
					{
						ErrorReporter.report(errors, sqExp, "", "This object " + subqueryEntityType + " is not currently supported in subqueries", strict);
						return;
					}
					for (String unsupportedEntity : unsupportedEntities) {
						if (StringUtil.equalsValue(subqueryEntityType, unsupportedEntity)) {
							ErrorReporter.report(errors, sqExp, "", "This object " + subqueryEntityType + " is not currently supported in subqueries", strict);
							return;
						}
					}

					try {
						SubqueryInput subqueryInput = new SubqueryInput((subq));
						ValidationRequest subqueryRequest = new ValidationRequest(subqueryInput, 1, null, null);
						// The subquery is validated by the session's query validator, and any
						// status other than Complete is refused. Exceptions are reported with
						// their error text rather than thrown.
						final ValidationStatus subQueryValidation = session.getQueryValidator().validate(subqueryRequest).getStatus();
						if (subQueryValidation != ValidationStatus.Complete) {
							ErrorReporter.report(errors, sqExp, "", "Subquery contains unsupported elements", strict);
							return;
						}
					}
					catch(Exception e) {
						ErrorReporter.report(errors, sqExp, "", "An error occurred while evaluating the subquery. " + StringUtil.errorText(e), strict);
						return;
					}

					// Reference compatibility: the "referenceto" attributes of the subquery's
					// single column and of the left column are compared. At least one must be
					// non-empty.
					ResultRow row = (ResultRow) (subq).getColumns().get(0);
					final Column subqueryFieldDescribe = SchemaLookup.getDescribe(session, (subq).getEntityName()).getColumn(row.getName());
					final Column mainEntityFieldDescribe = SchemaLookup.getDescribe(session, this.entityName).getColumn(fieldExpression.getName());
					String subqueryReferenceTo = subqueryFieldDescribe.getAttribute("referenceto");
					String criteriaReferenceTo = mainEntityFieldDescribe.getAttribute("referenceto");
					if (StringUtil.isEmpty(subqueryReferenceTo) && StringUtil.isEmpty(criteriaReferenceTo)) {
						ErrorReporter.report(errors, sqExp, "", "The left and right operand must query a reference field.", strict);
						return;
					}

					final boolean accColumnMatchesEntityName = StringUtil.equalsValue(subqueryReferenceTo, SchemaUtil.resolveEntityName(tooling, session, this.entityName));
					final boolean criColumnMatchesEntityName = StringUtil.equalsValue(criteriaReferenceTo, SchemaUtil.resolveEntityName(tooling, session, subqueryFieldDescribe.getEntityName()));
					final boolean eitherReferenceMatches = StringUtil.equalsValue(subqueryReferenceTo, criteriaReferenceTo);

					// Accepted when the subquery column points to the main entity, when the left
					// column points to the subquery column's entity, or when both point to the
					// same type. Example: main Contact, left AccountId pointing to Account,
					// subquery over Account gives a match through criColumnMatchesEntityName.
					if (!(accColumnMatchesEntityName || criColumnMatchesEntityName || eitherReferenceMatches)) {
						boolean isRelatedToOneOfPolymorphics = false;
						//if criteria field is polymorphic, referencedTo of criteria field may can't match main entity name or referenceTo field, what we can do is to check 
						//whether sub query field can refer to one of the polymorphics in criteria field as well.
						if (StringUtil.parseBoolean(subqueryFieldDescribe.getAttribute("isPolymorphic"), false)) {
							// For polymorphic fields, referenceto is split on commas, and matching
							// any one listed entity is enough.
							for (String referenced : StringUtil.split(subqueryReferenceTo, ",")) {
								if (StringUtil.equalsValue(referenced, SchemaUtil.resolveEntityName(tooling, session, this.entityName))) {
									isRelatedToOneOfPolymorphics = true;
									break;
								}
							}
						}
						if (!isRelatedToOneOfPolymorphics) {
							//sub query field must be able to refer to polymorphic entities of the criteria field.
							if (StringUtil.parseBoolean(mainEntityFieldDescribe.getAttribute("isPolymorphic"), false)) {
								for (String referenced : StringUtil.split(criteriaReferenceTo, ",")) {
									if (StringUtil.equalsValue(referenced, SchemaUtil.resolveEntityName(tooling, session, subqueryFieldDescribe.getEntityName()))) {
										isRelatedToOneOfPolymorphics = true;
										break;
									}
								}
							}
						}
						if (!isRelatedToOneOfPolymorphics) {
							ErrorReporter.report(errors, sqExp, "", "The left operand must query a primary key or foreign key field. The selected field in a subquery can be a reference field (can\u2019t traverse relationships) and it should reference the same object type as the main query.", strict);
							return;
						}
					}

					// check that a semi-join or anti-join does not contain another semi-join or anti-join.
					if ((subq).getWhere() != null && hasInSubquery((subq).getWhere())) {
						ErrorReporter.report(errors, sqExp, "", "You can\u2019t use subqueries with IN, NOT IN.", strict);
						return;
					}

					// Incremented only after every check has passed, so refused subqueries do not
					// use up the limit.
					subqueryCount++;
				}
			}
			// The same checks serve WHERE and HAVING; only the writer differs.
			if (!isHaving) {
				appendComparison(cmp, string, invert);
			} else {
				appendAggregateHaving(cmp, string);
			}
		}
	}

	/**
	 * Returns true when any "=" comparison anywhere in the tree, including under NOT, has a column
	 * that resolves to LinkedEntityId. Other operators and node types count as false.
	 */
	private boolean isLinkedEntityCriteria(Criteria crit, ObjectDescribe describe) throws FunctionException {
		if(crit == null)
		{
			return false;
		}

		if(crit instanceof CompoundCriteria)
		{
			return isLinkedEntityCriteria((Criteria)((CompoundCriteria)crit).getLeft(), describe) ||
					isLinkedEntityCriteria((Criteria)((CompoundCriteria)crit).getRight(), describe);
		}
		else if(crit instanceof NotCriteria)
		{
			return isLinkedEntityCriteria((Criteria)((NotCriteria)crit).getOperand(), describe);
		}
		else if (crit instanceof Comparison) {
			Comparison cmp = (Comparison) crit;

			if (cmp.getOperator() == Operator.EQUAL) {
				String resolvedEntityName = SchemaUtil.resolveFieldName(tooling, describe, cmp.getColumnName());
				return StringUtil.equalsValue(resolvedEntityName, "LinkedEntityId");
			}
		}
		return false;
	}

	/**
	 *  check the given criteria node structure for IN subqueries, this is SOQL limitation
	 *   it can be in the first level, or in compound.criteria, or Not(first level compound/IN)
	 *
	 * @param crit  Criteria to check for In subqueries
	 * @return true if either left or right node has criteria.In.subquery, else false
	 */
	private boolean hasInSubquery(Criteria crit){
		// Looks through compounds and NOTs and is true when some comparison uses Operator.IN with
		// a SubqueryExpression on the right; other node types give false.
		if (crit == null)
		return false;
		if (crit instanceof CompoundCriteria)
		return hasInSubquery((Criteria)((CompoundCriteria)crit).getLeft()) || hasInSubquery((Criteria)((CompoundCriteria)crit).getRight());
		else if (crit instanceof NotCriteria)
		return hasInSubquery((Criteria)((NotCriteria)crit).getOperand());
		else if (crit instanceof Comparison) {
			Comparison cmp = (Comparison) crit;
			return ((cmp.getRightExpression() instanceof SubqueryExpression) && (cmp.getOperator() == Operator.IN));
		}
		else
		return false;
	}

	private boolean hasOrLogic(Criteria crit)
	{
		// Finds Or logic on compound nodes at any depth, but it stops at NOT nodes and
		// comparisons, which return false.
		if(crit instanceof CompoundCriteria)
		{
			if(((CompoundCriteria)crit).getLogic() == LogicOp.Or)
			{
				return true;
			}
			else
			{
				return hasOrLogic((Criteria)((CompoundCriteria)crit).getLeft()) || hasOrLogic((Criteria)((CompoundCriteria)crit).getRight());
			}
		}
		return false;
	}

	/**
	 * Form a simple comparison ...
	 *
	 * @param cmp Simple Comparison Node
	 * @param string
	 * @param invert
	 * @throws FunctionException
	 */
	private void appendComparison(Comparison cmp, StringBuilder string, boolean invert) throws FunctionException
	{
		// Left Expression
		if(cmp == null)
		{
			return;
		}

		// The column starts as the comparison's column name. One of three branches may then
		// rewrite it: simple aggregate, plain field, or a grouping resolver.
		String column = cmp.getColumnName();
		FieldRef ref = null;
		ObjectDescribe describe = null;
		boolean isFormula = false;
		boolean operatorValid = true;
		String functionName = null;

		Expression expr  = cmp.getLeftExpression();
		// A function on the left is rendered by aggregateWriter. Only a simple aggregate keeps it
		// as the column and marks isFormula; anything else invalidates the comparison, which is
		// reported at the end.
		if(expr instanceof FunctionExpression)
		{
			StringBuilder columnBuilder = new StringBuilder();
			aggregateWriter.write(columnBuilder, (FunctionExpression)expr);
			if(ErrorReporter.isSimpleAggregate((FunctionExpression)expr))
			{
				functionName = ((FunctionExpression)expr).getFunctionName();
				column = columnBuilder.toString();
				isFormula = true;
			}
			else
			{
				// Not a simple aggregate is invalid in criteria nodes
				operatorValid = false;
			}
		}
		else if(!(fieldResolver instanceof GroupingResolver))
		{
			// Plain field path: filterability is checked on the describe of the alias-prefixed
			// entity.
			column = cmp.getColumnName();
			String entityAlias = "";
			if(cmp.getLeftExpression() instanceof FieldExpression)
			{
				entityAlias = ((FieldExpression) cmp.getLeftExpression()).getTableAlias();
			}

			// A FunctionException from the describe or field lookup is swallowed, leaving column
			// and describe as they were when it occurred.
			try
			{
				describe  = SchemaLookup.getDescribe(session, StringUtil.concatPath(entityAlias, entityName));
				Column fdc = SchemaLookup.getField(column, describe);
				boolean isFilterable =  StringUtil.parseBoolean((fdc.getAttribute("filterable")), false);
				// Pseudo columns count as filterable
				if (!isFilterable) {
					// A column that is not marked filterable still counts as filterable when it is
					// a pseudo column.
					isFilterable = StringUtil.parseBoolean(fdc.getAttribute("IsPseudoColumn"), false);
				}
				if(!StringUtil.isEmpty(fdc.getAttribute("polymorphicnamepointing")))
				{
					// A field with a polymorphic name pointer is filtered by its type, so the
					// column becomes "<pointer>.Type".
					column = fdc.getAttribute("polymorphicnamepointing") + ".Type";
				}

				if(isFilterable && (StringUtil.equalsValue(entityName, "PickListValues") || (StringUtil.equalsValue(entityName, "JobRecordResultsV2"))))
				{
					// For these two entities only "=" stays filterable.
					isFilterable = cmp.getOperator() == Operator.EQUAL;
				}


				if(isFilterable && StringUtil.parseBoolean(session.getOption("AggregateCompoundFields"), false))
				{
					// With AggregateCompoundFields on, a field that has an aggregate name is
					// treated as not filterable.
					isFilterable = StringUtil.isEmpty(SchemaUtil.getAggregateName(fdc));
				}

				// True only while the column still equals the described field name, so a column
				// rewritten to its .Type path skips the check below.
				boolean noField = StringUtil.equalsValue(fdc.getName(), column);

				if(noField && !isFilterable)
				{
					if(!strict)
					{
						// With strict false this throws QueryException. With strict true the node
						// goes to errors, hasUnfilterable is set and nothing is written.
						throw new QueryException("Column is not filterable.");
					}
					errors.add(cmp);
					hasUnfilterable = true;
					return;
				}
			}
			catch(FunctionException ignored)
			{
			}
		}
		else
		{
			// Aggregate Query goes here
			ref = fieldResolver.resolve((ResultRow) cmp.getLeftExpression());
			String t = ref.entityName;
			column = ref.path;
			describe = SchemaLookup.getDescribe(session, t);
			try
			{
				Column fdc = describe.getColumn(cmp.getColumnName());
				if (fdc != null && !StringUtil.isEmpty(fdc.getAttribute("polymorphicnamepointing")))
				{
					// Only the last path segment is replaced. Path "a.b.WhoId" with pointer "Who"
					// builds "a." then "a.b." and finally "a.b.Who.Type", while a one-segment path
					// becomes "Who.Type".
					String [] pathToken = StringUtil.split(column, ".");
					if(pathToken.length > 1)
					{
						column = "";
						for(int i= 0; i< pathToken.length; i++)
						{
							if(i == pathToken.length -1)
							{
								column += fdc.getAttribute("polymorphicnamepointing") + ".Type";
							}
							else
							{
								column += pathToken[i] + ".";
							}
						}
					}
					else if(pathToken.length == 1)
					{
						column = fdc.getAttribute("polymorphicnamepointing") + ".Type";
					}
				}
			}catch(FunctionException ignored)
			{
			}
		}

		String compareOp = cmp.getOperatorText();
		// An inverted comparison takes the negated operator, as in "(Name != 'a')".
		if(invert && isComparisonOperator(compareOp))
		{
			// Only comparison operators are negated here. LIKE, IN and IS consult invert further
			// down.
			compareOp = cmp.getOperator().negated().getText();
		}
		if(StringUtil.equalsValue(column, "description") || (ref != null && StringUtil.equalsValue(ref.fieldName, "description")))
		{
			// Description columns are never filtered: the comparison is skipped and then reported.
			operatorValid = false;
		}
		else if(compareOp.equals("LIKE"))
		{
			// The right side of LIKE is read as a Literal. A pattern holding a bracket range such
			// as "[0-9]" or "[a-z]", a LIKE on id, or a LIKE on a reference-typed field
			// invalidates the comparison.
			String likePattern = ((Literal)cmp.getRightExpression()).getText();
			Matcher matcher = Pattern.compile("^.*\\[(\\d+-\\d+|[A-Z]-[A-Z])].*$", Pattern.CASE_INSENSITIVE).matcher(likePattern);
			boolean isSquareBracketPattern = matcher.matches();
			if(StringUtil.equalsValue(column, "id") || isSquareBracketPattern)
			{
				operatorValid = false;
			}
			else if(describe != null)
			{
				Column field=describe.findColumn(column, null);
				if(field!=null)
				{
					// Only applies if field is not a reference (e.g. OwnerId)
					operatorValid = !"reference".equals(field.getAttribute("sf_type"));
				}
			}
		}
		if(ErrorReporter.isViewEntity(this.entityName))
		{
			// Views accept only "=", and only on TableName or RecordTypeId; anything else is
			// reported and skipped.
			if(!compareOp.equals("="))
			{
				ErrorReporter.report(errors, cmp, "300", "Only '=' is supported for this view.", strict);
				return;
			}
			if(!StringUtil.equalsValue(column, "TableName") && !StringUtil.equalsValue(column, "RecordTypeId"))
			{
				ErrorReporter.report(errors, cmp, "300", "You can only filter with TableName.", strict);
				return;
			}
		}

		// DO NOT set field to SOQL criteria if it is invalid
		if(!operatorValid)
		{
			// Any appends to an invalid comparison go to a throwaway builder, so the caller's text
			// is left unchanged.
			string = new StringBuilder();
		}
		// FilterScope is taken out of the SOQL only when the entity has no real FilterScope
		// column, and nothing is written for it, not even parentheses.
		if(compareOp.equals("=") && StringUtil.equalsValue(column, "FilterScope") && describe != null && describe.getColumnIndex(column, column) == -1)
		{
			// FilterScope criteria is kept aside instead of being passed to SOQL.
			if(cmp.getRightExpression() instanceof Literal)
			{
				filterScope = ((Literal)cmp.getRightExpression()).getText();
			}
			return;
		}

		if(operatorValid)
		{
			// A comparison left to the client below takes back what it wrote.
			int written = string.length();
			string.append("(");
			if(compareOp.equals("LIKE") && invert)
			{
				// An inverted LIKE gives "(NOT field LIKE value)".
				string.append("NOT ");
			}

			// An IN under NOT is written as NOT IN.
			if(compareOp.equals("IN") && invert || compareOp.equals("NOT IN"))
			{
				compareOp = "NOT IN";
			}

			// Look up the field name to write
			String fieldName = SchemaUtil.qualifyField(tooling, session, entityName, column);

			string.append(fieldName);
			// Concatenate the operator
			if(compareOp.equals("IS"))
			{
				// NOT (x IS NULL) is written as "(x != null )", and NOT (x IS NOT NULL) as "(x =
				// null )".
				if(!invert)
				{
					string.append(" = null ");
				}
				else
				{
					string.append(" != null ");
				}
			}
			else if (compareOp.equals("IS NOT")) {
				if (invert) {
					string.append(" = null ");
				}
				else {
					string.append(" != null ");
				}
			} else {
				// Concatenate the right expression (considering its data type)
				String datatype = "string";
				String compareFieldValue = null;
				boolean multiClause = false;
				boolean isSubquery = false;
				Column fdcLocal = null;

				if(isFormula && !StringUtil.equalsValue(functionName, "tolabel"))
				{
					datatype = "number";
				}

				if (isComparisonOperator(compareOp)) {
					// A column on both sides, or a null right value, is reported and the text
					// appended so far is rolled back.
					if (cmp.getLeftExpression() instanceof FieldExpression && cmp.getRightExpression() instanceof FieldExpression) {
						ErrorReporter.report(errors, cmp, "300", "Filtering using operators `=, !=, <, >, <=, >=, <>` does not work when both operands are columns.", strict);
						string.setLength(written);
						return;
					}
					if (cmp.getRightExpression().getValue().getDataType() == DataType.NULL) {
						ErrorReporter.report(errors, cmp, "300", "Filtering using operators `=, !=, <, >, <=, >=, <>` with null is not supported properly in SOQL query.", strict);
						string.setLength(written);
						return;
					}
				}

				if(!isFormula)
				{
					String searchField = column;
					if (ref != null)
					{
						searchField = ref.fieldName;
					}
					if (describe != null)
					{
						Column field=describe.findColumn(searchField, null);
						if(field!=null && field.getName() != null)
						{
							fdcLocal = field;
							// The int_dstype attribute, lower-cased, picks how the value is
							// formatted; grouping queries look up the resolved fieldName instead
							// of the path.
							String tmp = SchemaUtil.getAttribute(field, "int_dstype");
							if(tmp != null)
							{
								datatype = tmp.toLowerCase();
							}
						}

					}
					datatype = datatype.toLowerCase();
					try
					{
						Expression e = cmp.getRightExpression();
						// A subquery on the right is written as "(SELECT list FROM entity WHERE
						// ...)" using QueryStatementWrapper, with "=" forced to IN. isSubquery
						// then keeps the text away from quoting and list building.
						if(e instanceof SubqueryExpression)
						{
							RowSource innerSubquery = ((SubqueryExpression)e).getQuery();
							if(innerSubquery instanceof SelectQuery)
							{
								QueryStatementWrapper wrapper = new QueryStatementWrapper(session, innerSubquery, strict);
								String where = wrapper.getWhereClause();
								compareFieldValue = "(SELECT " + wrapper.getSelectList() +
								" FROM " + SchemaUtil.resolveEntityName(tooling, session, innerSubquery.getEntityName());

								if(where != null && !where.equals(""))
								{
									compareFieldValue += " WHERE " + where;
								}
								compareFieldValue += ")";
								// force position operator -> "IN" !
								if(StringUtil.equalsValue(compareOp, "="))
								{
									compareOp = "IN";
								}
								datatype="string";
								isSubquery = true;
							}
						}
						if (compareFieldValue == null)
						{
							// Date and datetime values skip the session formatter, time values go
							// through SchemaUtil.formatTime, and everything else uses the
							// formatter's text format.
							if(datatype.endsWith("datetime") || datatype.endsWith("date"))
							{
								compareFieldValue = cmp.getRightExpression().getValue().toText("", false).trim();
							}
							else if(datatype.endsWith("time"))
							{
								compareFieldValue = SchemaUtil.formatTime(cmp.getRightExpression().getValue().toText(""));
							}
							else
							{
								Strings formatter = session.getFormatter();
								compareFieldValue = cmp.getRightExpression().getValue().toText("", formatter.getTextFormat()).trim();
								if (datatype.endsWith("double"))
								{
									// Normalize the number to a plain string form.
									double d = (Double)formatter.parse(compareFieldValue, Types.DOUBLE, -1);
									compareFieldValue = StringUtil.formatDouble(d);

									// Custom fields need double values with a '.'
									if(fdcLocal != null) {
										// When a double on a field whose name ends in __c formats
										// without a '.', such as "5", it becomes "5.0".
										if(StringUtil.concatPath(SchemaUtil.getFieldName(fdcLocal), fdcLocal.getName()).endsWith("__c") && !compareFieldValue.contains(".")) {
											compareFieldValue += ".0";
										}
									}
								}
							}
						}

					}
					catch(Exception e)
					{
						// Any formatting failure is rethrown as a FunctionException rather than
						// reported.
						throw new FunctionException("", ErrorMessages.of(e));
					}
					// Builds the value list for IN or NOT IN. Non-date values are joined with
					// commas in parentheses, numbers bare and other values through
					// ErrorReporter.quoteValue, so numbers 1 and 2 give "(1,2)". Date values
					// instead become field equality terms built by appendInValue.
					if ((StringUtil.equalsValue(compareOp, "IN") || StringUtil.equalsValue(compareOp, "NOT IN")) && !isSubquery)
					{
						multiClause = true;
						boolean isDate = datatype.endsWith("datetime") || datatype.endsWith("date");
						boolean negative = StringUtil.equalsValue(compareOp, "NOT IN");
						StringBuilder appendString = new StringBuilder();

						StringBuffer clause = new StringBuffer();
						String localValue = null;
						if (!isDate)
						{
							appendString.append("(");
						}
						try
						{
							if(cmp.getRightExpression() instanceof ListValue){
								ListValue listValue = (ListValue) cmp.getRightExpression();
								for(Expression expression : listValue.getItems()){
									localValue = expression.getValue().toText("");
									if(isDate){
										appendInValue(clause, datatype, localValue, negative, column);
									} else{
										if(clause.length() > 0){
											clause.append(",");
										}
											if(DataType.NUMBER == expression.getValue().getDataType()){
											clause.append(localValue);
										} else{
											clause.append(ErrorReporter.quoteValue(
												localValue, cmp.getOperator()));
										}
									}

								}
								appendString.append(clause.toString());
							} else {
								if(cmp.getRightExpression() instanceof FieldExpression){
									// A column on the right of IN is refused by this exception,
									// which the catch below wraps in a FunctionException.
									throw new QueryException("The right criteria is a general column which does not supported in this version.");
								}

								String inValue = cmp.getRightExpression().getValue().toText("");
								if(isDate)
								{
									appendInValue(clause, datatype, inValue, negative, column);
									appendString.append(clause);
								}
								else if(DataType.NUMBER == ((Literal)cmp.getRightExpression()).getValue().getDataType())
								{
									appendString.append(inValue);
								}
								else
								{
									appendString.append(ErrorReporter.quoteValue(inValue,
										cmp.getOperator()));
								}

							}

						
							if (isDate) {
								//do nothing
							}  else {
								appendString.append(")");
							}
							compareFieldValue = appendString.toString(); 
						} catch(Exception ex){
							throw new FunctionException("", ErrorMessages.of(ex));
						}
					}
				}
				else
				{
					try
					{
						// No conversion of the right expression is needed.
						compareFieldValue = cmp.getRightExpression().getValue().toText("", session.getFormatter().getTextFormat()).trim();
					}
					catch(Exception e)
					{
						throw new FunctionException("", ErrorMessages.of(e));
					}
				}


				//convert multipicklist
				//includes/excludes require parens around the value list
				if((compareOp.equals("IN") || compareOp.equals("NOT IN") || compareOp.equals("=") || compareOp.equals("!=")) && fdcLocal != null){
					// On multipicklist fields, IN and = become includes, while NOT IN and !=
					// become excludes; "<>" is left as it is.
					String fType = fdcLocal.getAttribute("sf_type");
					if(!StringUtil.isEmpty(fType) && fType.equals("multipicklist")){
						compareOp = (compareOp.equals("IN") || compareOp.equals("=")) ? "includes" : "excludes";
					}
				}

				// The operator is appended with single spaces around it, after the field name.
				string.append(" ").append(compareOp).append(" ");
				if(datatype.endsWith("string") || datatype.endsWith("id"))
				{
					// List and subquery values were built above and are written as they are. An
					// empty scalar becomes '' and any other value is quoted.
					if (multiClause || isSubquery)
					{
						//do nothing, the compareFieldValue was handled above.
					}
					else if(StringUtil.isEmpty(compareFieldValue))
					{
						compareFieldValue = "''";
					}
					else {
						compareFieldValue = ErrorReporter.quoteValue(compareFieldValue, cmp.getOperator());
					}
					String origOp = cmp.getOperatorText();
					// includes/excludes need a parenthesised list, so a single value V coming from
					// = or != becomes "(V)".
					if ((compareOp.equals("includes") || compareOp.equals("excludes")) && (origOp.equals("=") || origOp.equals("!="))) {
						// add parens if the original operator was =, != and the new function is includes/excludes.
						compareFieldValue = "(" + compareFieldValue + ")";
					}
					string.append(compareFieldValue);
				}
				else if(datatype.endsWith("datetime") || datatype.endsWith("date"))
				{
					// if multiClause, compareFieldValue has already been constructed.
					if(multiClause){
						// Date lists need no IN operator: everything after the last "(" is cut
						// away. "(CloseDate IN " becomes "(" and then receives "CloseDate = d1 OR
						// CloseDate = d2".
						string.replace(string.lastIndexOf("(") + 1, string.length(), "");
					} else{
						String formatted = "";
						try
						{
							// A date that fails to parse leaves the original text in place,
							// because formatted stays empty.
							DateTime dt = DateTime.parse(compareFieldValue, false, true);
							if(datatype.endsWith("datetime"))
							{
								formatted = dt.format("yyyy-MM-dd'T'HH:mm:sszzz");
							}
							else if(datatype.endsWith("date"))
							{
								formatted = dt.format("yyyy-MM-dd");
							}
						}
						catch(Exception ignored)
						{
						}
						if(!formatted.equals(""))
						{
							compareFieldValue = formatted;
						}
					}
					string.append(compareFieldValue);
				}
				else if(datatype.endsWith("boolean"))
				{
					// IN and NOT IN are not supported for boolean values
					if(multiClause)
					{
						// Boolean columns refuse IN lists by throwing, not by reporting.
						throw new FunctionException("SFSQL", "The IN and NOT IN operators are supported with only string and number columns.");
					}
					// Any text that StringUtil.parseBoolean reads as true gives "true"; everything
					// else, unparsable text included, gives "false".
					if(StringUtil.parseBoolean(compareFieldValue, false))
					{
						string.append("true");
					}
					else
					{
						string.append("false");
					}
				}
				else
				{
					// Numbers and any other types are written bare, without quotes.
					string.append(compareFieldValue);
				}
			}
			string.append(")");
		}
		if(!operatorValid)
		{
			// Invalid comparisons write nothing and are reported here, after the FilterScope and
			// view checks had their chance.
			ErrorReporter.report(errors, cmp, "Evaluation", "The specified criteria cannot be supported by SOQL.",strict);
		}
	}

	/**
	 * Adds one equality term per date value. IN joins the terms with " OR " using "=", and NOT IN
	 * joins them with " AND " using "!=". A value that cannot be parsed is used as given, and an
	 * empty value adds no term.
	 */
	private void appendInValue(StringBuffer clause, String datatype, String inValue, boolean negative, String field) {
		String formatted = "";
		try
		{
			DateTime dt = DateTime.parse(inValue, false, true);
			if(datatype.endsWith("datetime"))
			{
				formatted = dt.format("yyyy-MM-dd'T'HH:mm:sszzz");
			}
			else if(datatype.endsWith("date"))
			{
				formatted = dt.format("yyyy-MM-dd");
			}
		}
		catch(FunctionException ignored)
		{
		}
		if(!formatted.equals(""))
		{
			inValue = formatted;
		}

		if(!StringUtil.isEmpty(inValue))
		{
			if(clause.length() > 0)
			{
				clause.append(negative ? " AND " : " OR ");
			}
			clause.append(field).append(negative ? " != " : " = ").append(inValue);
		}
	}

	private static boolean isComparisonOperator(String compareOp) {
		// Only these seven operators count as comparisons for negation and for the both-columns
		// and null checks; LIKE, IN and IS are excluded.
		return compareOp.equals("=")
			|| compareOp.equals("!=")
			|| compareOp.equals("<>")
			|| compareOp.equals("<")
			|| compareOp.equals("<=")
			|| compareOp.equals(">")
			|| compareOp.equals(">=");
	}

	private boolean isNullIdCriteria(Comparison cmp) throws FunctionException
	{
		// SchemaLookup.matchInternalName fills res with the value or values of the comparison. The
		// criteria counts as null-id when any of them equals the fixed id constant.
		RecordLookup res = new RecordLookup();
		if(SchemaLookup.matchInternalName(cmp, new RecordLookup(), res, null, cmp.getOperator(), "other:internalname"))
		{
			if(res.getValues() != null && res.getValues().size() > 0)
			{
				Iterator <String> target = res.getValues().iterator();
				while(target.hasNext())
				{
					if("000000000000000AAA".equals(target.next()))
					{
						return true;
					}
				}
			}
			else if("000000000000000AAA".equals(res.getValue()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds a value only after buildQuery has met a matching FilterScope comparison; until then it
	 * returns null.
	 */
	public String getFilterScope()
	{
		return filterScope;
	}

	/**
	 * Gets the HAVING criteria from the input query.
	 *
	 * @return	SOQL Criteria
	 * @throws FunctionException
	 */
	public String buildHaving() throws FunctionException
	{
		StringBuilder string = new StringBuilder();
		// A null query or missing HAVING gives "". Otherwise isHaving=true sends every comparison
		// to appendAggregateHaving.
		if(query != null && query.getHaving() != null)
		{
			appendCriteriaWithPrefix(query.getHaving(), string, "", false, true);
		}

		return string.toString();
	}
}
