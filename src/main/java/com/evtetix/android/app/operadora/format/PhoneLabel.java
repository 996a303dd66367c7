/*
 * A value pair used to match phone types. equals is true only for the same nonzero type, or for
 * type 0 on both sides with equal non-null labels. Labels are ignored whenever the type is
 * nonzero.
 */
package com.evtetix.android.app.operadora.format;

/**
 * A phone's type and label: a nonzero type decides alone, and type 0 (custom) falls back to the label.
 */
public class PhoneLabel {
    private final String label;
    private final int type;

    public PhoneLabel(int type, String label) {
        this.type = type;
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof PhoneLabel) {
            PhoneLabel other = (PhoneLabel) o;
            // primero por codigo
            if ( type != 0 && type == other.getType()) {
                result = true;
            }
            else if (type == other.getType() && type == 0 && other.getType() == 0) {
                // si codigo = 0 comparamos por nombre
                result = (label != null && label.equals(other.getLabel()));
            }
        }

        return result;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }


    public String toString() {
        // For example, type 5 and label "X" give "5-X".
        return type + "-" + label;
    }

}
