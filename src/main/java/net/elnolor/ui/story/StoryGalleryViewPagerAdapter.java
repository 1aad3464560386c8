/*
 * Gives a ViewPager one page per gallery image, each with an issue caption, an optional image
 * caption and the image read from the issue's story folder. Each page view is also its key object.
 * A map from view to position answers getItemPosition, and a list of live caption views lets
 * setTextSize plus updateCaptions resize the text of pages already on screen. destroyItem removes
 * a page from the pager, the map and the list.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SImage;
import net.elnolor.ui.R;
import net.elnolor.ui.view.DotsImageView;
import net.elnolor.ui.view.StoryGalleryViewPager;
import net.elnolor.utils.CommonUtils;

public class StoryGalleryViewPagerAdapter extends PagerAdapter {
	private IssueKey issueKey;
	private String sectionName;
	private List<SImage> images;
	private TBlocksXml blocks;
	private LayoutInflater layoutInflater;
	private int textSize;

	/**
	 * Position of each live page view, filled in instantiateItem and cleared in destroyItem.
	 */
	protected Map<Object, Integer> objectPosition;

	// to be updated by updateCaptions()
	protected List<TextView> captions;
	protected Context context;
	protected FileStructure fileStructure;

	public StoryGalleryViewPagerAdapter(Context context, List<SImage> images,
			TBlocksXml blocks, IssueKey issueKey, String sectionName,
			int textSize) {
		this.images = images;
		this.blocks = blocks;
		this.issueKey = issueKey;
		this.sectionName = sectionName;
		this.textSize = textSize;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		objectPosition = new HashMap<Object, Integer>();
		captions = new ArrayList<TextView>();
		this.context = context;
		fileStructure = FileStructure.getInstance(context);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(
				R.layout.story_small_gallery, null);

		TextView issueCaption = (TextView) viewGroup
				.findViewById(R.id.galleryIssueCaption);
		issueCaption.setText(issueKey.getPubName()
				+ " "
				+ DateFormat.format("MMMM dd, yyyy", issueKey.getIssDate())
						.toString());
		// Caption text is publication name plus the issue date, e.g. "March 05, 2014".
		blocks.apply(issueCaption, TBlocksXml.BLOCK.DATE);

		TextView imageCaption = (TextView) viewGroup
				.findViewById(R.id.galleryImageCaption);
		String captionValue = images.get(position).alt;
		// An empty alt text hides the caption view. It is still added to captions, so
		// updateCaptions resizes it too.
		if (captionValue.length() == 0) {
			imageCaption.setVisibility(View.GONE);
		} else {
			imageCaption.setText(captionValue);
			blocks.apply(imageCaption, TBlocksXml.BLOCK.CAPTION);
			imageCaption.setTextSize(textSize);
		}

		// Called before the view is added, using the pager's own measured size; if the pager has
		// not been measured, width is 0 and no upscaling happens.
		setImage((StoryGalleryViewPager) container, viewGroup, position);

		container.addView(viewGroup, new StoryGalleryViewPager.LayoutParams());

		objectPosition.put(viewGroup, position);
		captions.add(imageCaption);

		return viewGroup;
	}

	private void setImage(StoryGalleryViewPager storyGalleryViewPager,
			ViewGroup viewGroup, int position) {
		DotsImageView imageView = (DotsImageView) viewGroup
				.findViewById(R.id.galleryImage);
		File file = new File(fileStructure.storyFolder(issueKey, sectionName),
				images.get(position).src);
		if (file.exists()) {
			int width = storyGalleryViewPager.getMeasuredWidth();
			int height = storyGalleryViewPager.getMeasuredHeight();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// First decode reads only the image size so the sample size can be worked out before
			// the full decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			options.inJustDecodeBounds = false;
			CommonUtils.calculateInSampleSize(options, width, height);

			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
					options);
			// A failed decode returns before setPosition and padding are set for this page.
			if (bitmap == null) {
				return;
			}

			// Scales up to the pager width, keeping the aspect ratio. Example: pager width 1080
			// and a 540×400 bitmap give scale 2.0 and 1080×800, so the scaled copy is used. A
			// 540×1100 bitmap would give 1080×2200 and keep the original.
			if (width > bitmap.getWidth()) {
				float scale = (float) width / (float) bitmap.getWidth();
				int scaleWidth = (int) (bitmap.getWidth() * scale);
				int scaleHeight = (int) (bitmap.getHeight() * scale);

				// Bitmap safe size calculation
				if (scaleWidth >= 2048 || scaleHeight >= 2048) {
					imageView.setImageDrawable(new BitmapDrawable(
							context.getResources(), bitmap));
				} else {
					Bitmap tmp = bitmap;
					bitmap = Bitmap.createScaledBitmap(tmp, scaleWidth,
							scaleHeight, false);
					// The decoded original is no longer needed once the scaled copy exists.
					tmp.recycle();

					imageView.setImageBitmap(bitmap);
				}
			} else {
				imageView.setImageDrawable(new BitmapDrawable(
						context.getResources(), bitmap));
			}

		} else {
			imageView.setImageResource(R.drawable.image_not_found);
		}
		imageView.setPosition(position, getCount());
		imageView.setPadding(0, 0, 0, 0);
	}

	@Override
	public int getItemPosition(Object pageObject) {
		// Returns the position stored when the page was made.
		return objectPosition.get(pageObject);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		objectPosition.remove(object);
		// Removes the caption as well, so updateCaptions only changes pages still in the pager.
		captions.remove(((View) object).findViewById(R.id.galleryImageCaption));
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated view itself as the key.
		return object == view;
	}

	/**
	 * Not effective immediately, you should call updateCaptions() to take effect
	 * @param textSize
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * Apply lastest size of font to captions
	 */
	public void updateCaptions() {
		// Reaches only captions of pages that are instantiated now; new pages read textSize in
		// instantiateItem.
		for (TextView caption : captions) {
			caption.setTextSize(textSize);
		}
	}

}
