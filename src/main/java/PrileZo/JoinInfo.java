package PrileZo;

import java.util.List;

/**
 * Describes one join's tables and keys. Join type and role both start as NONE until set.
 */
public class JoinInfo
{
    public String childTable;
    public String parentTable;

    public String sourceField;
    public String targetField;

    public String leftTable;

    public String leftKey;
    public String rightKey;

    public String childKey;

    public String alias;

    public boolean selected=false;

    // The relationship join as SOQL writes it: the objects on each side, the joined object and
    // the relationship name that reaches it.
    public String leftEntity;
    public String rightEntity;
    public String entityName;
    public String relationshipName;

    private JoinType joinType;
    private RelationRole role;

    // The join pushdown of the engine: whether a block of a joined table's keys is pushed into
    // the driving table's query, for which join types, the most keys one filter lists and the
    // function the keys are wrapped in (none).
    private boolean pushdownEnabled;
    private List<JoinType> pushdownJoinTypes;
    private int maxGroups = -1;



    public boolean isParentOfMain() {
        return role==RelationRole.PARENT_OF_MAIN;
    }

    public boolean isChildOfMain(){
        return role==RelationRole.CHILD_OF_MAIN;
    }

    public boolean isChildRelationship() {
        return isChildOfMain();
    }

    public boolean isSelfJoin() {
        return StringUtil.equalsIgnoreCase(leftEntity, rightEntity);
    }

    public boolean isRecursive() {
        return isSelfJoin() && isChildRelationship();
    }

    public boolean isMain() {
        return role==RelationRole.IS_MAIN;
    }

    public JoinType getJoinType() {
        return joinType;
    }


    public JoinInfo() {
        joinType=JoinType.NONE;
        role=RelationRole.NONE;
    }

    /**
     * True only for a LEFT join where parentTable equals leftTable and leftKey equals rightKey.
     * The comparisons ignore case.
     */
    public boolean isLeftJoin() {
        return joinType==JoinType.LEFT &&
                (StringUtil.equalsIgnoreCase(parentTable,leftTable) && StringUtil.equalsIgnoreCase(leftKey,rightKey));
    }

    /**
     * Ignores joinType: parent and child tables must match, and leftKey must match childKey,
     * ignoring case.
     */
    public boolean isReverseJoin() {
        return StringUtil.equalsIgnoreCase(parentTable,childTable) && StringUtil.equalsIgnoreCase(leftKey,childKey);
    }

    public void setJoinType(JoinType join_type) {
        this.joinType=join_type;
    }

    public void setRole(RelationRole role) {
        this.role=role;
    }


    public boolean isJoinMatch(){
        return isLeftJoin() || isReverseJoin();
    }

    /** Join pushdown settings: push the keys of a block of the joined table for these join types. */
    public JoinInfo(List<JoinType> pushdownJoinTypes) {
        this();
        this.pushdownEnabled = true;
        this.pushdownJoinTypes = pushdownJoinTypes;
    }

    public boolean isPushdownEnabled() {
        return pushdownEnabled;
    }

    public List<JoinType> getPushdownJoinTypes() {
        return pushdownJoinTypes;
    }

    /** The most key groups a pushed join filter lists (-1 for no limit). */
    public int getMaxGroups() {
        return maxGroups;
    }

    /** The function the keys of a pushed join filter are wrapped in; none. */
    public String getKeyFunction() {
        return null;
    }

    public static enum RelationRole{
        PARENT_OF_MAIN,
        CHILD_OF_MAIN,
        IS_MAIN,
        NONE;
    }

}
