/*
 * Rewrites the WHERE of a query so that redundant IN-subquery terms become IS NOT NULL tests.
 * rewrite passes the WHERE and the query's table to simplifyCondition, which walks only down AND
 * nodes. It rebuilds an AND only when one of its operands came back as a different instance.
 * isRedundantIn decides whether a comparison qualifies, and sameKey checks that the subquery reads
 * the outer table. Nothing is replaced when the subquery filters, groups, limits, offsets, selects
 * a different column or reads another table.
 */
package PrileZo;

import java.util.List;

/**
 * Replaces "column IN (SELECT column FROM same table)" terms that are ANDed into a query's WHERE
 * by "column IS NOT NULL", which is what they still test: a NULL is IN nothing. The AND around a
 * replaced term is built again with the new term.
 */
public final class InClauseSimplifier extends RewriteRule {
   /**
    * next and errors are passed to RewriteRule unchanged.
    */
   public InClauseSimplifier(RewriteRule next, List<Exception> errors) {
      super(next, errors);
   }

   @Override
   public void rewrite(QueryNode query, QueryContext context) throws Exception {
      Condition where = query.getWhere();
      Condition simplified = this.simplifyCondition(where, query.getTable());
      // Unchanged subtrees come back as the same instance, so the WHERE is replaced only when
      // a term was actually replaced.
      if (simplified != where) {
         query.setWhere(simplified);
      }

   }

   /**
    * Returns the same instance when nothing below changed. OR and any other logical operator stop
    * the walk, so an IN under an OR is never replaced.
    */
   private Condition simplifyCondition(Condition condition, TableInfo table) {
      if (condition instanceof LogicalCondition) {
         LogicalCondition logical = (LogicalCondition)condition;
         if (logical.getOperator() != LogicalOperator.And) {
            return condition;
         }

         Expression left = logical.getLeft();
         Expression right = logical.getRight();
         Expression newLeft = left;
         Expression newRight = right;
         // Operands that are not Conditions are kept as they are.
         if (left instanceof Condition) {
            newLeft = this.simplifyCondition((Condition)left, table);
         }

         if (right instanceof Condition) {
            newRight = this.simplifyCondition((Condition)right, table);
         }

         boolean changed = false;
         if (newLeft != left) {
            changed = true;
         }

         if (newRight != right) {
            changed = true;
         }

         if (changed) {
            // A side that came back null is dropped, and the AND collapses to the other side; if
            // both sides are null, the whole term disappears.
            if (newLeft == null && newRight == null) {
               return null;
            }

            if (newLeft == null) {
               return (Condition)newRight;
            }

            if (newRight == null) {
               return (Condition)newLeft;
            }

            // Operator is reused from the original node, which is always And at this point.
            return new LogicalCondition(newLeft, logical.getOperator(), newRight);
         }
      } else if (condition instanceof ComparisonCondition && this.isRedundantIn((ComparisonCondition)condition, table)) {
         // For example, on table Account, "Id IN (SELECT Id FROM Account)" becomes "Id IS NOT
         // NULL".
         return new Comparison(((ComparisonCondition)condition).getLeft(), Operator.IS_NOT,
               new Literal(DataType.NULL, null));
      }

      return condition;
   }

   // True for "column IN (SELECT column FROM the same table)" without filtering, grouping, limit or offset.
   private boolean isRedundantIn(ComparisonCondition comparison, TableInfo table) {
      if (comparison != null && comparison.getOperator() == ComparisonOperator.IN) {
         if (comparison.getLeft() instanceof ColumnReference && comparison.getRight() instanceof SubqueryExpression) {
            ColumnReference column = (ColumnReference)comparison.getLeft();
            AbstractRowSource subquery = ((SubqueryExpression)comparison.getRight()).getQuery();
            if (subquery.getWhere() != null) {
               return false;
            } else if (subquery.getGroupBy() != null && subquery.getGroupBy().size() > 0) {
               return false;
            } else if (subquery.getLimit() != null) {
               return false;
            } else if (subquery.getOffset() != null) {
               return false;
            } else {
               ResultList columns = subquery.getColumns();
               if (columns != null && columns.size() == 1) {
                  // The outer column name must equal the name of the subquery's only result
                  // column. Any table qualifier on the column is not compared here; the tables are
                  // compared by sameKey.
                  if (!Strings.isEqual(column.getName(), ((ResultRow)columns.get(0)).getName())) {
                     return false;
                  } else {
                     return this.sameKey(table, subquery.getTable());
                  }
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * False when either table is null; otherwise catalog, schema and name must all match under
    * Strings.isEqual.
    */
   private boolean sameKey(TableInfo first, TableInfo second) {
      if (first != null && second != null) {
         if (!Strings.isEqual(first.getCatalog(), second.getCatalog())) {
            return false;
         } else if (!Strings.isEqual(first.getSchema(), second.getSchema())) {
            return false;
         } else {
            if (!Strings.isEqual(first.getName(), second.getName())) {
               return false;
            } else {
               return true;
            }
         }
      } else {
         return false;
      }
   }
}
