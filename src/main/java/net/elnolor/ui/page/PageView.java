/*
 * Shows one PDF page as a view group. Child 0 is a stretched low-resolution preview image, and the
 * remaining children are hot-spot image views. Every child is placed by a RectF tag holding
 * fractions of the page size. onMeasure derives fitScale from the available space and the page's
 * PDF size, and multiplies it by the group's zoom to size the page. dispatchDraw draws the sharper
 * bitmap that PagesCache holds under this page's PageKey. When the page is on the current screen
 * and not moving, it asks PictureGenerator for a new render at fitScale times zoom.
 */
package net.elnolor.ui.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SPage;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.utils.PROPERTY;

class PageView extends ViewGroup {

    public enum TYPE {
        SINGLE, LEFT, RIGHT;
    }

    public static final boolean debug = false;

    private final PagesViewGroup pagesViewGroup;
    private final PagesCache pagesCache;
    private final SPage page;
    private final TYPE type;
    private final ActivityMain activityMain;
    private final ReplaceableIconManager iconCache;
    /**
     * Read once from PROPERTY at construction; later changes to the setting do not affect an
     * existing view.
     */
    private final boolean fitToScreenSize;

    /**
     * Pixels per PDF unit at zoom 1; set in onMeasure and multiplied by the group's zoom for
     * drawing and rendering.
     */
    private float fitScale;


    public PageView( ActivityMain activityMain, PagesViewGroup pagesViewGroup,
    		SPage page,
    		TYPE type) {
        super(activityMain);

        this.activityMain = activityMain;
        this.pagesViewGroup = pagesViewGroup;
        this.page = page;
        this.type = type;

        this.pagesCache = PagesCache.getInstance();
        this.iconCache = ReplaceableIconManager.getInstance(activityMain.getApplicationContext());
        this.fitToScreenSize = PROPERTY.FIT_TO_SCREEN_SIZE.isSet(activityMain.getApplicationContext());

        setWillNotDraw(false);

        setClipChildren(false);

        // The preview must be added before the hot spots, because dispatchDraw and the layout
        // treat child 0 as the preview.
        addPreviewImage(activityMain.getApplicationContext(), page.filePath);
        addHotSpots(activityMain.getApplicationContext());

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        int myPos = this.pagesViewGroup.getScreenIndex();
        int visiblePos = activityMain.getCurrentScreen();

        PageBitmap bitmap = pagesCache.get(getPageKey());

        float zoom = pagesViewGroup.getZoomScaleValue();
        Float zoomScale = pagesViewGroup.getZoomScale();


        // && binds tighter than ||, so a render is requested on the visible screen when not moving
        // and either rendering is on with no zoom gesture active, or the zoom is above 1.
        if (myPos == visiblePos && (zoomScale == null && activityMain.getRendering() || zoom > 1f) && !pagesViewGroup.isMoving())
        {

            Point location = getLocation();

            // A new render is requested when nothing is cached or when the cached bitmap is live
            // but was rendered for another scroll offset. A recycled bitmap at a wrong offset does
            // not trigger a request from here.
            if (bitmap == null ||
                    !bitmap.checkScaledBitmapPosition(location) && !bitmap.isRecycled()) {
                PictureGenerator.requestPicture(this, fitScale * zoom, location);
            }
        }

        if(bitmap == null) {
        	// видимый вид ImageView (превью)
        	getChildAt(0).setVisibility(View.VISIBLE);
        }
        else {
        	// невидимый вид ImageView (превью)
        	getChildAt(0).setVisibility(View.INVISIBLE);
        	// The preview is now invisible, so super.dispatchDraw skips it; drawing it directly
        	// keeps it as a backdrop under the bitmap.
        	getChildAt(0).draw(canvas);
        	bitmap.draw(canvas, fitScale  *  zoom, type);
        }

        super.dispatchDraw(canvas);

    }

    void clearScaledBitmap() {
    	pagesCache.remove(getPageKey());
    }
    
    /**
     * Negates the on-screen position. A page scrolled so that it sits at (-300, 40) yields (300,
     * -40), the value compared against the cached bitmap's rect.
     */
    private Point getLocation() {

        int[] locBase = new int[2];

        getLocationOnScreen(locBase);

        return new Point(-locBase[0], -locBase[1]);
    }

