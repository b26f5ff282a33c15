package app.support;

public abstract class LayoutIds {
    public static int layoutA = 2131558567;
    public static int layoutB = 2131558569;
    public static int layoutC = 2131558572;
    public static int loadingDialogLayout = 2131558438;
    public static int layoutLowerA = 2131558428;
    public static int layoutLowerB = 2131558429;
    public static int layoutLowerC = 2131558430;
    public static int layoutLowerD = 2131558431;
    public static int layoutLowerE = 2131558432;
    public static int layoutLowerF = 2131558433;
    public static int layoutLowerG = 2131558434;
    public static int layoutLowerH = 2131558436;
    public static int layoutLowerJ = 2131558459;
    public static int layoutLowerK = 2131558460;
    public static int layoutLowerL = 2131558471;
    public static int layoutLowerM = 2131558472;
    public static int layoutLowerN = 2131558478;
    public static int layoutLowerO = 2131558484;
    public static int layoutLowerP = 2131558485;
    public static int layoutLowerQ = 2131558500;
    public static int layoutLowerR = 2131558501;
    public static int layoutLowerS = 2131558503;
    public static int layoutLowerT = 2131558504;
    public static int layoutLowerU = 2131558553;
    public static int layoutLowerV = 2131558556;
    public static int layoutLowerW = 2131558557;
    public static int layoutLowerX = 2131558563;
    public static int layoutLowerY = 2131558565;
    public static int layoutLowerZ = 2131558566;
}
