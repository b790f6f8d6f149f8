package PrileZo;

/**
 * The resolver of an aggregate query: its columns are named through the grouping.
 */
public class GroupingResolver extends FieldResolver {
    public GroupingResolver(SelectQuery query) {
        super(query);
    }
}