    @Override
    protected void onSizeChanged( int x, int y, int ox, int oy ) {

        // During a zoom gesture the cached render is kept; otherwise a new size makes it stale, so
        // it is dropped from the cache.
        if (pagesViewGroup.getZoomScale() == null) {
            clearScaledBitmap();
        }
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // fitScale is frozen while a zoom gesture is active, so only the zoom factor changes the
        // measured size.
        if (pagesViewGroup.getZoomScale() == null) {

        	int height = resolveSizeAndState(View.MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec, 0);
        	int width  = resolveSizeAndState(View.MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec, 0);

            boolean scaleByWidth = height < width;


            // Landscape spread pages with fit-to-screen scale by height. For example, a height of
            // 1200 and a pdfHeight of 800 give 1.5.
            if (scaleByWidth && fitToScreenSize && type != TYPE.SINGLE) {

                fitScale = (float) height / page.pdfHeight;
            }
            else 

                if (scaleByWidth) {
                    if (type != TYPE.SINGLE) {
                        // Two pages share the width. A width of 2000 and a pdfWidth of 600 give
                        // (2000 / 600) / 2 ≈ 1.667.
                        fitScale = ((float) width / page.pdfWidth) / 2f;
                    }
                    else {
                        fitScale = (float) height / page.pdfHeight;
                    }
                }
                else {
                    fitScale = (float) width / page.pdfWidth;
                }

        }

        float zoom = pagesViewGroup.getZoomScaleValue();

        // With fitScale 2 and zoom 1.5, a 600 × 800 page measures 1800 × 2400.
        setMeasuredDimension(Math.round(page.pdfWidth * fitScale * zoom), Math.round(page.pdfHeight * fitScale * zoom));

	}

    @Override
    protected void onLayout( boolean arg0, int left, int top, int right, int bottom ) {

        for (int i = 0; i < getChildCount(); i++) {

            View item = getChildAt(i);

            RectF rect = ((RectF) item.getTag());

            // Each tag is a 0..1 fraction of the page. A left of 0.25 on a 800-pixel-wide page
            // lays the child out from x = 200.
            item.layout((int) (rect.left * getMeasuredWidth()), (int) (rect.top * getMeasuredHeight()),
                    (int) (rect.right * getMeasuredWidth()), (int) (rect.bottom * getMeasuredHeight()));
        }

    }

    PageKey getPageKey() {
        return page.getPageKey();
    }
    
    String getPdfPath() {
    	return page.filePath;
    }

    Container getHotSpot( int x, int y ) {

        List<Container> items = page.hotSpots;

        // Converts the touch point to the same 0..1 fractions as the hot-spot rects.
        float xScale = (float) x / getMeasuredWidth();
        float yScale = (float) y / getMeasuredHeight();

        Container result = null;

        // Every container is tested, so when rects overlap the last matching one in list order
        // wins. The result is null when none match.
        for (Container item : items)

            if (item.rect.contains(xScale, yScale))
                result = item;

        return result;
    }

    private void addPreviewImage( Context context, String pdfPath ) {

        AppCompatImageView imageView = new AppCompatImageView(context);

        // The full-page fraction, stretched by FIT_XY, so the preview always fills the measured
        // size.
        imageView.setTag(new RectF(0f, 0f, 1f, 1f));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        String previewPath = FileStructure.getInstance(context).getIssuePagePreviewPath800(pdfPath);
        String uri = "file://" + previewPath;
        Uri uri1 = Uri.parse(uri);
        imageView.setImageURI(uri1);

        addView(imageView);
    }

    private void addHotSpots( Context context ) {

        List<Container> hotSpots = page.hotSpots;

        if (hotSpots != null && hotSpots.size() != 0) {

            ConnectivityManager connectivityManager = (ConnectivityManager)
                activityMain.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Connectivity is checked once here, and it decides which icon each non-HTML hot spot
            // shows for the life of this view.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();


            for (Container container : hotSpots) {

                ImageView imageView = new ImageView(context);

                // The tag drives onLayout and uses the same fractional rect that getHotSpot tests.
                imageView.setTag(container.rect);

                if (activityMain.getDebugMode())
                    imageView.setBackgroundResource(R.drawable.hot_spot_border);

                if (container.type == Container.TYPE.html) {

                    imageView.setPadding(2, 2, 2, 2);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageURI(Uri.parse(container.url));
                }
                else {

                    imageView.setScaleType(ImageView.ScaleType.CENTER);

                    ReplaceableIconManager.ICON icon = container.getIcon(isConnected);

                    if (icon != null)
                        imageView.setImageBitmap(iconCache.getIconBitmap(context, icon));
                }

                addView(imageView);
            }
        }

    }

}
