/*
 * Turns one SQL string into a statement object by recursive descent over tokens. The constructor
 * tokenizes the whole text first into kind/text arrays. The parse methods then move the shared
 * cursor pos through that list with peek, next, accept and expect. Conditions nest OR over AND
 * over NOT over single predicates, and expressions nest additive over multiplicative over unary
 * over primary terms. After a SELECT, or the selection of an UPDATE or DELETE, has been read, bind
 * strips table aliases from its column paths. Each '?' becomes a literal as soon as it is read, so
 * the parameter list must be in place before parseStatement runs.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the driver's SQL into statements. parseStatement has one branch per statement kind:
 * SELECT, GETDELETED, INSERT, UPSERT, UPDATE, DELETE, CREATE, ALTER and DROP TABLE, and EXEC.
 * Expressions are literals, '?' marks (the values of a prepared statement), column paths
 * (a.Name, Owner.Name), function calls, lists and subqueries; conditions use AND, OR, NOT (pushed
 * down onto the comparisons), IN, LIKE, BETWEEN, IS [NOT] NULL and the SOQL range literal
 * NEXT_N_YEARS:n.
 */
public class SqlParser {
    /**
     * Every word has a space on both sides, so looking up " WORD " matches whole keywords only.
     * For example, "OR" does not match inside "ORDER". parseAlias uses this list so that, in
     * "SELECT Name FROM t", FROM is not read as an alias of Name.
     */
    private static final String KEYWORDS = " SELECT FROM WHERE GROUP BY HAVING ORDER LIMIT OFFSET JOIN INNER LEFT RIGHT"
            + " FULL OUTER CROSS ON AS AND OR NOT IN LIKE IS NULL BETWEEN UNION ASC DESC NULLS DISTINCT TOP OVER PARTITION ";
    /**
     * The full text is kept for error messages and becomes the text of the parsed statement.
     */
    private final String sql;
    /**
     * Used only to build date range literals such as NEXT_N_YEARS:n.
     */
    private final ExecutionContext context;
    /** The values of the '?' marks, in order. */
    private ParameterList parameters = new ParameterList();
    /** The tokens: kind (w word, q quoted name, s string, n number, p punctuation, e end) and text. */
    private final List<String[]> tokens = new ArrayList<String[]>();
    /**
     * Index of the next unread token. The two end tokens at the tail keep peek and the pos + 1
     * look-aheads inside the list.
     */
    private int pos;

    /**
     * Tokenizing happens at construction, so an unterminated string or quoted name throws here,
     * before any parsing.
     */
    public SqlParser(String sql, ExecutionContext context) throws QueryException {
        this.sql = sql;
        this.context = context;
        tokenize();
    }

    /** The statement, each '?' in it standing for the value of its place in the list as a literal. */
    public static SqlStatement parse(String sql, ExecutionContext context, ParameterList parameters) throws QueryException {
        SqlParser parser = new SqlParser(sql, context);
        // This replaces the empty list made at construction. It must come before parseStatement,
        // because parsePrimary reads it on each '?'.
        parser.parameters = parameters;
        return parser.parseStatement();
    }

    /** A SELECT in SOQL, to send as it is. */
    public static SqlStatement parsePassthrough(String soql) {
        // No tokenizing or binding is done; the text is sent exactly as given.
        QuerySpecification q = new QuerySpecification();
        q.text = soql;
        q.passthrough = true;
        return q;
    }

    /** One statement, with an optional ';'. */
    public SqlStatement parseStatement() throws QueryException {
        SqlStatement statement;
        // is() compares words ignoring case, so "select" or "Select" also takes this branch.
        if (is("SELECT")) {
            statement = parseSelect();
        } else if (is("GETDELETED")) {
            statement = parseGetDeleted();
        } else if (is("INSERT")) {
            // change consumes the INSERT keyword, while the UPSERT branch below steps past its own
            // keyword and hands parseInsert an upsert statement with no table yet.
            statement = parseInsert(change("INSERT"));
        } else if (is("UPSERT")) {
            pos++;
            statement = parseInsert(new UpsertStatement((Table) null));
        } else if (is("UPDATE")) {
            statement = parseUpdate();
        } else if (is("DELETE")) {
            statement = parseDelete();
        } else if (is("CREATE")) {
            statement = parseCreateTable();
        } else if (is("ALTER")) {
            statement = parseAlterTable();
        } else if (is("DROP")) {
            statement = parseDropTable();
        } else if (is("EXEC") || is("EXECUTE")) {
            statement = parseExec();
        } else {
            throw error("The statement is not supported");
        }
        // Only one statement is read. After the optional ';' nothing but the end token may remain,
        // so "SELECT a FROM t x y" fails with Unexpected text near 'y'.
        accept(";");
        if (!peek()[0].equals("e")) throw error("Unexpected text");
        statement.text = sql;
        return statement;
    }

