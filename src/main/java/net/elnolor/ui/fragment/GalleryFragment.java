/*
 * Shows one image, given as a Uri, in a fragment. The Uri is put in the arguments bundle by
 * create. It is also written to the saved state under the same key, so onCreate can recover it
 * after the fragment is recreated.
 */
package net.elnolor.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.elnolor.ui.R;

public class GalleryFragment extends ListFragment {
	protected static String PARAM_URI = "PARAM_URI";
	protected Uri uri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a first launch there is no saved state, so the Uri comes from the arguments set by
		// create. After recreation, the copy written by onSaveInstanceState is used instead.
		Bundle bundle = savedInstanceState==null?getArguments():savedInstanceState;
		this.uri = bundle.getParcelable(PARAM_URI);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gallery, container, false);		
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		// The image can be set here because onCreate runs before onCreateView, so uri is already
		// filled in.
		imageView.setImageURI(uri);
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		putIntoBundle(uri, outState);
	}
	
	public static GalleryFragment create(Uri uri){
		GalleryFragment f = new GalleryFragment();
		f.setArguments(putIntoBundle(uri, new Bundle()));
		return f;
	}

	/**
	 * Both create and onSaveInstanceState write through this method, which keeps the key the same
	 * for both arguments and saved state.
	 */
	private static Bundle putIntoBundle(Uri uri, Bundle bundle) {
		bundle.putParcelable(PARAM_URI, uri);
		return bundle;
	}

}
