/*
 * Opens the default EGL display, lists configs that support window surfaces, and records which
 * RGB565, RGB888 and RGBA8888 colour layouts exist, each with the largest depth buffer from 24,
 * 16, 8 or 0 that a config offers. findBestConfig drives this through chooseConfigs,
 * chooseConfigsFromSpec and hasMatchingConfig. It stores the answer in configInfo, so later calls
 * return the cached object without touching EGL. The display is terminated before returning, and
 * only booleans and depth sizes are kept.
 */
package com.ralbenex.mp;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser {
    /**
     * Null until the first findBestConfig call; after that it is the cached result that every
     * later call returns.
     */
    public ChosenConfig configInfo;

    /**
     * A has flag tells whether the format was found. Its depth field is meaningful only when the
     * flag is true. When the flag is false the depth ends at 0, the last value tried.
     */
    public class ChosenConfig {
        public boolean has565;
        public boolean has888;
        public boolean has8888;
        public int depth565;
        public int depth888;
        public int depth8888;

        public ChosenConfig() {
            has565   = false;
            has888   = false;
            has8888  = false;
            depth565 = 0;
            depth888 = 0;
            depth8888 = 0;
        }
    }

    /* window surface, renderable type 1, config caveat none */
    public static int[] primaryConfigSpec = {
             EGL10.EGL_SURFACE_TYPE,
             EGL10.EGL_WINDOW_BIT,
             EGL10.EGL_RENDERABLE_TYPE,
             1,
             EGL10.EGL_CONFIG_CAVEAT,
             EGL10.EGL_NONE,
             EGL10.EGL_NONE
    };

    /**
     * The same as the primary spec without the caveat pair, so configs that carry a caveat also
     * qualify.
     */
    public static int[] fallbackConfigSpec = {
             EGL10.EGL_SURFACE_TYPE,
             EGL10.EGL_WINDOW_BIT,
             EGL10.EGL_RENDERABLE_TYPE,
             1,
             EGL10.EGL_NONE
    };

    /**
     * Uses the usual two-call pattern: the first call, with a null array, only fills num with the
     * match count, then the array is sized to that count and filled. A zero count throws
     * IllegalArgumentException, and an EGL failure throws RuntimeException.
     */
    public static EGLConfig[] chooseConfigsFromSpec(EGL10 egl, EGLDisplay display, int[] configSpec) {
        int[] num = new int[1];
        if (!egl.eglChooseConfig(display, configSpec, null, 0, num)) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        int numConfigs = num[0];

        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match config spec.");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, num)) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        return configs;
    }

    /**
     * Any throwable from the primary spec, including no matches, triggers the fallback. Exceptions
     * from the fallback reach the caller.
     */
    public static EGLConfig[] chooseConfigs(EGL10 egl, EGLDisplay display) {
        try {
            return chooseConfigsFromSpec(egl, display, primaryConfigSpec);
        } catch (Throwable e) {
            return chooseConfigsFromSpec(egl, display, fallbackConfigSpec);
        }
    }

    /**
     * With a default of 0, a failed query reads as a zero-bit channel or buffer.
     */
    public final int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        int[] value = new int[1];
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return value[0];
        }

        return defaultValue;
    }

    /**
     * Depth and stencil are minimums, while the colour and alpha sizes must match exactly. For
     * example, 8,8,8,0 with depth 16 accepts a config with R8 G8 B8 A0 and a 24-bit depth, but
     * rejects one with alpha 8. The loop stops at the first config that matches.
     */
    public boolean hasMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, int r, int g, int b, int a, int depth, int stencil) {
        for (EGLConfig config : configs) {
            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

            if ((d < depth) || (s < stencil)) {
                continue;
            }

            int _r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            int _g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            int _b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            int _a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
            if ((_r == r) && (_g == g) && (_b == b) && (_a == a)) {
                return true;
            }
        }

        return false;
    }

    public ChosenConfig findBestConfig() {
        if (configInfo != null) {
            return configInfo;
        }

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }

        if (!egl.eglInitialize(display, new int[2])) {
            throw new RuntimeException("eglInitialize failed");
        }

        // Throws if neither the primary nor the fallback spec matches, before configInfo is
        // assigned.
        EGLConfig[] configs = chooseConfigs(egl, display);

        // Each format is probed with depth 24, then 16, 8 and 0, stopping at the first hit.
        // Because the depth is a minimum, the step with 0 accepts any config whose colour sizes
        // match exactly.
        configInfo = new ChosenConfig();

        /* 16-bit mode */
        configInfo.depth565 = 24;
        configInfo.has565 = hasMatchingConfig(egl, display, configs,
                                 5, 6, 5, 0,
                                 configInfo.depth565, 0);

        if (!configInfo.has565) {
            configInfo.depth565 = 16;
            configInfo.has565 = hasMatchingConfig(egl, display, configs,
                                     5, 6, 5, 0,
                                     configInfo.depth565, 0);
        }

        if (!configInfo.has565) {
            configInfo.depth565 = 8;
            configInfo.has565 = hasMatchingConfig(egl, display, configs,
                                     5, 6, 5, 0,
                                     configInfo.depth565, 0);
        }

        if (!configInfo.has565) {
            configInfo.depth565 = 0;
            configInfo.has565 = hasMatchingConfig(egl, display, configs,
                                     5, 6, 5, 0,
                                     configInfo.depth565, 0);
        }

        /* 24-bit mode */
        configInfo.depth888 = 24;
        // Same ladder for 8-8-8 with no alpha.
        configInfo.has888 = hasMatchingConfig(egl, display, configs,
                                 8, 8, 8, 0,
                                 configInfo.depth888, 0);

        if (!configInfo.has888) {
            configInfo.depth888 = 16;
            configInfo.has888 = hasMatchingConfig(egl, display, configs,
                                     8, 8, 8, 0,
                                     configInfo.depth888, 0);
        }

        if (!configInfo.has888) {
            configInfo.depth888 = 8;
            configInfo.has888 = hasMatchingConfig(egl, display, configs,
                                     8, 8, 8, 0,
                                     configInfo.depth888, 0);
        }

        if (!configInfo.has888) {
            configInfo.depth888 = 0;
            configInfo.has888 = hasMatchingConfig(egl, display, configs,
                                     8, 8, 8, 0,
                                     configInfo.depth888, 0);
        }

        /* 32-bit mode */
        configInfo.depth8888 = 24;
        // Same ladder for 8-8-8-8 with alpha.
        configInfo.has8888 = hasMatchingConfig(egl, display, configs,
                                 8, 8, 8, 8,
                                 configInfo.depth8888, 0);

        if (!configInfo.has8888) {
            configInfo.depth8888 = 16;
            configInfo.has8888 = hasMatchingConfig(egl, display, configs,
                                     8, 8, 8, 8,
                                     configInfo.depth8888, 0);
        }

        if (!configInfo.has8888) {
            configInfo.depth8888 = 8;
            configInfo.has8888 = hasMatchingConfig(egl, display, configs,
                                     8, 8, 8, 8,
                                     configInfo.depth8888, 0);
        }

        if (!configInfo.has8888) {
            configInfo.depth8888 = 0;
            configInfo.has8888 = hasMatchingConfig(egl, display, configs,
                                     8, 8, 8, 8,
                                     configInfo.depth8888, 0);
        }

        // The display is initialized and terminated within this call. No EGLConfig is kept,
        // because the configs belong to this initialization.
        if (!egl.eglTerminate(display)) {
            throw new RuntimeException("eglTerminate failed");
        }

        return configInfo;
    }
}
