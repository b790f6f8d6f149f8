package PrileZo;

/** The [0] EXPLICIT content of a ContentInfo or bag: the structure it holds, by its type. */
class ExplicitContent {
    public Object object;
}
