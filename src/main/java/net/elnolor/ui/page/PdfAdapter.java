/*
 * Provides one shared page renderer, built lazily as a PdfAdapterFoxit, whose maxTextureSize is
 * set from the largest size the device's EGL configurations report. Subclasses supply page sizes,
 * full-page bitmaps and zoomed bitmaps, and release their resources in destroy. setDisplay stores
 * the screen width and height in static fields shared by every instance. destroyInstance releases
 * the renderer and clears the singleton, so a later getInstance builds and measures a new one.
 */
package net.elnolor.ui.page;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.ImageCache;
import net.elnolor.utils.S;

import org.slf4j.LoggerFactory;

public abstract class PdfAdapter {
    protected int maxTextureSize;
    protected static int displayWidth;
    protected static int displayHeight;

    private static volatile PdfAdapter pdfAdapter;

    /**
     * The EGL query runs only when a new instance is built, not on every call.
     */
    public static PdfAdapter getInstance(){
        if (pdfAdapter==null)
            synchronized (PdfAdapter.class){
                if (pdfAdapter==null){
                    pdfAdapter=new PdfAdapterFoxit();
                    pdfAdapter.maxTextureSize= getMaxTextureSize();
                    LoggerFactory.getLogger(S.log.pictureGenerator).info("Using max texture size = {}",pdfAdapter.maxTextureSize);
                }
            }
        return pdfAdapter;
    }

    public abstract RectF getPageSize(String filePath) throws Exception;

    public abstract Bitmap createZoomedBitmap(PageKey pageKey,String filePath,Float scale,Point areaSize) throws Exception;

    public abstract Bitmap createPageBitmap(String pagesFileName, ImageCache pageDimensions, int pageIndex) ;

    protected abstract void destroy();

    /**
     * Works on the shared singleton rather than on this object, and locks the same class monitor
     * as getInstance.
     */
    public void destroyInstance(){
        LoggerFactory.getLogger(S.log.pictureGenerator).info("onDestroy() destroyInstance");
        if (pdfAdapter != null){
            synchronized (PdfAdapter.class){
                if (pdfAdapter != null){
                    pdfAdapter.destroy();
                    pdfAdapter =null;
                }
            }
        }
    }

    public static void setDisplay(Display display){
        DisplayMetrics metrics=new DisplayMetrics();
        display.getMetrics(metrics);
        PdfAdapter.displayWidth=metrics.widthPixels;
        PdfAdapter.displayHeight=metrics.heightPixels;
    }

    // Largest pbuffer width over all EGL configs, at least 2048
    private static int getMaxTextureSize() {
        EGL10 egl= (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] globalVersion=new int[2];
        egl.eglInitialize(display, globalVersion);
        int[] configsCount=new int[1];
        // The first call passes a null array only to learn the config count, which sizes the array
        // for the second call.
        egl.eglGetConfigs(display,null,0,configsCount);
        EGLConfig[] config=new EGLConfig[configsCount[0]];
        egl.eglGetConfigs(display,config,configsCount[0],configsCount);
        int[] deviceMaxTextureSize=new int[1];
        int maxTextureSize=0;
        for(int i=0;i<configsCount[0];i++){
            // Reads EGL_MAX_PBUFFER_WIDTH from each config and keeps the largest value seen.
            egl.eglGetConfigAttrib(display,config[i],EGL10.EGL_MAX_PBUFFER_WIDTH, deviceMaxTextureSize);
            if (maxTextureSize<deviceMaxTextureSize[0])
                maxTextureSize=deviceMaxTextureSize[0];
        }
        // The display connection is closed after the query, since only the number is kept.
        egl.eglTerminate(display);
        // A device reporting 0 or 1024 still gets 2048.
        return Math.max(maxTextureSize,2048);
    }
}
