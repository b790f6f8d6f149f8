package PrileZo;

/**
 * A piece of SQL written with standard quoting (names in double quotes, strings in single
 * quotes), before a database's SqlIdentifier puts it in that database's form.
 */
class SqlFragment {
    private final String content;

    public SqlFragment(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
