package com.evtetix.android.app.operadora.format;

/**
 * Operator identity: a nonzero code decides alone, and a zero code falls back to the name.
 */
public class OperatorKey {
    private final String name;
    private final int code;

    public OperatorKey(int operatorCode, String name) {
        this.code = operatorCode;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof OperatorKey) {
            OperatorKey t = (OperatorKey) o;
            // primero por codigo
            if ( code != 0 && code == t.getCode()) {
                result = true;
            }
            else if (code == t.getCode() && code == 0 && t.getCode() == 0) {
                // si codigo = 0 comparamos por nombre
                result = (name != null && name.equals(t.getName()));
            }
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }


    public String toString() {
        // For example, code 5 and name "X" give "5-X".
        return code + "-" + name;
    }

}
