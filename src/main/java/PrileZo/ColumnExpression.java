package PrileZo;

import java.util.List;

/**
 * A column of a select list as the operations see it: its result name, the column it reads and
 * the table it comes from. As a result column of the engine it also resolves its value, reads
 * it from a row (fetchValue) and gives its ResultSetMetaData entry (getResultColumn); a select
 * item of the parser answers those as a plain column reference does.
 */
public interface ColumnExpression extends ExpressionNode, ValueExpression {
    String getName();

    String getColumnName();

    String getTableAlias();

    TableAlias getTable();

    default String getAlias() {
        return null;
    }

    default ColumnExpression copy() throws Exception {
        return copyAt(getPosition(), getSelectTypeInfo());
    }

    default ColumnExpression copyAt(int position, SelectNode.Item.SelectType selectType) throws Exception {
        return this;
    }

    default boolean isSource(Object source) {
        return source == this;
    }

    default boolean containsSource(List<Object> sources) {
        return sources != null && sources.contains(this);
    }

    default boolean isDefined() {
        return false;
    }

    default ExpressionType getSource() {
        return null;
    }

    default void setParent(ExpressionNode parent) {
    }

    default void setTableRef(TableInfo table) {
    }

    default TableInfo getTableRef() {
        return getTable();
    }

    default String getDisplayName() {
        return getName();
    }

    default boolean hasSourceExpr() {
        return false;
    }

    default void applyHint(QueryHint hint) {
    }

    default void resolve(ResolveContext context) throws Exception {
    }

    default ValueExpression fetchValue(Row row) throws Exception {
        return null;
    }

    default ValueExpression lookupValue(Row row) throws Exception {
        return null;
    }

    default void setOrdinal(int ordinal) {
    }

    default int getOrdinal() {
        return -1;
    }

    default void setColumnIndex(int index) {
    }

    default int getColumnIndex() {
        return -1;
    }

    default int getParentIndex() {
        return -1;
    }

    default void replaceChild(TreeNode oldValue, TreeNode newValue) {
    }

    default List<TreeNode> getChildren() {
        return null;
    }

    default boolean matches(ExpressionNode node, ResolveContext context) throws Exception {
        return node == this;
    }

    default ValueExpression getLiteral() {
        return null;
    }

    default ExpressionType getTypeInfo() {
        return null;
    }

    default ExpressionNode[] asArray() {
        return new ExpressionNode[] { this };
    }

    default ColumnMetadata getResultColumn(int position, int flags) {
        return null;
    }

    default void bindMetadata(int ordinal, ColumnMetadata column) {
    }

    default boolean isPseudoColumn() {
        return false;
    }

    default void setPseudoColumn(boolean pseudoColumn) {
    }

    default boolean isStar() {
        return "*".equals(getColumnName());
    }

    default int getPosition() {
        return -1;
    }

    default SelectNode.Item.SelectType getSelectTypeInfo() {
        return null;
    }
}