    QuerySpecification parseSelect() throws QueryException {
        expect("SELECT");
        QuerySpecification q = new QuerySpecification();
        // TOP takes a single primary (a number, a '?', or a parenthesised expression). A LIMIT
        // read later replaces it.
        q.distinct = accept("DISTINCT");
        if (accept("TOP")) q.limit = parsePrimary();
        do {
            q.columns.add(parseItem());
        } while (accept(","));
        expect("FROM");
        q.table = parseTable();
        // Joins are read until no join keyword follows. CROSS joins take no ON condition; all
        // other join types must have one.
        for (JoinType type = parseJoinType(); type != null; type = parseJoinType()) {
            TableAlias table = parseTable();
            Criteria on = null;
            if (type != JoinType.CROSS) {
                expect("ON");
                on = parseCondition();
            }
            q.joins.add(new JoinClause(type, table, on));
        }
        if (accept("WHERE")) q.where = parseCondition();
        if (accept("GROUP")) {
            expect("BY");
            do {
                q.groupBy.add(parseExpression());
            } while (accept(","));
        }
        if (accept("HAVING")) q.having = parseCondition();
        if (accept("ORDER")) parseOrderBy(q.orderBy);
        if (accept("LIMIT")) q.limit = parseExpression();
        if (accept("OFFSET")) q.offset = parseExpression();
        // Binding runs after every clause has been read, because a column path anywhere may use an
        // alias declared in FROM or a later JOIN.
        bind(q);
        return q;
    }

    /** GETDELETED FROM table [WHERE window]: the comparisons of the window, which the statement wrapper checks. */
    private GetDeletedStatement parseGetDeleted() throws QueryException {
        // GETDELETED takes only FROM and an optional WHERE, and its columns are not bound.
        expect("GETDELETED");
        expect("FROM");
        GetDeletedStatement s = new GetDeletedStatement();
        s.table = parseTable();
        if (accept("WHERE")) s.where = parseCondition();
        return s;
    }

    /** A statement of the kind (its keyword) that changes data or tables. */
    private ChangeStatement change(String kind) throws QueryException {
        expect(kind);
        ChangeStatement s = new ChangeStatement(null);
        s.statementType = kind;
        return s;
    }

