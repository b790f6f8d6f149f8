/*
 * Normalizes the WHERE and HAVING conditions of queries as a predicate rule in PredictTrue mode.
 * rewriteRule recurses into both sides of compound sources and runs a ConditionNormalizer over
 * each select's conditions. Any exception is added to errors instead of being thrown.
 */
package PrileZo;

import java.util.List;

final class RuleRewriter extends PredicateRule {
   public RuleRewriter(QueryContext context, List<Exception> errors) {
      super(PredicateMode.PredictTrue, context, errors);
   }

   @Override
   protected void processRule(QueryNode query) {
      try {
         rewriteRule((AbstractRowSource)query);
      } catch (Exception e) {
         this.errors.add(e);
      }
   }

   @Override
   protected boolean isRuleApplicable(QueryNode query) {
      return this.canProcess(query);
   }

   /**
    * Sources that are not compound are cast to SelectRowSource; any other type fails the cast, and
    * processRule records that failure in errors.
    */
   private static AbstractRowSource rewriteRule(AbstractRowSource source) throws Exception {
      if (source instanceof CompoundRowSource) {
         rewriteRule(((CompoundRowSource)source).getLeft());
         rewriteRule(((CompoundRowSource)source).getRight());
         return source;
      } else {
         SelectRowSource select = (SelectRowSource)source;
         // One normalizer serves both WHERE and HAVING; setCondition is called before each
         // getResult.
         ConditionNormalizer normalizer = new ConditionNormalizer();
         Condition where = select.getWhere();
         if (where != null) {
            normalizer.setCondition(where);
            select.setWhere((Condition)normalizer.getResult());
         }

         Condition having = select.getHaving();
         if (having != null) {
            normalizer.setCondition(having);
            select.setHaving((Condition)normalizer.getResult());
         }

         return select;
      }
   }
}
