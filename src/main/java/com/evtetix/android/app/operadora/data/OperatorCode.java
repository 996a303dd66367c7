/*
 * Immutable code-and-name pair whose equality rests on the code alone.
 */
package com.evtetix.android.app.operadora.data;

public class OperatorCode {

    private final String code;

    private final String name;

    public OperatorCode(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // A null code makes this unequal to everything, itself included; names never take part.
        if (code == null) {
            return false;
        }
        return obj instanceof OperatorCode && code.equals(((OperatorCode) obj).getCode());
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
