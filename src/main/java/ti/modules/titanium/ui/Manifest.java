/*
 * Exposes one permission name as a string constant under a nested holder class.
 */
package ti.modules.titanium.ui;

public final class Manifest {
    public static final class permission {
        /**
         * Being a compile-time constant, this value is inlined into classes that reference it.
         */
        public static final String C2D_MESSAGE = "com.example.photoapp.permission.C2D_MESSAGE";
    }
}
