package PrileZo;

/**
 * The operators of arithmetic: + - * / %, || (concatenation) and & (bitwise AND).
 */
public enum ArithmeticOperator {
    PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, CONCAT, BitwiseAND
}
