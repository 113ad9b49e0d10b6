/**
 * Maps light and dark bartender names to resource ids; both Opt names reuse the non-Opt values.
 */
interface Constants {

    public static final int lightBartender = Resources._bartender;
    public static final int darkBartender = Resources._bartenderOpt;
    public static final int lightBartenderOpt = Constants.lightBartender;
    public static final int darkBartenderOpt = Constants.darkBartender;

}
