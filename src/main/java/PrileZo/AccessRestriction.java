/*
 * Holds an access restriction kind and its numeric limit, and normalizes the pair at construction
 * so later checks can rely on it. Only the RestrictedIn, EvaluativeIn and Vertical kinds keep a
 * limit; None and Ultimate keep -1.
 */
package PrileZo;

public class AccessRestriction {

    public static enum RestrictionType {None, RestrictedIn, EvaluativeIn, Ultimate,
        Vertical};


    private RestrictionType type = RestrictionType.None;


    /**
     * Stays -1 unless the type takes a limit; any stored limit is at least 1.
     */
    private int restrictionLimit = -1;


    public AccessRestriction(RestrictionType type, int value) {
        if (type == RestrictionType.RestrictedIn || type == RestrictionType.EvaluativeIn ||
                type == RestrictionType
                        .Vertical) {
            restrictionLimit = value;


            // Zero or negative values are raised to 1, so a value of -5 gives a limit of 1.
            if (restrictionLimit <= 0)
                restrictionLimit = 1;
        }


        // An evaluative restriction needs a limit of at least two
        if (type == RestrictionType.EvaluativeIn) {

            // For example, EvaluativeIn with value 1, or with 0 raised to 1, ends up as
            // RestrictedIn with limit 1.
            if (restrictionLimit < 2)
                type = RestrictionType.RestrictedIn;
        }


        this.type = type;
    }


    public boolean isRestricted() {
        return (type != RestrictionType.None);
    }


    public boolean isLimited() {
        return (type == RestrictionType.RestrictedIn || type == RestrictionType.EvaluativeIn);
    }


    public boolean isEvaluative() {
        return (type == RestrictionType.EvaluativeIn);
    }


    public boolean isVertical() {
        return (type == RestrictionType.Vertical);
    }


    public int getLimit() {
        return restrictionLimit;
    }


    @Override
    public boolean equals(Object other) {
        // Compares the normalized type and limit, so restrictions built from different raw values
        // can be equal.
        return (other instanceof AccessRestriction && ((AccessRestriction) other)
                .type == type && ((AccessRestriction) other)
                .restrictionLimit == restrictionLimit);
    }
}
