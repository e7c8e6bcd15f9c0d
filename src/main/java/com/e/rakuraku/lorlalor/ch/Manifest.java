/*
 * Holds the full name of this app's C2D_MESSAGE permission.
 */
package com.e.rakuraku.lorlalor.ch;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.e.rakuraku.lorlalor.ch.permission.C2D_MESSAGE";
    }
}
