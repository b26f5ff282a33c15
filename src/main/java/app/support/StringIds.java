package app.support;

public abstract class StringIds {
    public static int stringA = 2131886108;
    public static int stringB = 2131886114;
    public static int stringC = 2131886139;
    public static int stringD = 2131886167;
    public static int stringE = 2131886168;
    public static int stringF = 2131886174;
    public static int stringG = 2131886176;
    public static int stringH = 2131886249;
    public static int stringI = 2131886250;
    public static int stringJ = 2131886254;
    public static int stringK = 2131886358;
    public static int stringL = 2131886386;
    public static int stringM = 2131886395;
}