    /** [INTO] table (column, ...) VALUES (value, ...): each value an item named by its column. */
    private ChangeStatement parseInsert(ChangeStatement s) throws QueryException {
        // INTO is optional, so "INSERT Account (Name) VALUES ('x')" is accepted; the same holds
        // for UPSERT.
        accept("INTO");
        s.table = parseTable();
        List<String> names = new ArrayList<String>();
        expect("(");
        do {
            names.add(path());
        } while (accept(","));
        expect(")");
        expect("VALUES");
        expect("(");
        // The column list fixes the number of values. For example, with (A, B) VALUES (1), the
        // second pass fails with ", is expected", and a third value fails at the closing ")".
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) expect(",");
            s.columns.add(new ResultRow(parseExpression(), names.get(i)));
        }
        expect(")");
        return s;
    }

    /** UPDATE table SET column = value, ... [WHERE ...] */
    private ChangeStatement parseUpdate() throws QueryException {
        ChangeStatement s = change("UPDATE");
        // The target of an UPDATE is a bare name with no alias; a qualified name keeps only its
        // last part.
        s.table = new TableAlias(tableName(), null);
        expect("SET");
        do {
            String name = path();
            expect("=");
            s.columns.add(new ResultRow(parseExpression(), name));
        } while (accept(","));
        return select(s);
    }

    /** DELETE [FROM] table [WHERE ...] */
    private ChangeStatement parseDelete() throws QueryException {
        ChangeStatement s = change("DELETE");
        accept("FROM");
        s.table = parseTable();
        return select(s);
    }

    /** The WHERE of UPDATE or DELETE, and their selection: SELECT Id FROM the table WHERE ... */
    private ChangeStatement select(ChangeStatement s) throws QueryException {
        // The selection shares the table and the WHERE object with the statement and is bound like
        // a SELECT, so it reads as SELECT Id FROM table WHERE ....
        if (accept("WHERE")) s.where = parseCondition();
        QuerySpecification q = new QuerySpecification();
        q.table = s.table;
        q.where = s.where;
        q.columns.add(new ColumnReference((String) null, "Id"));
        bind(q);
        s.selection = q;
        return s;
    }

    /** CREATE TABLE name (column type, ...) */
    private ChangeStatement parseCreateTable() throws QueryException {
        expect("CREATE");
        expect("TABLE");
        CreateTableStatement s = new CreateTableStatement(null);
        s.table = new TableAlias(tableName(), null);
        expect("(");
        do {
            s.getColumnDefinitions().add(parseColumnDefinition());
        } while (accept(","));
        expect(")");
        return s;
    }

    /** ALTER TABLE name ADD [COLUMN] column type, ... */
    private ChangeStatement parseAlterTable() throws QueryException {
        expect("ALTER");
        expect("TABLE");
        AlterTableStatement s = new AlterTableStatement(null);
        s.table = new TableAlias(tableName(), null);
        do {
            // Only the first definition must start with ADD. "ADD A int, B text" and "ADD A int,
            // ADD B text" are both accepted.
            if (!accept("ADD") && s.getAlterClause().getColumns().isEmpty()) expect("ADD");
            accept("COLUMN");
            s.getAlterClause().getColumns().add(parseColumnDefinition());
        } while (accept(","));
        return s;
    }

    private ChangeStatement parseDropTable() throws QueryException {
        ChangeStatement s = change("DROP");
        expect("TABLE");
        s.table = new TableAlias(tableName(), null);
        return s;
    }

    /** name type [(size[, scale])]; the constraints that follow (NOT NULL, PRIMARY KEY) are read and not kept. */
    private ColumnDefinition parseColumnDefinition() throws QueryException {
        String name = name();
        StringBuilder type = new StringBuilder(name());
        if (accept("(")) {
            // Size and scale are copied as raw token text. For example, DECIMAL(18, 2) becomes the
            // type "DECIMAL(18,2)".
            type.append('(').append(next()[1]);
            if (accept(",")) type.append(',').append(next()[1]);
            expect(")");
            type.append(')');
        }
        while (!is(",") && !is(")") && !peek()[0].equals("e")) pos++;
        return new ColumnDefinition(name, type.toString());
    }

    /** A table's name, its last part when qualified by catalog and schema. */
    private String tableName() throws QueryException {
        String name = name();
        while (accept(".")) name = name();
        return name;
    }

    /** A column, or a path through a relationship (Owner.Email). */
    private String path() throws QueryException {
        StringBuilder path = new StringBuilder(name());
        while (accept(".")) path.append('.').append(name());
        return path.toString();
    }

    /** EXEC Name(Param => value, ...), or EXEC Name Param = value, ...: a stored procedure's script and its inputs. */
    private ExecStatement parseExec() throws QueryException {
        // Skips the keyword, which may be EXEC or EXECUTE.
        next();
        ExecStatement exec = new ExecStatement(name());
        boolean parens = accept("(");
        while (!peek()[0].equals("e") && !is(")") && !is(";")) {
            String param = name();
            // "=>" is not one of the two-character tokens, so it arrives as '=' then '>'.
            // accept("=") takes the '=' and the next line drops the '>'. When no '=' is there, the
            // error reads "=> is expected".
            if (!accept("=")) expect("=>");
            accept(">");
            Expression value = parseExpression();
            // Only constants are allowed, because the value is stored as text through toText.
            if (!value.isConstant()) throw error("A constant value is expected");
            exec.addParameter(param, value.toText(null));
            // Without a comma the list ends here; with parentheses, a ')' must then follow.
            if (!accept(",")) break;
        }
        if (parens) expect(")");
        return exec;
    }

    /** Takes the table alias off the column paths that start with one; the rest are relationship paths. */
    private void bind(SelectQuery q) {
        // Gathers the column paths of the select list, join conditions, GROUP BY, ORDER BY, WHERE
        // and HAVING. LIMIT, OFFSET and subqueries are not part of this gathering.
        List<TableAlias> tables = AliasParser.getTables(q);
        List<FieldExpression> fields = new ArrayList<FieldExpression>();
        for (ResultRow item : q.columns) item.collectFields(fields);
        for (JoinClause j : q.joins) {
            if (j.getCondition() != null) j.getCondition().collectFields(fields);
        }
        for (Expression e : q.groupBy) e.collectFields(fields);
        for (SortItem s : q.orderBy) s.getExpression().collectFields(fields);
        if (q.where != null) q.where.collectFields(fields);
        if (q.having != null) q.having.collectFields(fields);
        for (FieldExpression f : fields) {
            String path = f.getColumnName();
            int dot = path.indexOf('.');
            // With exactly one table, an unqualified path belongs to the FROM table; with several,
            // it stays unbound unless its prefix names an alias.
            TableAlias table = tables.size() == 1 ? q.table : null;
            String qualifier = null;
            for (TableAlias t : tables) {
                // The part before the first dot is compared to each alias, ignoring case. With
                // alias a, "a.Name" binds to a as column "Name". "Owner.Name" matches no alias, so
                // it keeps the whole path as a relationship path.
                if (dot > 0 && t.getAlias().equalsIgnoreCase(path.substring(0, dot))) {
                    table = t;
                    qualifier = path.substring(0, dot);
                }
            }
            f.bind(table, qualifier, qualifier == null ? path : path.substring(dot + 1));
        }
    }

    private ResultRow parseItem() throws QueryException {
        if (accept("*")) return new ColumnReference((String) null, "*");
        Expression e = parseExpression();
        String alias = parseAlias();
        // A column keeps its own alias. Any other expression is wrapped under its alias, or else a
        // function's name (COUNT(Id) becomes "COUNT"), or else "Expr".
        if (e instanceof FieldExpression) {
            ((FieldExpression) e).setAlias(alias);
            return (FieldExpression) e;
        }
        return new ResultRow(e, alias != null ? alias : e instanceof FunctionExpression ? ((FunctionExpression) e).getFunctionName() : "Expr");
    }

    private String parseAlias() throws QueryException {
        if (accept("AS")) return name();
        String[] t = peek();
        // Because && binds tighter than ||, any quoted name is taken as an alias, but a bare word
        // only if it is not in KEYWORDS.
        return t[0].equals("q") || t[0].equals("w") && !KEYWORDS.contains(" " + t[1].toUpperCase() + " ") ? name() : null;
    }

    private TableAlias parseTable() throws QueryException {
        // A derived table must be named (AS is optional), and that name serves as both its table
        // name and its alias.
        if (accept("(")) {
            QuerySpecification sub = parseSelect();
            expect(")");
            accept("AS");
            String alias = name();
            TableAlias t = new TableAlias(alias, alias);
            t.setSubquery(sub);
            return t;
        }
        return new TableAlias(tableName(), parseAlias());
    }

    private JoinType parseJoinType() throws QueryException {
        if (accept("JOIN")) return JoinType.INNER;
        // Each type's enum name is matched as a keyword, ignoring case, and may be followed by
        // OUTER. A required JOIN must follow, so "LEFT OUTER JOIN" and "LEFT JOIN" both work.
        for (JoinType type : new JoinType[] { JoinType.INNER, JoinType.LEFT, JoinType.RIGHT, JoinType.FULL, JoinType.CROSS }) {
            if (accept(type.name())) {
                accept("OUTER");
                expect("JOIN");
                return type;
            }
        }
        return null;
    }

    public Criteria parseCondition() throws QueryException {
        Criteria c = parseAnd();
        while (accept("OR")) c = new LogicalCondition(c, LogicalOperator.Or, parseAnd());
        return c;
    }

    private Criteria parseAnd() throws QueryException {
        Criteria c = parseNot();
        while (accept("AND")) c = new LogicalCondition(c, LogicalOperator.And, parseNot());
        return c;
    }

    private Criteria parseNot() throws QueryException {
        // NOT may repeat: "NOT NOT a = 1" negates twice.
        if (accept("NOT")) return parseNot().negate();
        // A '(' can open either a grouped condition or an expression such as "(a + b) > 1". A
        // trial parse decides which.
        if (is("(") && isGroupedCondition()) {
            expect("(");
            Criteria c = parseCondition();
            expect(")");
            return c;
        }
        return parsePredicate();
    }

    /** True when the '(' here opens a condition rather than an expression. */
    private boolean isGroupedCondition() {
        int mark = pos;
        try {
            pos++;
            if (is("SELECT")) return false;
            // For "(a + b) > 1", the trial reads a + b, then finds ')' where a comparison is
            // needed and fails. The parenthesis is then left to parsePrimary.
            parseCondition();
            expect(")");
            return true;
        } catch (QueryException e) {
            return false;
        } finally {
            // The cursor is reset whether the trial succeeds or fails, so the check only looks
            // ahead.
            pos = mark;
        }
    }

    private Criteria parsePredicate() throws QueryException {
        Expression left = parseExpression();
        // A NOT written after the left side covers "a NOT IN", "a NOT LIKE" and "a NOT BETWEEN".
        // The IS branch requires that no NOT was read.
        boolean not = accept("NOT");
        if (accept("IN")) {
            expect("(");
            Expression right;
            if (is("SELECT")) {
                right = new SubqueryExpression(parseSelect());
            } else {
                List<Expression> items = new ArrayList<Expression>();
                do {
                    items.add(parseExpression());
                } while (accept(","));
                right = new ListValue(items);
            }
            expect(")");
            // The right side is a subquery when the list starts with SELECT; otherwise it is a
            // list of expressions.
            return new InCriteria(left, not ? Operator.NOT_IN : Operator.IN, right);
        }
        Criteria c;
        if (accept("LIKE")) {
            c = new Comparison(left, Operator.LIKE, parseExpression());
        } else if (accept("BETWEEN")) {
            Expression low = parseExpression();
            // expect consumes this AND before parseAnd can see it. So "x BETWEEN 1 AND 5 AND y =
            // 2" becomes x >= 1 AND x <= 5, followed by AND y = 2.
            expect("AND");
            c = new LogicalCondition(new Comparison(left, Operator.GREATER_EQUAL, low), LogicalOperator.And,
                    new Comparison((Expression) left.clone(), Operator.LESS_EQUAL, parseExpression()));
        } else if (!not && accept("IS")) {
            boolean isNot = accept("NOT");
            expect("NULL");
            // Returns at once: NOT before IS is refused above, and "IS NOT" is handled here.
            return new Comparison(left, isNot ? Operator.IS_NOT : Operator.IS, new Literal(DataType.NULL, null));
        } else {
            String text = peek()[1];
            // Only punctuation that Operator.fromText maps to an operator counts as a comparison.
            Operator op = peek()[0].equals("p") ? Operator.fromText(text) : null;
            if (not || op == null) throw error("A comparison is expected");
            pos++;
            // A word followed by ':' is a date range literal. For "CreatedDate > NEXT_N_YEARS:2",
            // create gets "NEXT_N_YEARS" and 2, and the range builds the comparison with left.
            if (peek()[0].equals("w") && tokens.get(pos + 1)[1].equals(":")) {
                String name = name();
                expect(":");
                DateRangeBase range = DateRangeBase.create(name, Integer.parseInt(next()[1]), context);
                if (range == null) throw error("Unknown date literal " + name);
                return range.compare(left, op);
            }
            Expression right = parseExpression();
            // When only the right side is a column, the sides are swapped and the operator
            // mirrored. For example, "5 < Amount" becomes Amount compared to 5 with the mirrored
            // operator.
            if (!(left instanceof FieldExpression) && right instanceof FieldExpression) {
                return new Comparison(right, op.mirrored(), left);
            }
            // The operator's text is kept as written, so "!=" and "<>" each keep their own
            // spelling.
            return new Comparison(left, op, text, right);
        }
        return not ? c.negate() : c;
    }

    public Expression parseExpression() throws QueryException {
        Expression e = parseTerm();
        while (is("+") || is("-") || is("||")) e = binary(next()[1], e, parseTerm());
        return e;
    }

    private Expression parseTerm() throws QueryException {
        Expression e = parseUnary();
        while (is("*") || is("/") || is("%")) e = binary(next()[1], e, parseUnary());
        return e;
    }

    /** Arithmetic: + - * / % and || (concatenation). */
    private Expression binary(String op, Expression left, Expression right) {
        // Anything other than + - * / % maps to CONCAT. From the two callers, only "||" reaches
        // that case.
        ArithmeticOperator operator = op.equals("+") ? ArithmeticOperator.PLUS : op.equals("-") ? ArithmeticOperator.MINUS
                : op.equals("*") ? ArithmeticOperator.MULTIPLY : op.equals("/") ? ArithmeticOperator.DIVIDE
                : op.equals("%") ? ArithmeticOperator.MODULUS : ArithmeticOperator.CONCAT;
        return new ArithmeticExpression(operator, left, right);
    }

    private Expression parseUnary() throws QueryException {
        // Only a '-' directly before a number is read here, and it is folded into a negative
        // literal: "-5" becomes the number text "-5".
        if (is("-") && tokens.get(pos + 1)[0].equals("n")) {
            pos++;
            return new Literal(DataType.NUMBER, "-" + next()[1]);
        }
        accept("+");
        return parsePrimary();
    }

    private Expression parsePrimary() throws QueryException {
        String[] t = peek();
        if (t[0].equals("n") || t[0].equals("s")) {
            pos++;
            return new Literal(t[0].equals("n") ? DataType.NUMBER : DataType.STRING, t[1]);
        }
        if (accept("(")) {
            Expression e = is("SELECT") ? new SubqueryExpression(parseSelect()) : parseExpression();
            expect(")");
            return e;
        }
        if (accept("NULL")) return new Literal(DataType.NULL, null);
        if (accept("?")) {
            // The third token field is the 0-based order of this mark. The second '?' has index 1
            // but is reported as parameter 2, and a missing or null value is an error.
            int index = Integer.parseInt(t[2]);
            Object value = index < parameters.size() ? parameters.get(index) : null;
            if (value == null) throw new QueryException("SQL", "No value is set for parameter " + (index + 1) + ". Statement: " + sql);
            return new Literal((Value) value);
        }
        // The literal's text is the keyword in lower case: "TRUE" becomes "true".
        if (is("TRUE") || is("FALSE")) return new Literal(DataType.BOOLEAN, next()[1].toLowerCase());
        String name = name();
        // Only a bare word followed by '(' is a function call; a quoted name followed by '(' is
        // not.
        if (t[0].equals("w") && accept("(")) {
            List<Expression> args = new ArrayList<Expression>();
            // This covers COUNT(DISTINCT x), COUNT(*) as a single "*" column argument, and empty
            // argument lists such as NOW().
            boolean distinct = accept("DISTINCT");
            if (accept("*")) {
                args.add(new ColumnReference((String) null, "*"));
            } else if (!is(")")) {
                do {
                    args.add(parseExpression());
                } while (accept(","));
            }
            expect(")");
            if (accept("OVER")) return parseOver(name, args);
            FunctionExpression f = new FunctionExpression(name, args);
            f.setDistinct(distinct);
            return f;
        }
        StringBuilder path = new StringBuilder(name);
        while (accept(".")) path.append('.').append(accept("*") ? "*" : name());
        // The column starts with no table; bind sets the table later when this expression is part
        // of a SELECT.
        return new ColumnReference((String) null, path.toString());
    }

    /** A window function's OVER ([PARTITION BY expressions] [ORDER BY items]). */
    private Expression parseOver(String name, List<Expression> args) throws QueryException {
        expect("(");
        List<Expression> partitionBy = new ArrayList<Expression>();
        List<SortItem> orderBy = new ArrayList<SortItem>();
        if (accept("PARTITION")) {
            expect("BY");
            do {
                partitionBy.add(parseExpression());
            } while (accept(","));
        }
        if (accept("ORDER")) parseOrderBy(orderBy);
        expect(")");
        return new ExpressionElement(name, args, partitionBy, orderBy);
    }

    /** BY expression [ASC|DESC] [NULLS FIRST|LAST], ... */
    private void parseOrderBy(List<SortItem> items) throws QueryException {
        expect("BY");
        do {
            Expression e = parseExpression();
            boolean descending = accept("DESC");
            if (!descending) accept("ASC");
            // After NULLS, either FIRST or LAST must follow; anything else fails with "LAST is
            // expected".
            String nulls = accept("NULLS") ? (accept("FIRST") ? "FIRST" : expectWord("LAST")) : null;
            items.add(new SortItem(e, descending, nulls));
        } while (accept(","));
    }

    private String name() throws QueryException {
        String[] t = peek();
        // Both bare words and quoted names count as names, so a keyword can be used as a name when
        // quoted.
        if (!t[0].equals("w") && !t[0].equals("q")) throw error("A name is expected");
        pos++;
        return t[1];
    }

    private String expectWord(String word) throws QueryException {
        expect(word);
        return word;
    }

    private String[] peek() {
        return tokens.get(pos);
    }

    private String[] next() {
        return tokens.get(pos++);
    }

    /** True when the next token is the keyword (any case) or the punctuation. */
    private boolean is(String text) {
        String[] t = peek();
        // Quoted names never match, so "SELECT" written in quotes stays a name and is not taken as
        // a keyword.
        return t[0].equals("w") ? t[1].equalsIgnoreCase(text) : t[0].equals("p") && t[1].equals(text);
    }

    private boolean accept(String text) {
        if (!is(text)) return false;
        pos++;
        return true;
    }

    private void expect(String text) throws QueryException {
        if (!accept(text)) throw error(text + " is expected");
    }

    private QueryException error(String message) {
        String[] t = peek();
        // The message points at the current token, or at the end of the statement, and always
        // quotes the full SQL.
        return new QueryException("SQL", message + (t[0].equals("e") ? " at the end of the statement." : " near '" + t[1] + "'.")
                + " Statement: " + sql);
    }

    private void tokenize() throws QueryException {
        int i = 0;
        // Counts '?' marks in order of appearance, so each mark knows its place in the parameter
        // list.
        int marks = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (sql.startsWith("--", i)) {
                // A line comment runs up to the newline, which is then skipped as whitespace; with
                // no newline it runs to the end.
                i = sql.indexOf('\n', i) < 0 ? n : sql.indexOf('\n', i);
            } else if (sql.startsWith("/*", i)) {
                i = sql.indexOf("*/", i) < 0 ? n : sql.indexOf("*/", i) + 2;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                // A doubled quote inside a string is read as one quote, so 'it''s' becomes it's.
                // The loop stops at a single quote or at the end.
                for (i++; i < n && (sql.charAt(i) != '\'' || i + 1 < n && sql.charAt(i + 1) == '\''); i++) {
                    if (sql.charAt(i) == '\'') i++;
                    b.append(sql.charAt(i));
                }
                // If the loop ran out of text before a closing quote, the string is unterminated.
                if (i++ >= n) throw new QueryException("SQL", "Unterminated string in: " + sql);
                tokens.add(new String[] { "s", b.toString() });
            } else if (c == '"' || c == '[' || c == '`') {
                // Names may be quoted with "", [] or backticks. The name ends at the first closing
                // character, and no escape inside is read.
                int end = sql.indexOf(c == '[' ? ']' : c, i + 1);
                if (end < 0) throw new QueryException("SQL", "Unterminated name in: " + sql);
                tokens.add(new String[] { "q", sql.substring(i + 1, end) });
                i = end + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) i++;
                // After an 'e' or 'E', the next character (a sign or digit) is skipped along with
                // it, then digits are read, so "1e+5" is one number token.
                if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                    for (i += 2; i < n && Character.isDigit(sql.charAt(i)); i++) {
                    }
                }
                tokens.add(new String[] { "n", sql.substring(start, i) });
            } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0)) i++;
                // Word characters are letters, digits, _, @, # and $, so "@p1" and "#tmp" are
                // single words.
                tokens.add(new String[] { "w", sql.substring(start, i) });
            } else {
                String two = sql.substring(i, Math.min(n, i + 2));
                // Only <=, >=, <>, != and || are read as two-character operators; every other
                // character becomes its own token.
                String op = two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||") ? two : String.valueOf(c);
                // a '?' carries its place among the statement's '?' marks
                tokens.add(op.equals("?") ? new String[] { "p", op, String.valueOf(marks++) } : new String[] { "p", op });
                i += op.length();
            }
        }
        // A second end token lets the pos + 1 look-aheads in parseUnary and parsePredicate stay in
        // range when pos is at the last real token.
        tokens.add(new String[] { "e", "" });
        tokens.add(new String[] { "e", "" });
    }
}
