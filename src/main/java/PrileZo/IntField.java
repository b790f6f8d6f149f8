package PrileZo;

/** An INTEGER field that fits an int. */
class IntField {
    public int value;
}
