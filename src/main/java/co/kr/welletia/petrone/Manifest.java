/*
 * Exposes one permission name string as a compile-time constant under a nested permission class.
 */
package co.kr.welletia.petrone;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.kr.welletia.petrone.permission.C2D_MESSAGE";
    }
}
