package PrileZo;

import java.util.ArrayList;

/**
 * The joins of a query that SOQL writes as relationships: the main table, the joins and their
 * kind.
 */
public class JoinDescriptor {
    protected final ArrayList<JoinInfo> joins = new ArrayList<JoinInfo>();
    protected String mainTable;
    protected JoinType joinType = JoinType.NONE;

    /** The object the joined query runs on; null when it is the main table. */
    public String getName() {
        return null;
    }

    public ArrayList<JoinInfo> getJoins() {
        return joins;
    }

    public int getJoinCount() {
        return joins.size();
    }

    public int getRelationshipCount() {
        return joins.size();
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public String getMainTable() {
        return mainTable;
    }

    public String getPrimaryTable() {
        return mainTable;
    }
}
