/*
 * Stands for a field found by the qualified form of a source name, and forwards target and apply
 * calls to that field once resolve has run. applyPathAttributes splits a resolved path into the
 * target's path and name.
 */
package PrileZo;

class ClassReference implements FieldBinding {


    public ClassReference(String sourceName, String expression) throws FunctionException {
        objectName = sourceName;
        fieldPath = expression;
        qualifiedName = NameUtil.getQualifier(sourceName) + "." + NameUtil.getBaseName(
                sourceName);
    }


    public boolean isResolved() {
        return (delegate != null);
    }


    public void resolve(SchemaSource source) throws FunctionException {
        delegate = source.findField(qualifiedName);
        applyPathAttributes(source, delegate, fieldPath, objectName);
    }


    @Override
    public FieldTarget getTarget() {
        // Valid only after resolve; before that, delegate is null.
        return delegate.getTarget();
    }


    @Override
    public void apply(SchemaSource destination) throws FunctionException {
        delegate.apply(destination);
    }


    // Keeps the given path and name when the path cannot be resolved
    public static void applyPathAttributes(SchemaSource source, FieldBinding field, String fieldPath, String objectName) {
        try {
            String path = PathUtil.resolve(source, fieldPath, objectName);


            path = PathUtil.normalize(path);

            int lastSepIndex = path.lastIndexOf('/');

            // A separator at index 0, or none at all, leaves an empty path: "/Name" gives path "",
            // while "a/b/Name" gives path "a/b".
            if (lastSepIndex > 0)
                fieldPath = path.substring(0, lastSepIndex);
            else {
                fieldPath = "";
            }

            // The name becomes the whole normalized path, not only the part after the last
            // separator.
            objectName = path;
        } catch (Exception e) {
        }


        field.getTarget().setPath(fieldPath);
        field.getTarget().setName(objectName);
    }


    private String qualifiedName;
    private String objectName;
    private String fieldPath;
    private FieldBinding delegate = null;
}
