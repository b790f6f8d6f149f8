/*
 * Binary operator node that combines two child expressions. Both evaluate overloads send their
 * operand Values through the static evaluateOperation, so constant folding and per-row evaluation
 * give the same results. A null operand makes the result null. CONCAT always joins text, and PLUS
 * joins text when both sides are STRING. Every other case parses both sides as doubles and yields
 * a DOUBLE Value. The operator and children are final, and clone shares the same child objects.
 */
package PrileZo;

public final class ArithmeticExpression extends Expression {
  
   public ArithmeticExpression(
      ArithmeticOperator operator,
      Expression left, Expression right)
   {
       this.operator = operator;
       this.left = left;
       this.right = right;
   }
   
   public ArithmeticOperator getOperator() {
       return operator;
   }
   
   /**
    * Any operator not listed here leaves opString as null, so callers get null rather than a
    * symbol.
    */
   public String getOperatorSymbol() {
       String opString = null;
       if( ArithmeticOperator.PLUS == operator )
       {
           opString = "+";
       }
       else if( ArithmeticOperator.MINUS == operator )
       {
           opString = "-";
       }
       else if( ArithmeticOperator.MULTIPLY == operator )
       {
           opString = "*";
       }
       else if( ArithmeticOperator.DIVIDE == operator )
       {
           opString = "/";
       }
       else if( ArithmeticOperator.MODULUS == operator )
       {
           opString = "%";
       }
       else if( ArithmeticOperator.CONCAT == operator )
       {
           opString = "||";
       }
       else if( ArithmeticOperator.BitwiseAND == operator )
       {
           opString = "&";
       }
       return opString;
   }
      
   @Override
   public boolean isConstant() {
       boolean bConstant = false;
       // A missing side makes the node non-constant, so evaluate() returns the null Value instead
       // of dereferencing null.
       if( null != left && null != right ) {
           bConstant = left.isConstant() && right.isConstant();
       }
       else {
           bConstant = false;
       }
       return bConstant;
   }
   
   public static Value evaluateOperation(
           ArithmeticOperator operator,
           Value leftArgument,
           Value rightArgument)
   {
       // A null result follows whether the operand is a Java null or a Value typed NULL, e.g. 5 +
       // NULL gives the null Value.
       if( leftArgument == null || DataType.NULL == leftArgument.getType() ||
           rightArgument == null || DataType.NULL == rightArgument.getType())
       {
           return Value.nullValue();
       }
       else {
           // Both operands are turned into text up front because the numeric branch below works by
           // parsing that text.
           String strLeftOperand = leftArgument.asString( null );
           String strRightOperand = rightArgument.asString( null );
           if( ArithmeticOperator.CONCAT == operator )
           {
               return new Value( DataType.STRING, strLeftOperand + strRightOperand );
           }
           else if( ArithmeticOperator.PLUS == operator &&
               DataType.STRING == leftArgument.getType() &&
               DataType.STRING == rightArgument.getType() )
           {
               // PLUS joins text only when both sides are STRING: "a" + "b" gives "ab", while
               // STRING "1" plus the number 2 takes the numeric branch and gives 3.0.
               return new Value( DataType.STRING, strLeftOperand + strRightOperand );
           }
           else {
               // Text that cannot be parsed counts as 0.0, through both the default argument and
               // the ignored exception, e.g. "abc" * 3 gives 0.0.
               double dblLeftOperand = 0.0;
               try {
                   dblLeftOperand = Strings.parseDouble( strLeftOperand, 0.0);
               }
               catch(Exception ignored) {
                   // no error handling required, set to zero
               }
               double dblRightOperand = 0.0;
               try {
                   dblRightOperand = Strings.parseDouble( strRightOperand, 0.0 );
               }
               catch(Exception ignored) {
                   // no error handling required, set to zero
               }

               double dblResult = 0.0;
               if( ArithmeticOperator.PLUS == operator )
               {
                   // Any operator without a branch below leaves dblResult at 0.0.
                   dblResult = dblLeftOperand + dblRightOperand;
               }
               else if( ArithmeticOperator.MINUS == operator )
               {
                   dblResult = dblLeftOperand - dblRightOperand;
               }
               else if( ArithmeticOperator.MODULUS == operator )
               {
                   // Plain Java double arithmetic applies, so division or modulus by zero yields
                   // Infinity or NaN rather than throwing, e.g. 7 % 0 gives NaN and 7 / 2 gives
                   // 3.5.
                   dblResult = dblLeftOperand % dblRightOperand;
               }
               else if( ArithmeticOperator.MULTIPLY == operator )
               {
                   dblResult = dblLeftOperand * dblRightOperand;
               }
               else if( ArithmeticOperator.DIVIDE == operator )
               {
                   dblResult = dblLeftOperand / dblRightOperand;
               }
               // The result is always typed as a SQL DOUBLE, even for whole-number inputs: 2 + 3
               // gives 5.0.
               return new Value( java.sql.Types.DOUBLE, Double.valueOf( dblResult), null );
           }
       }
   }
   
   @Override
   public Value evaluate() {
       Value rtnValue = Value.nullValue();
       // A non-constant node, such as one that reads a column, evaluates to the null Value here,
       // because only the context-and-frame overload can read row data.
       if( isConstant() ) {
           Value leftValue = left.evaluate();
           Value rightValue = right.evaluate();
           rtnValue = evaluateOperation( operator, leftValue, rightValue );
       }
       return rtnValue;
   }
   
   /**
    * The value over a row: the operation on the values of both sides. A constant side keeps its
    * kind; a column's text is STRING, a number NUMBER.
    */
   @Override
   public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
       return evaluateOperation( operator, Value.of( left, context, frame ), Value.of( right, context, frame ) ).getObject();
   }

   @Override
   public void collectFields(java.util.List<FieldExpression> fields) {
       // Fields are gathered left operand first, so the list keeps operand order.
       left.collectFields(fields);
       right.collectFields(fields);
   }

   public Expression getLeft() {
       return left;
   }
   
   public Expression getRight() {
       return right;
   }
   
   @Override
   public Object clone() {
       // The new node shares the same left and right objects rather than copying them.
       return new ArithmeticExpression( operator, left, right );
   }
   
   @Override
   protected void setChild(Expression e ) {
   }
   
   private final ArithmeticOperator operator;
   private final Expression left;
   private final Expression right;
}
