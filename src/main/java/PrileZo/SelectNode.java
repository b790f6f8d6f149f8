package PrileZo;

/**
 * A select list as the engine gives its rows: each item a result column.
 */
public class SelectNode {
    /** An item of the select list. */
    public static class Item {
        /** What kind of item a result column is copied as. */
        public enum SelectType {
        }
    }

    /**
     * A column of the rows of a query the engine ran (a subquery's, or the statement's own): it
     * reads the value at its position in a row and takes its names and type from the column it is
     * bound to.
     */
    public static class SubqueryColumn extends AbstractResultColumn {
        public SubqueryColumn(String name, String alias) {
            super(null, null, name, null, alias, null, null);
        }

        @Override
        protected AbstractResultColumn createInstance() {
            return new SubqueryColumn(getName(), getAlias());
        }

        @Override
        public String getColumnName() {
            return getName();
        }

        @Override
        public String getTableAlias() {
            return null;
        }

        @Override
        public TableAlias getTable() {
            return null;
        }

        @Override
        public EvalResult evaluate(DataRow row) throws Exception {
            return fetchValue((Row) row);
        }

        @Override
        public Column toColumn(int index, int column) {
            return (Column) getResultColumn(index, column);
        }
    }
}
