package app.script;

public final class ScriptEngine {
    public static int[] vars = new int[10];

    public static void init() {
        vars = new int[10];
    }
}
