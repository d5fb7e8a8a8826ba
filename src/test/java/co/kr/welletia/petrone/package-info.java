/**
 * Every test and the start runner use one Robolectric sandbox set-up (native graphics), so the app's JNI
 * libraries are loaded once per JVM.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package co.kr.welletia.petrone;

import org.robolectric.annotation.GraphicsMode;
