package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * The host's part: Robolectric has no EGL driver (the platform class loads its native library),
 * so under the tests the device's EGL answers as a display with no configs, and PdfAdapter keeps
 * its floor texture size.
 */
public abstract class EGLContext {

    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    public abstract GL getGL();
}
